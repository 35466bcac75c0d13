/*
 * Shows an "add to playlist" dialog for either one song or a batch of songs. A factory stores the
 * song id, or 0 plus an id array, in the fragment arguments. onCreateDialog builds the dialog's
 * custom view and then calls loadPlaylist, which needs both list views already found. loadPlaylist
 * reads the playlists from the external MediaStore into a name adapter and a parallel id list. It
 * then wires two click handlers: one hands the songs to CreatePlaylistDialog, the other adds them
 * to the tapped playlist through MusicUtils, and either tap closes this dialog.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.utils.MusicUtils;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Locale;

public class PlaylistDialog extends DialogFragment {

    private final String LOG_TAG = "PlaylistDialog";

    /**
     * Single-row list whose only entry opens the new-playlist flow; mListView below holds the
     * existing playlists.
     */
    private ListView mNewPlaylist;
    private ListView mListView;

    /**
     * Only used inside loadPlaylist, where it is closed before the method returns, so it must not
     * be read afterwards.
     */
    private Cursor mMusicCursor;

    /**
     * Single-song mode: a non-zero song_id is what later routes both click handlers to their
     * single-song branches.
     */
    public static PlaylistDialog newInstance(long songId) {

        PlaylistDialog fragment = new PlaylistDialog();

        Bundle args = new Bundle();

        args.putLong("song_id", songId);
        fragment.setArguments(args);

        return fragment;

    }

    public static PlaylistDialog newInstance(long[] songs) {

        PlaylistDialog fragment = new PlaylistDialog();

        Bundle args = new Bundle();

        // 0 in song_id marks batch mode, so clicks read the songs array instead; for example
        // newInstance(new long[]{5, 9}) later adds songs 5 and 9 one at a time.
        args.putLong("song_id", 0);
        args.putLongArray("songs", songs);
        fragment.setArguments(args);

        return fragment;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "Playlist Dialog");

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.add_to_playlist)
                .customView(R.layout.add_playlist_dialog, false)
                .build();

        View playlist = dialog.getCustomView();

        // loadPlaylist uses both list views, so these lookups must come before it.
        mNewPlaylist = (ListView) playlist.findViewById(R.id.new_playlist);
        mListView = (ListView) playlist.findViewById(R.id.playlist);

        loadPlaylist();

        return dialog;

    }

    private void loadPlaylist() {

        final long songId = getArguments().getLong("song_id");

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // Parallel to adapter: the playlist id at index i belongs to the name shown at row i,
        // which is how a click position becomes a playlist id.
        final ArrayList<Long> adapter_id = new ArrayList<>();

        try {

            String cols[] = new String[] {
                    MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID
            };

            Uri uri = MediaStore.Audio.Playlists.getContentUri("external");
            mMusicCursor = getActivity().getContentResolver().query(uri, cols, null, null, null);

            if (mMusicCursor != null) {

                // On an empty result moveToFirst fails and isAfterLast is already true, so the
                // loop adds nothing and the list stays empty.
                mMusicCursor.moveToFirst();

                while (!mMusicCursor.isAfterLast()) {
                    // Column 0 is NAME and column 1 is _ID, following the order of cols.
                    adapter.add(mMusicCursor.getString(0));
                    adapter_id.add(mMusicCursor.getLong(1));
                    mMusicCursor.moveToNext();
                }

            }

        } catch (Exception ex) {
            // Any query or read failure is only logged; rows read before it stay in both lists and
            // the dialog still opens.
            ex.printStackTrace();
        } finally {
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }

        final ArrayAdapter<String> new_playlist = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        new_playlist.add(getString(R.string.new_playlist));

        mNewPlaylist.setAdapter(new_playlist);
        mNewPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(LOG_TAG, "Creating new playlist");

                if (songId != 0) {
                    // The follow-up dialog is shown through this fragment's manager before
                    // dismiss, while this fragment is still attached.
                    CreatePlaylistDialog.newInstance(songId).show(getFragmentManager(), LOG_TAG);
                } else {
                    final long[] songIds = getArguments().getLongArray("songs");
                    CreatePlaylistDialog.newInstance(songIds).show(getFragmentManager(), LOG_TAG);
                }
                dismiss();
            }
        });

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(LOG_TAG, "Added to playlist");

                if (songId != 0) {
                    MusicUtils.addToPlaylist(getActivity(), songId, adapter_id.get(position));
                } else {
                    final long[] songIds = getArguments().getLongArray("songs");
                    // Each song in the batch gets its own addToPlaylist call against the same
                    // playlist id.
                    for (long songid : songIds) {
                        MusicUtils.addToPlaylist(getActivity(), songid, adapter_id.get(position));
                    }
                }

                // The tapped row's name is formatted into the confirmation text using the default
                // locale.
                Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.added_to_playlist), adapter.getItem(position)), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

    }

}
