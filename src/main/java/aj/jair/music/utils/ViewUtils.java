package aj.jair.music.utils;

import aj.jair.music.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDTintHelper;

import java.util.Random;

/**
 * Static colour and tint helpers. Text and icon colours follow the saved theme, or the darkness
 * of the background they sit on.
 */
public class ViewUtils {

    private static final int TEXT_LIGHT = Color.WHITE;
    private static final int TEXT_LIGHT_SECONDARY = 0xB3FFFFFF;
    private static final int TEXT_DARK = 0xDE000000;
    private static final int TEXT_DARK_SECONDARY = 0x8A000000;

    /**
     * Turns every colour into its negative, keeping alpha.
     */
    private static final float[] INVERT = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0};

    private static final Random sRandom = new Random();

    /**
     * The icon drawn into a bitmap for RemoteViews, as it is or with its colours inverted.
     */
    public static Bitmap vectorToBitmap(Context context, @DrawableRes int drawableId, boolean invertIcons) {
        Drawable drawable = getVectorDrawable(context, drawableId).mutate();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (invertIcons)
            drawable.setColorFilter(new ColorMatrixColorFilter(INVERT));
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Drawable getVectorDrawable(Context context, @DrawableRes int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }

    /**
     * Primary text colour of the saved theme.
     */
    public static int getTitleTextColor(Context context) {
        return new ThemeUtils(context).isDarkTheme() ? TEXT_LIGHT : TEXT_DARK;
    }

    /**
     * Primary text colour readable on the background colour.
     */
    public static int getTitleTextColor(Context context, int backgroundColor) {
        return isColorDark(backgroundColor) ? TEXT_LIGHT : TEXT_DARK;
    }

    public static int getSubtitleTextColor(Context context) {
        return new ThemeUtils(context).isDarkTheme() ? TEXT_LIGHT_SECONDARY : TEXT_DARK_SECONDARY;
    }

    public static int getSubtitleTextColor(Context context, int backgroundColor) {
        return isColorDark(backgroundColor) ? TEXT_LIGHT_SECONDARY : TEXT_DARK_SECONDARY;
    }

    /**
     * The colour 20% darker, for the status bar above a bar of that colour.
     */
    public static int getStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public static boolean isColorDark(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    /**
     * One of R.array.colors, picked at random.
     */
    public static int randomColor(Context context) {
        String[] colors = context.getResources().getStringArray(R.array.colors);
        return Color.parseColor(colors[sRandom.nextInt(colors.length)]);
    }

    /**
     * Title, subtitle, navigation and overflow icons in the colour readable on the bar's
     * background.
     */
    public static void colorToolbar(Activity activity, Toolbar toolbar, int backgroundColor) {
        int titleColor = getTitleTextColor(activity, backgroundColor);
        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(getSubtitleTextColor(activity, backgroundColor));
        tintNavigationIcon(toolbar, titleColor);
        toolbar.getOverflowIcon().setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
    }

    public static void tintNavigationIcon(Toolbar toolbar, int color) {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null)
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Underline, cursor and hint of the field in the colour.
     */
    public static void setInputTextLayoutColor(TextInputLayout textInputLayout, int color) {
        MDTintHelper.setTint(textInputLayout.getEditText(), color);
        textInputLayout.setDefaultHintTextColor(ColorStateList.valueOf(color));
    }

    public static void setIconTint(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setIconTintWRTBackground(Context context, ImageView imageView, int backgroundColor) {
        setIconTint(imageView, getTitleTextColor(context, backgroundColor));
    }

    /**
     * Icon on the now-playing bar, whose background is dark in the dark theme and white
     * otherwise. The bar's album art is not in every layout.
     */
    public static void setIconTintWRTNowPlaying(Context context, ImageView imageView, boolean dark) {
        if (imageView != null)
            setIconTint(imageView, dark ? TEXT_LIGHT : TEXT_DARK);
    }

    /**
     * The widget preview's icon as vectorToBitmap draws it: untinted, or inverted.
     */
    public static void setIconTintForWidget(Context context, ImageView imageView, boolean invertIcons) {
        imageView.setColorFilter(invertIcons ? new ColorMatrixColorFilter(INVERT) : null);
    }

    public static void setProgressColor(ProgressBar progressBar, int color) {
        MDTintHelper.setTint(progressBar, color);
    }

    public static void setSeekBarColor(SeekBar seekBar, int color) {
        MDTintHelper.setTint(seekBar, color);
    }

    /**
     * Colour of the app's card in the recent apps screen (Lollipop and later).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setRecentBarColor(Activity activity, int color) {
        if (Utilities.hasLollipopApi())
            activity.setTaskDescription(new ActivityManager.TaskDescription(
                    activity.getString(R.string.app_name), null, color));
    }

    /**
     * Sets the drawable at the start of the text, tinted like secondary text.
     */
    public static void setCompoundDrawableWithTint(Context context, TextView textView, @DrawableRes int drawableId) {
        Drawable drawable = getVectorDrawable(context, drawableId).mutate();
        drawable.setColorFilter(getSubtitleTextColor(context), PorterDuff.Mode.SRC_IN);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Slides the now-playing toolbar away while the view is scrolled down from its top, and
     * back when it returns to the top (Marshmallow and later).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void autoScrollActionBar(final Activity activity, View view) {
        if (Utilities.hasMarshmallowApi())
            view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    View toolbar = activity.findViewById(R.id.nowPlaying);
                    toolbar.animate().translationY(v.canScrollVertically(-1) ? -toolbar.getHeight() : 0);
                }
            });
    }

    /**
     * Puts back the properties an entrance animation may have left changed.
     */
    public static void clear(View view) {
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(0);
    }
}
