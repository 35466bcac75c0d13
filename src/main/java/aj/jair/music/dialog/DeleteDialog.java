/*
 * Confirms and carries out the deletion of one song, a list of songs, or a playlist. Each
 * newInstance stores a mode number and the target object in the arguments Bundle. onCreateDialog
 * reads the mode to pick the message and, when OK is pressed, to run the matching branch. The song
 * branches send a media-scanner broadcast for each file path and pass the IDs to
 * MusicUtils.deleteTracks; the playlist branch calls MusicUtils.deletePlaylist. Two optional
 * listeners hear about the result: OnDeleteListener for a single song or a playlist,
 * BulkDeleteListener for a list of songs.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.model.Playlist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.utils.MusicUtils;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

public class DeleteDialog extends DialogFragment {
    /**
     * These are the Bundle keys: the mode number, and the Song, list of songs or Playlist under
     * one shared key.
     */
    public static final String MODE_TYPE = "modeType";
    public static final String MODE_OBJECT = "modeFile";
    public static final int SINGLE_SONG = 0;
    public static final int MULTIPLE_SONGS = 1;
    public static final int PLAYLIST_DELETE = 2;
    /**
     * Receives the deleted Song, or null after a playlist is deleted.
     */
    private OnDeleteListener onDeleteListener;
    private BulkDeleteListener onBulkDeleteListener;

    @NonNull
    public static DeleteDialog newInstance(Song song) {
        DeleteDialog deleteDialog = new DeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(MODE_TYPE, SINGLE_SONG);
        bundle.putParcelable(MODE_OBJECT, song);
        deleteDialog.setArguments(bundle);
        return deleteDialog;
    }

    @NonNull
    public static DeleteDialog newInstance(ArrayList<Song> songs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(MODE_TYPE, MULTIPLE_SONGS);
        bundle.putParcelableArrayList(MODE_OBJECT, songs);
        deleteDialog.setArguments(bundle);
        return deleteDialog;
    }

    @NonNull
    public static DeleteDialog newInstance(Playlist playlist) {
        DeleteDialog deleteDialog = new DeleteDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(MODE_TYPE, PLAYLIST_DELETE);
        bundle.putParcelable(MODE_OBJECT, playlist);
        deleteDialog.setArguments(bundle);
        return deleteDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to SINGLE_SONG when the key is absent. It is final so the button callback
        // below can read it.
        final int modeType = getArguments().getInt(MODE_TYPE, SINGLE_SONG);
        String message;
        // Both song modes use fixed strings; any other mode takes the last branch, which reads a
        // Playlist's name into the message.
        if (modeType == SINGLE_SONG)
            message = getString(R.string.delete_message);
        else if (modeType == MULTIPLE_SONGS)
            message = getString(R.string.bulk_delete_message);
        else
            message = String.format(getString(R.string.deletePlaylistMessage), ((Playlist) getArguments().getParcelable(MODE_OBJECT)).getPlaylistName());

        return new MaterialDialog.Builder(getActivity())
                .content(message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        switch (modeType) {
                            case SINGLE_SONG:
                                ArrayList<Long> ids = new ArrayList<>();
                                Song song = getArguments().getParcelable(MODE_OBJECT);
                                String path = song.getSongPath();
                                ids.add(song.getSongID());

                                // The listener is told before the scan broadcast is sent and
                                // before the track is deleted.
                                if (onDeleteListener != null) onDeleteListener.onDeleted(song);
                                // Asks the media scanner to look at this file path again.
                                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

                                MusicUtils.deleteTracks(getActivity(), ids);
                                break;
                            case MULTIPLE_SONGS:
                                ArrayList<Long> bulkIds = new ArrayList<>();
                                ArrayList<Song> bulkSongs = getArguments().getParcelableArrayList(MODE_OBJECT);
                                // Sends one scan broadcast per file and collects the IDs, so
                                // deleteTracks is called only once for the whole list.
                                for (Song bulkSong : bulkSongs) {
                                    bulkIds.add(bulkSong.getSongID());
                                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(bulkSong.getSongPath()))));
                                }
                                // The listener receives the full list before any track is deleted.
                                if (onBulkDeleteListener != null)
                                    onBulkDeleteListener.onBulkDelete(bulkSongs);
                                MusicUtils.deleteTracks(getActivity(), bulkIds);
                                break;
                            case PLAYLIST_DELETE:
                                Playlist playlist = getArguments().getParcelable(MODE_OBJECT);
                                MusicUtils.deletePlaylist(getActivity(), playlist.getPlaylistID());
                                // Passing null tells the listener that a playlist, not a song, was
                                // removed.
                                if (onDeleteListener != null) onDeleteListener.onDeleted(null);
                                Toast.makeText(getActivity(), String.format(getString(R.string.deletePlaylist_toast), playlist.getPlaylistName()), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Listeners live only in fields, not in the Bundle. A dialog recreated by the framework still
     * deletes but notifies no one.
     */
    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public void setOnBulkDeleteListener(BulkDeleteListener onBulkDeleteListener) {
        this.onBulkDeleteListener = onBulkDeleteListener;
    }
}
