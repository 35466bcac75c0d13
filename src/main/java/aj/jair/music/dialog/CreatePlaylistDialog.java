/*
 * Asks the user for a playlist name and inserts a row with that name and the current time into the
 * external MediaStore playlists table. The path depends on the arguments Bundle. With no Bundle,
 * createBlankPlaylist runs: it reads the new row's ID back and passes a Playlist to the listener
 * set through setUpdateListener. With a Bundle, createPlaylist runs: it finds the row by name and
 * adds one song, or an array of songs, to it through MusicUtils. Both paths insert first and then
 * query the table to learn the new row's ID.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.model.Playlist;
import aj.jair.music.receiver.OnContentUpdate;
import aj.jair.music.utils.MusicUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

public class CreatePlaylistDialog extends DialogFragment {
    public final String LOG_TAG = CreatePlaylistDialog.class.getSimpleName();
    /**
     * Only createBlankPlaylist calls this listener. If setUpdateListener was never called, nothing
     * is told about the new playlist.
     */
    private OnContentUpdate updateListener;

    /**
     * The framework recreates fragments through this empty constructor, so every input travels in
     * the arguments Bundle instead of constructor parameters.
     */
    public CreatePlaylistDialog() {
    }

    @NonNull
    public static CreatePlaylistDialog newInstance(long song_id) {
        CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
        Bundle bundle = new Bundle();
        // A non-zero song_id makes createPlaylist add just this one track.
        bundle.putLong("song_id", song_id);
        createPlaylistDialog.setArguments(bundle);
        return createPlaylistDialog;
    }

    @NonNull
    public static CreatePlaylistDialog newInstance(long[] songIds) {
        CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
        Bundle bundle = new Bundle();
        // A song_id of 0 tells createPlaylist to read the songs array instead of a single ID.
        bundle.putLong("song_id", 0);
        bundle.putLongArray("songs", songIds);
        createPlaylistDialog.setArguments(bundle);
        return createPlaylistDialog;
    }

    @NonNull
    public static CreatePlaylistDialog newInstance() {
        // Because no Bundle is set, onInput sees getArguments() as null and takes the
        // empty-playlist path.
        return new CreatePlaylistDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Create Playlist Dialog");

        // The false passed to input forbids empty input, so both create methods always receive a
        // non-empty name.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.new_playlist)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(getString(R.string.playlist_title), null,
                        false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                                // Only whether a Bundle exists picks the path here; its contents
                                // are read later in createPlaylist.
                                if (getArguments() != null)
                                    createPlaylist(charSequence);
                                else createBlankPlaylist(charSequence);
                            }
                        }).show();
    }

    private void createPlaylist(CharSequence name) {
        String playlist_name = name.toString();
        // A value of 0 selects the songs array below; any other value is treated as a single track
        // ID.
        long songId = getArguments().getLong("song_id");
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Playlists.NAME, playlist_name);
        contentValues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
        contentValues.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
        getActivity().getContentResolver().insert(uri, contentValues);
        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.created_playlist), playlist_name), Toast.LENGTH_SHORT).show();

        // Reads every playlist without a filter; the match on the name is done in Java below.
        String[] names = {BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME, MediaStore.Audio.PlaylistsColumns.DATA};
        Cursor cur = getActivity().getContentResolver().query(uri, names, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            // The match is an exact name comparison over all rows. If two playlists are named
            // "Road", both receive the songs.
            if (cur.getString(1).contentEquals(playlist_name)) {
                if (songId != 0)
                    MusicUtils.addToPlaylist(getActivity(), songId, cur.getLong(0));
                else {
                    long[] songIds = getArguments().getLongArray("songs");
                    for (long song : songIds)
                        MusicUtils.addToPlaylist(getActivity(), song, cur.getLong(0));
                }
            }
            cur.moveToNext();
        }
        // Closing releases the cursor once the whole table has been walked.
        cur.close();
    }

    /**
     * Builds a Playlist carrying the typed name and the ID the provider assigned, then hands it to
     * updateListener.
     */
    private void createBlankPlaylist(CharSequence playlistName) {
        Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Playlists.NAME, playlistName.toString());
        contentValues.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
        contentValues.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
        getActivity().getContentResolver().insert(uri, contentValues);
        Playlist playlist = new Playlist();
        playlist.setPlaylistName(playlistName.toString());
        String[] names = {BaseColumns._ID, MediaStore.Audio.PlaylistsColumns.NAME};
        // Unlike createPlaylist, this query lets the provider filter by name through a bound
        // selection argument.
        Cursor cur = getActivity().getContentResolver()
                .query(uri, names, MediaStore.Audio.Playlists.NAME + " = ?",
                        new String[]{playlistName.toString()}, null);
        cur.moveToFirst();
        // Each matching row overwrites the ID, so the last one wins. With matching rows 5 and then
        // 9, the Playlist gets ID 9.
        while (!cur.isAfterLast()) {
            playlist.setPlaylistID(cur.getLong(0));
            cur.moveToNext();
        }
        cur.close();
        Toast.makeText(getActivity(), String.format(getString(R.string.created_playlist), playlistName.toString()), Toast.LENGTH_SHORT).show();
        if (updateListener != null)
            updateListener.onUpdate(playlist);
    }

    public void setUpdateListener(OnContentUpdate updateListener) {
        this.updateListener = updateListener;
    }
}
