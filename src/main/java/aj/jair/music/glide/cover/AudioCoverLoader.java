/*
 * Glide model loader for AudioCover. CoverGlideModule registers the Factory, Glide calls build to
 * get a loader, and each request gets a new AudioCoverFetcher that reads the file's embedded cover
 * as a stream.
 */
package aj.jair.music.glide.cover;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

/**
 * Lets Glide load an AudioCover: the stream is the cover embedded in the file.
 */
public class AudioCoverLoader implements StreamModelLoader<AudioCover> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AudioCover model, int width, int height) {
        // Width and height are not used, so the fetcher reads the whole embedded image.
        return new AudioCoverFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<AudioCover, InputStream> {
        @Override
        public ModelLoader<AudioCover, InputStream> build(Context context, GenericLoaderFactory factories) {
            // The loader keeps no state, so a new one per build is enough.
            return new AudioCoverLoader();
        }

        @Override
        public void teardown() {
            // The loader holds no resources.
        }
    }
}
