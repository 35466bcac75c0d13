/*
 * Shows the songs of one genre in a list. newInstance stores the genre id and name as fragment
 * arguments. onActivityCreated binds the list and shuffle button from the activity's views, then
 * starts loader 39 with those arguments. onCreateLoader builds a GenreSongsLoader for the id, and
 * onLoadFinished stores the result in mSongs, builds the adapter with its popup-menu actions, and
 * adds a scroll bar. mSongs is shared state: the shuffle button and item clicks both read it, and
 * it stays null until a non-null result arrives.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.inner.GenreSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class GenreListFragment extends ThemableFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    /**
     * The keys "genre_id" and "genre_name" must match the ones read back in loadGenreSongs and
     * onCreateLoader.
     */
    public static GenreListFragment newInstance(long genreID, String genreName) {
        GenreListFragment fragment = new GenreListFragment();
        Bundle args = new Bundle();
        args.putLong("genre_id", genreID);
        args.putString("genre_name", genreName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaced on each non-null load result; the shuffle button and onItemClick read whatever it
     * holds at tap time.
     */
    private ArrayList<Song> mSongs = null;

    /**
     * A new adapter is built on every non-null load; the delete callback and onItemClick use the
     * current one.
     */
    private SongsListAdapter mSongsListAdapter;

    private CompleteRecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // setID must run before loadGenreSongs, because initLoader may deliver an already loaded
        // result at once, and onLoadFinished then needs mRecyclerView to be set.
        super.onActivityCreated(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setID();
        loadGenreSongs();
    }

    private void setID() {
        // Views are looked up through the activity's hierarchy rather than the inflated fragment
        // view.
        mRecyclerView = (CompleteRecyclerView)
                getActivity().findViewById(R.id.songs_list);

        FloatingActionButton mShuffleFab = (FloatingActionButton)
                getActivity().findViewById(R.id.fab);
        mShuffleFab.show();
        // The icon tint is derived from the secondary colour so it is set together with the button
        // background below.
        ViewUtils.setIconTint(mShuffleFab,
                ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
        mShuffleFab.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));
        mShuffleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read when the button is tapped, not when the listener is made, so it
                // uses the latest loaded songs.
                MusicUtils.shuffleAndPlaySong(getActivity(), mSongs);
            }
        });

        mRecyclerView.setEmptyView(getActivity().findViewById(android.R.id.empty));
        mRecyclerView.setEmptyMessage(R.string.no_songs);
        mRecyclerView.setEmptyIcon(R.drawable.ic_empty_songs);
        mRecyclerView.setProgressView(getActivity().findViewById(android.R.id.progress),
                getSecondaryColor());
        // The shuffle button is handed to the list as its floating view, alongside the empty and
        // progress views set above.
        mRecyclerView.setFloatingView(mShuffleFab);
    }

    private void loadGenreSongs() {
        String name = getArguments().getString("genre_name");
        setActionBarTitle(name);

        // Id 39 keys this loader in the fragment's LoaderManager, so initLoader reuses an existing
        // loader with that id instead of creating a new one; the arguments bundle reaches
        // onCreateLoader as args.
        getLoaderManager().initLoader(39,
                getArguments(), GenreListFragment.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host activity must implement OnSongPlayed or this cast throws; position indexes
        // mSongs, the same list the adapter shows.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.initPlayback(mSongs, position);
        // Rebinds every row after playback starts.
        mSongsListAdapter.notifyDataSetChanged();

    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // args is the fragment's own argument bundle passed to initLoader, so the genre id comes
        // from newInstance.
        return new GenreSongsLoader(getActivity(), args.getLong("genre_id"));

    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> songs) {
        // Only a null result shows the empty view; an empty list takes the else branch and gets an
        // adapter with no rows.
        if (songs == null) {
            mRecyclerView.startEmptyView();
        } else {
            mSongs = songs;

            int mSongCount = mSongs.size();
            // The count is passed twice: once to choose the plural form, once as the format
            // argument, so 1 and 12 pick different strings.
            getActionBar().setSubtitle(
                    getResources().getQuantityString(R.plurals.noOfSongs, mSongCount, mSongCount));

            mSongsListAdapter = new SongsListAdapter(getActivity(), mSongs);
            mSongsListAdapter.setHighlightColor(getSecondaryColor());
            mSongsListAdapter.setPlaceholder(
                    PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
            mSongsListAdapter.setPopupMenuListener(R.menu.song_popup,
                    new OnClickPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(int position, MenuItem item, Song song,
                                                    View view) {
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                                    // The adapter row is removed only when the dialog reports the
                                    // song deleted, not when the dialog opens.
                                    deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                        @Override
                                        public void onDeleted(Song song) {
                                            mSongsListAdapter.remove(song);
                                        }
                                    });
                                    deleteDialog.show(getFragmentManager(), "DeleteDialog");
                                    break;
                                case R.id.add_to_playlist:
                                    PlaylistDialog.newInstance(song.getSongID())
                                            .show(getFragmentManager(), "Playlist");
                                    break;
                                case R.id.add_to_queue:
                                    QueueManager.getInstance().addToQueue(getActivity(), song);
                                    break;
                                case R.id.add_next_queue:
                                    // The extra true argument is the only difference between the
                                    // add_next_queue and add_to_queue actions.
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
            mRecyclerView.setAdapter(mSongsListAdapter);
            mSongsListAdapter.setOnItemClickListener(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // With exactly one song no scroll bar is added; with 0 or 2 and more songs one is
            // created, once for each load result.
            if (mSongsListAdapter.getItemCount() != 1) {
                DragScrollBar mDragScrollBar
                        = new DragScrollBar(getActivity(), mRecyclerView, false);
                mDragScrollBar.setHandleColour(getSecondaryColor());
                mDragScrollBar.addIndicator(
                        new AlphabetIndicator(getActivity()), true);
                mDragScrollBar.setDraggableFromAnywhere(true);
            }
        }
    }

    /**
     * Nothing is released here; the adapter keeps its own reference to the list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {
    }
}
