package aj.jair.music.glide.cover;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Cache key of an embedded cover: the file's path and the time it was last changed, so an edited
 * file misses its old cached cover.
 */
public class AudioCoverSignature implements Key {

    private final String mPath;
    private final long mLastModified;

    public AudioCoverSignature(String path) {
        mPath = path;
        mLastModified = new File(path).lastModified();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        messageDigest.update((mPath + mLastModified).getBytes(STRING_CHARSET_NAME));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioCoverSignature)) {
            return false;
        }
        AudioCoverSignature other = (AudioCoverSignature) o;
        return mPath.equals(other.mPath) && mLastModified == other.mLastModified;
    }

    @Override
    public int hashCode() {
        return 31 * mPath.hashCode() + (int) (mLastModified ^ (mLastModified >>> 32));
    }
}
