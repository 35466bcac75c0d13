package aj.jair.music.glide.palette;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

/**
 * Glide resource holding a PaletteBitmap; when Glide lets go of it, the bitmap goes back to the
 * pool.
 */
public class PaletteBitmapResource implements Resource<PaletteBitmap> {

    private final PaletteBitmap mPaletteBitmap;
    private final BitmapPool mBitmapPool;

    public PaletteBitmapResource(PaletteBitmap paletteBitmap, BitmapPool bitmapPool) {
        mPaletteBitmap = paletteBitmap;
        mBitmapPool = bitmapPool;
    }

    @Override
    public PaletteBitmap get() {
        return mPaletteBitmap;
    }

    @Override
    public int getSize() {
        return Util.getBitmapByteSize(mPaletteBitmap.bitmap);
    }

    @Override
    public void recycle() {
        if (!mBitmapPool.put(mPaletteBitmap.bitmap)) {
            mPaletteBitmap.bitmap.recycle();
        }
    }
}
