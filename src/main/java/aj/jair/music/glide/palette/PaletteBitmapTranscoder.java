/*
 * Glide transcoder from a decoded Bitmap to a PaletteBitmap. It generates a Palette from the
 * bitmap and wraps both in a PaletteBitmapResource, which returns the bitmap to Glide's pool when
 * Glide recycles it.
 */
package aj.jair.music.glide.palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Turns a decoded cover into a PaletteBitmap, working out its palette on Glide's background
 * thread.
 */
public class PaletteBitmapTranscoder implements ResourceTranscoder<Bitmap, PaletteBitmap> {

    private final BitmapPool mBitmapPool;

    public PaletteBitmapTranscoder(Context context) {
        // Taken from the Glide singleton once, so recycled covers go back to the app-wide pool.
        mBitmapPool = Glide.get(context).getBitmapPool();
    }

    @Override
    public Resource<PaletteBitmap> transcode(Resource<Bitmap> toTranscode) {
        // The palette is built from this same bitmap object, which the new resource then holds
        // without copying.
        Bitmap bitmap = toTranscode.get();
        Palette palette = new Palette.Builder(bitmap).generate();
        return new PaletteBitmapResource(new PaletteBitmap(bitmap, palette), mBitmapPool);
    }

    @Override
    public String getId() {
        return PaletteBitmapTranscoder.class.getName();
    }
}
