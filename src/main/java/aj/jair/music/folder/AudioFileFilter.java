package aj.jair.music.folder;

import java.io.File;

/**
 * MusicFilter for the folders browser, with a choice about folders: with acceptDirs true it lists
 * audio files and folders leading to audio, with false only the audio files.
 */
public class AudioFileFilter extends MusicFilter {

    private final boolean mAcceptDirs;

    public AudioFileFilter(boolean acceptDirs) {
        mAcceptDirs = acceptDirs;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() && !mAcceptDirs) {
            return false;
        }
        return super.accept(file);
    }
}
