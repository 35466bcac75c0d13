package aj.jair.music.glide.cover;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.datatype.Artwork;

/**
 * Reads the cover embedded in an audio file's tag. A file without a tag or cover throws, which
 * Glide reports as a failed load, so the error image is shown.
 */
public class AudioCoverFetcher implements DataFetcher<InputStream> {

    private final AudioCover mModel;
    private InputStream mStream;

    public AudioCoverFetcher(AudioCover model) {
        mModel = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Artwork artwork = AudioFileIO.read(new File(mModel.path)).getTag().getFirstArtwork();
        mStream = new ByteArrayInputStream(artwork.getBinaryData());
        return mStream;
    }

    @Override
    public void cleanup() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String getId() {
        return mModel.path;
    }

    @Override
    public void cancel() {
        // The tag is read in one blocking call, which cannot be stopped part way.
    }
}
