package aj.jair.music.widgets.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A coloured round or square shape with a white text, e.g. a letter, centred on it. Made through
 * builder().buildRound or builder().buildRect.
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint;
    private final String mText;

    private TextDrawable(Shape shape, String text, int color) {
        super(shape);
        mText = text;
        getPaint().setColor(color);
        // No size of its own (an ImageView draws nothing of a 0-sized one): it fills its bounds.
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text is half the shape's smaller side, centred on both axes.
        mTextPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        canvas.drawText(mText, bounds.centerX(),
                bounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }

    public static IBuilder builder() {
        return new Builder();
    }

    public interface IBuilder {
        TextDrawable buildRound(String text, int color);

        TextDrawable buildRect(String text, int color);
    }

    private static class Builder implements IBuilder {
        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(new OvalShape(), text, color);
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(new RectShape(), text, color);
        }
    }
}
