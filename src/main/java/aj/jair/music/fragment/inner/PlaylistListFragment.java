/*
 * Shows the songs of one playlist and lets the user reorder them by dragging and remove them by
 * flinging. Each change is first written to the MediaStore playlist members table and then
 * mirrored in the adapter. onActivityCreated binds the list and an EmptyLayout, stores the
 * playlist id, starts loader 14 and sets the title. onLoadFinished builds the adapter, its popup
 * menu and a DragSortController. The onDrop and onRemove listeners share mPlaylistID and the
 * current adapter, and the undo action of a removal writes the song back through addToPlaylist.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.inner.PlaylistSongsListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.inner.PlaylistSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.widgets.dslv.DragSortController;
import aj.jair.music.widgets.dslv.DragSortListView;
import aj.jair.music.widgets.empty.EmptyLayout;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Fragment to display the content of a Playlist
 */
public class PlaylistListFragment extends ThemableFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    /**
     * The keys "playlist_id" and "playlist_name" must match the reads in initPlaylistMode,
     * onActivityCreated and onCreateLoader.
     */
    public static PlaylistListFragment newInstance(long playlistID, String playlistName) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        Bundle args = new Bundle();
        args.putLong("playlist_id", playlistID);
        args.putString("playlist_name", playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in initPlaylistMode before the loader starts; drop, remove and undo all build the
     * members URI from it.
     */
    private long mPlaylistID;

    /**
     * The loaded list, handed both to the adapter and to playback in onItemClick.
     */
    private ArrayList<Song> mList = null;

    private DragSortListView mPlaylistView;

    private PlaylistSongsListAdapter mPlaylistSongsListAdapter;

    /**
     * Wraps the list view and is shown only when the loaded playlist is empty.
     */
    private EmptyLayout emptyLayout;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // setID runs before initPlaylistMode so the list view and EmptyLayout exist if the loader
        // delivers at once.
        super.onActivityCreated(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setID();
        initPlaylistMode();
        setActionBarTitle(getArguments().getString("playlist_name"));
    }

    private void initPlaylistMode() {
        mPlaylistID = getArguments().getLong("playlist_id");
        getLoaderManager().initLoader(14,
                getArguments(), PlaylistListFragment.this);
    }

    private void setID() {
        // The list is found in the activity's hierarchy under android.R.id.list and must be a
        // DragSortListView.
        mPlaylistView = (DragSortListView) getActivity().findViewById(android.R.id.list);
        emptyLayout = new EmptyLayout(getActivity(), mPlaylistView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inner_playlist, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host activity must implement OnSongPlayed; position indexes mList.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.initPlayback(mList, position);
        mPlaylistSongsListAdapter.notifyDataSetChanged();
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop on the same index changes nothing, so no provider write is made.
            if (from != to) {
                MediaStore.Audio.Playlists.Members.moveItem(
                        getActivity().getContentResolver(),
                        mPlaylistID, from, to);

                // The item is read at from before remove shifts the indices. For [A,B,C,D] with
                // from 1 and to 3, B is removed, giving [A,C,D], then inserted at 3, giving
                // [A,C,D,B], which matches the provider move.
                Song item = mPlaylistSongsListAdapter.getItem(from);

                mPlaylistSongsListAdapter.remove(item);
                mPlaylistSongsListAdapter.insert(item, to);
                mPlaylistSongsListAdapter.notifyDataSetChanged();
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            // The song is captured before deletion so the snackbar can name it and undo can
            // restore it at the same index.
            final Song item = mPlaylistSongsListAdapter.getItem(which);
            final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    mPlaylistID);
            // The match is by audio id, so if the song occurs more than once in the playlist,
            // every entry is deleted, not only the row at which.
            String where = "audio_id = ?";
            String[] whereVal = {Long.toString(item.getSongID())};

            int deletedRows = getActivity().getContentResolver().delete(uri, where, whereVal);

            // The adapter is changed only if the provider reports deleted rows; the snackbar below
            // is shown either way.
            if (deletedRows > 0) {
                mPlaylistSongsListAdapter.remove(item);
                mPlaylistSongsListAdapter.notifyDataSetChanged();
            }

            String message = String.format(
                    getString(R.string.removeSongFromPlaylist_toast), item.getSongTitle());
            Snackbar.make(getActivity().findViewById(android.R.id.home), message, Snackbar.LENGTH_LONG)
                    .setActionTextColor(getSecondaryColor())
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo writes a new member row with PLAY_ORDER set to the old index,
                            // then reinserts the captured song at that same adapter position.
                            addToPlaylist(which, item.getSongID(), mPlaylistID);
                            mPlaylistSongsListAdapter.insert(item, which);
                            mPlaylistSongsListAdapter.notifyDataSetChanged();
                        }
                    }).show();
        }
    };

    private void addToPlaylist(int position, long songID, long playlistID) {
        // Inserts one member row on the external volume for the given playlist, with the play
        // order and audio id set.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);

        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, position);
        contentValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songID);

        getActivity().getContentResolver().insert(uri, contentValues);
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // args is the fragment argument bundle passed to initLoader.
        return new PlaylistSongsLoader(getActivity(), args.getLong("playlist_id"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        mList = data;

        // An empty result shows the empty layout and leaves no adapter set, so drag and remove
        // listeners are never installed.
        if (mList.isEmpty()) {
            emptyLayout.setEmptyMessage(getString(R.string.no_songs));
            emptyLayout.setEmptyImage(R.drawable.ic_empty_songs);
            emptyLayout.showEmpty();
        } else {
            mPlaylistSongsListAdapter = new PlaylistSongsListAdapter(getActivity(), mList);
            mPlaylistSongsListAdapter.setHighlightColor(getSecondaryColor());
            mPlaylistSongsListAdapter.setPopupMenuListener
                    (R.menu.playlist_song_popup, new OnClickPopupMenuListener() {
                        @Override
                        public void onMenuItemClick
                                (int position, MenuItem item, Song song, View view) {
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    // The delete menu action reuses onRemove, so it goes through
                                    // the same provider delete and undo snackbar as a fling.
                                    onRemove.remove(position);
                                    break;
                                case R.id.add_to_playlist:
                                    PlaylistDialog.newInstance(song.getSongID())
                                            .show(getFragmentManager(), "Queue");
                                    break;
                                case R.id.add_to_queue:
                                    QueueManager.getInstance().addToQueue(getActivity(), song);
                                    break;
                                case R.id.add_next_queue:
                                    QueueManager.getInstance().addToQueue(getActivity(), song, true);
                                    break;
                                case R.id.edit_details:
                                    Intent song_editor = new Intent(getActivity(),
                                            EditSongDetails.class);
                                    song_editor.putExtra("songs", song);
                                    startActivity(song_editor);
                                    break;
                                case R.id.send:
                                    MusicUtils.sendFile(getActivity(), song.getSongPath());
                                    break;
                                case R.id.set_ringtone:
                                    MusicUtils.setRingtone(getActivity(), song.getSongID());
                                    break;
                            }
                        }
                    });

            // Both listeners and the click handler act on the adapter created just above.
            mPlaylistView.setAdapter(mPlaylistSongsListAdapter);
            mPlaylistView.setDropListener(onDrop);
            mPlaylistView.setRemoveListener(onRemove);
            mPlaylistView.setOnItemClickListener(this);

            // Create a DragSortController and set all the relevant variables
            DragSortController dragSortController = new DragSortController(mPlaylistView);
            // Drags are started from the row view with id android.R.id.icon, the drag handle.
            dragSortController.setDragHandleId(android.R.id.icon);
            dragSortController.setRemoveEnabled(true);
            dragSortController.setSortEnabled(true);
            dragSortController.setRemoveMode(DragSortController.FLING_REMOVE);
            dragSortController.setDragInitMode(DragSortController.ON_DRAG);

            // The same controller must be both the float view manager and the touch listener for
            // dragging and flinging to work.
            mPlaylistView.setFloatViewManager(dragSortController);
            mPlaylistView.setOnTouchListener(dragSortController);
            mPlaylistView.setDragEnabled(true);
        }

    }

    /**
     * Nothing is released; the adapter keeps its own reference to the list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }

}
