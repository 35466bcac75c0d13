/*
 * Builds a Glide request for a song's cover art and sends it to an image view or a target. Calls
 * must come in order: with, then load, which creates the drawable request every later step works
 * on, then the optional skipDiskCache, transformImage and asBitmap, then defaultImage, then into.
 * asBitmap derives a second request that transcodes to PaletteBitmap. Once that request exists,
 * defaultImage and into(ImageViewTarget) act on it, while into(ImageView) always uses the drawable
 * request.
 */
package aj.jair.music.glide;

import aj.jair.music.R;
import aj.jair.music.glide.cover.AudioCover;
import aj.jair.music.glide.cover.AudioCoverSignature;
import aj.jair.music.glide.palette.PaletteBitmap;
import aj.jair.music.model.Song;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.widgets.view.TextDrawable;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.signature.MediaStoreSignature;

public class CoverGlideBuilder {
    final RequestManager requestManager;
    final Song song;

    /**
     * Set only by asBitmap. Whether it is null decides which request defaultImage configures.
     */
    BitmapRequestBuilder bitmapTypeRequest;
    DrawableTypeRequest drawableTypeRequest;

    public static CoverGlideBuilder with(RequestManager requestManager, Song song) {
        return new CoverGlideBuilder(requestManager, song);
    }

    public CoverGlideBuilder load(boolean fromFile) {
        if (fromFile) {
            // Read the cover embedded in the audio file.
            drawableTypeRequest = requestManager.load(new AudioCover(song.getSongPath()));
            // The signature is built from the file path, so each audio file's cover gets its own
            // cache key.
            drawableTypeRequest.signature(new AudioCoverSignature(song.getSongPath()));
        } else {
            // Read the album art known to the media store.
            drawableTypeRequest = requestManager.load(MusicUtils.getAlbumArtUri(song.getAlbumID()));
            // The song's date modified is part of the cache key, so once it changes the cached
            // image no longer matches and the art is loaded again.
            drawableTypeRequest.signature(new MediaStoreSignature("", song.getDateModified(), 0));
        }
        return this;
    }

    public CoverGlideBuilder skipDiskCache() {
        drawableTypeRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
        return this;
    }

    /**
     * The text placeholder uses the title's first character; for example, "Blue" gives a tile
     * showing "B". It is square on the bitmap request and round on the drawable request. If
     * usePlaceholder is false or the title is null or empty, the default round cover is used.
     * Either way, the same image serves as both placeholder and error image.
     */
    public CoverGlideBuilder defaultImage(String title, boolean usePlaceholder, int color) {
        if (bitmapTypeRequest != null) {
            if (usePlaceholder && !TextUtils.isEmpty(title)) {
                TextDrawable textDrawable = TextDrawable.builder().buildRect(String.valueOf(title.charAt(0)), color);
                bitmapTypeRequest.placeholder(textDrawable);
                bitmapTypeRequest.error(textDrawable);
            } else {
                bitmapTypeRequest.placeholder(R.drawable.ic_default_cover_round);
                bitmapTypeRequest.error(R.drawable.ic_default_cover_round);
            }
        } else {
            if (usePlaceholder && !TextUtils.isEmpty(title)) {
                TextDrawable textDrawable = TextDrawable.builder().buildRound(String.valueOf(title.charAt(0)), color);
                drawableTypeRequest.placeholder(textDrawable);
                drawableTypeRequest.error(textDrawable);
            } else {
                drawableTypeRequest.placeholder(R.drawable.ic_default_cover_round);
                drawableTypeRequest.error(R.drawable.ic_default_cover_round);
            }
        }
        return this;
    }

    public CoverGlideBuilder transformImage(Transformation bitmapTransform) {
        drawableTypeRequest.bitmapTransform(bitmapTransform);
        return this;
    }

    public CoverGlideBuilder asBitmap(ResourceTranscoder<Bitmap, PaletteBitmap> transcoder, Class<PaletteBitmap> resourceClass) {
        bitmapTypeRequest = drawableTypeRequest.asBitmap().transcode(transcoder, resourceClass);
        return this;
    }

    public void into(ImageView imageView) {
        // Fades the loaded image in over the placeholder.
        drawableTypeRequest.crossFade();
        drawableTypeRequest.into(imageView);
    }

    public void into(ImageViewTarget<PaletteBitmap> target) {
        // asBitmap must run first, since bitmapTypeRequest is null until then.
        bitmapTypeRequest.into(target);
    }

    /**
     * Private, so instances come only from with.
     */
    private CoverGlideBuilder(RequestManager requestManager, Song song) {
        this.requestManager = requestManager;
        this.song = song;
    }
}
