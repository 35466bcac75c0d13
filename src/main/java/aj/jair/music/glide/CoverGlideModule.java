package aj.jair.music.glide;

import aj.jair.music.glide.cover.AudioCover;
import aj.jair.music.glide.cover.AudioCoverLoader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Registers the embedded-cover loader, so Glide can load an AudioCover. Declared in the manifest
 * as GlideModule meta-data.
 */
public class CoverGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Glide's default options are kept.
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(AudioCover.class, InputStream.class, new AudioCoverLoader.Factory());
    }
}
