/*
 * Callback that passes a list of media browser items and the selected position within it.
 */
package aj.jair.music.receiver;

import android.support.v4.media.MediaBrowserCompat;

import java.util.ArrayList;

public interface OnMediaSelected {

    void onMediaSelected(ArrayList<MediaBrowserCompat.MediaItem> mMedia, int position);

}
