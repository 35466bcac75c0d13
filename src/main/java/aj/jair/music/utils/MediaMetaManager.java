/*
 * Lazily created single instance that holds one audio session ID for other code to share; it reads
 * 0 until setAudioSessionID stores a value.
 */
package aj.jair.music.utils;

public class MediaMetaManager {
    private static MediaMetaManager mMediaMetaManager;
    private int mAudioSessionID = 0;

    private MediaMetaManager() {
    }

    public static MediaMetaManager getInstance() {
        if (mMediaMetaManager == null)
            mMediaMetaManager = new MediaMetaManager();
        return mMediaMetaManager;
    }

    public int getAudioSessionID() {
        return mAudioSessionID;
    }

    public void setAudioSessionID(int mAudioSessionID) {
        this.mAudioSessionID = mAudioSessionID;
    }
}
