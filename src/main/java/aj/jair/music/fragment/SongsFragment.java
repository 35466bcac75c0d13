/*
 * Shows every song from SongsLoader in a recycler view and offers a shuffle button, a popup of
 * actions on each song and a multi-select contextual bar started by a long press.
 * onActivityCreated binds the views and then starts loader 1; each non-null result builds a fresh
 * adapter and stores the list in mSongs, which the shuffle button, taps and the contextual bar all
 * read. Choosing a sort order restarts that same loader, so the list is rebuilt through
 * onLoadFinished again. Every successful load also compares the song count with the stored count
 * and toasts how many songs are new.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.Search;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.dialog.SortDialog;
import aj.jair.music.fragment.base.ScrollableFragment;
import aj.jair.music.loaders.SongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.OnSortListener;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.SortingUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;
import aj.jair.music.widgets.cab.SongCab;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class SongsFragment extends ScrollableFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>>, View.OnClickListener {

    private static final String TAG = "SongsFragment";

    /**
     * Stays null until the first non-null load; later loads replace it, while a null result keeps
     * the previous list.
     */
    private ArrayList<Song> mSongs = null;

    private SongsListAdapter mSongsListAdapter;

    private CompleteRecyclerView mRecyclerView;

    /**
     * Null until the first long press; a new bar replaces it whenever a long press comes while no
     * bar is active.
     */
    private SongCab mSongCab;

    /**
     * Null until a load runs while fast scroll is enabled; after that it is kept for this fragment
     * instance.
     */
    private DragScrollBar mDragScrollBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs_fab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Views are bound before the loader starts, because onLoadFinished writes into
        // mRecyclerView and a loader that already holds data can deliver it at once.
        setID();
        // Loader id 1 is also the id the sort dialog restarts, so both paths feed the same
        // callbacks.
        getLoaderManager().initLoader(1, null, this);
    }

    private void setID() {
        mRecyclerView = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
        mRecyclerView.setEmptyMessage(R.string.no_songs);
        mRecyclerView.setEmptyIcon(R.drawable.ic_empty_songs);
        mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());

        // The shuffle button lives in the host activity's layout, not in this fragment's view, so
        // it is looked up through getActivity().
        FloatingActionButton mShuffle = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        mShuffle.setOnClickListener(this);
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        return new SongsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, final ArrayList<Song> songs) {
        // Results that arrive after the fragment is detached are dropped; getActivity() and
        // getResources() are not usable then.
        if (isAdded()) {
            // A null list only shows the empty view; mSongs and the adapter keep whatever the
            // previous load set.
            if (songs == null) {
                mRecyclerView.startEmptyView();
            } else {
                mSongs = songs;
                // A new adapter is built on every load, so after a re-sort the recycler view gets
                // a whole new adapter over the new list.
                mSongsListAdapter = new SongsListAdapter(getActivity(), songs);
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                // The placeholder setting defaults to true when the preference was never stored.
                mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, final Song song, View view) {
                        // Each action works on the song handed to the listener, not on the
                        // position.
                        switch (item.getItemId()) {
                            case R.id.delete:
                                DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                                deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(Song song) {
                                        mSongsListAdapter.remove(song);
                                    }
                                });
                                deleteDialog.show(getFragmentManager(), "DeleteDialog");
                                break;
                            case R.id.add_to_playlist:
                                PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(), "SongsFragment");
                                break;
                            case R.id.add_to_queue:
                                QueueManager.getInstance().addToQueue(getActivity(), song);
                                break;
                            case R.id.add_next_queue:
                                QueueManager.getInstance().addToQueue(getActivity(), song, true);
                                break;
                            case R.id.edit_details:
                                Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                                // Passing the Song object as an extra requires Song to be
                                // Parcelable or Serializable.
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
                mSongsListAdapter.setOnItemClickListener(this);
                mSongsListAdapter.setOnItemLongClickListener(this);

                // The isLand resource picks a two-column grid; otherwise rows stack in one column.
                mRecyclerView.setLayoutManager(getResources().getBoolean(R.bool.isLand) ?
                        new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));

                mRecyclerView.setAdapter(mSongsListAdapter);

                // A scroll bar is attached once, on a load while the fast-scroll preference is on;
                // later loads (a re-sort) keep it.
                if (mDragScrollBar == null && SortingUtils.SortSongs.isFastScroll(getActivity())) {
                    mDragScrollBar = new DragScrollBar(getActivity(), mRecyclerView, false);
                    mDragScrollBar.setHandleColour(getSecondaryColor());
                    mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
                    mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
                    mDragScrollBar.setDraggableFromAnywhere(true);
                }
                // Counting runs only for non-null results, so a failed load never overwrites the
                // stored count.
                saveSongNumber(songs.size());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }

    @Override
    public void onClick(View v) {
        // Shuffles mSongs as set by the last non-null load.
        MusicUtils.shuffleAndPlaySong(getActivity(), mSongs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the contextual bar is active, a tap changes the selection instead of starting
        // playback.
        if (mSongCab != null && mSongCab.isActive()) {
            mSongCab.toggleSelected(position);
        } else {
            // The host activity must implement OnSongPlayed; otherwise this cast throws
            // ClassCastException.
            OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
            onSongPlayed.initPlayback(mSongs, position);
            // Every row is rebound after playback starts, not only the tapped one.
            mSongsListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Either path ends with the touched row toggled, so the first long press both opens the bar
     * and selects that row.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // If CAB not started yet (not active)
        if (mSongCab == null || !mSongCab.isActive()) {
            // Start new CAB
            mSongCab = new SongCab((ThemableActivity) getActivity(), mSongs, mSongsListAdapter);
            mSongCab.setEventListener(new SongCabEventListener() {
                @Override
                public void onCabStart() {
                    // The bar's start and stop are forwarded to the host activity, which must
                    // implement SongCabEventListener or the cast throws.
                    SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStart();
                }

                @Override
                public void onCabStop() {
                    SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStop();
                }
            });
            mSongCab.setBulkDeleteListener(new BulkDeleteListener() {
                @Override
                public void onBulkDelete(ArrayList<Song> songs) {
                    // Each deleted song is removed from the adapter one by one, then the bar is
                    // closed, clearing the selection.
                    for (Song song : songs) {
                        mSongsListAdapter.remove(song);
                    }
                    mSongCab.finish();
                }
            });
            mSongCab.start();
        }
        // Select currently touched item
        mSongCab.toggleSelected(position);
        // Return true, to indicate we handled the long press and another touch event is not required
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.songs_title;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Compares the new size with the stored one and always stores the new size. For example,
     * stored 120 and size 125 gives newSongs 5 and a toast; a stored 0, meaning no count saved
     * yet, or a smaller or equal size shows nothing.
     */
    private void saveSongNumber(int size) {
        int songNumber = PrefUtils.getInt(getActivity(), "songNumber", 0);
        if (songNumber != 0) {
            if (size > songNumber) {
                int newSongs = size - songNumber;
                try {
                    String addedSongs = getActivity().getResources()
                            .getQuantityString(R.plurals.newSongsToast, newSongs, newSongs);
                    Toast.makeText(getActivity(), addedSongs, Toast.LENGTH_SHORT).show();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        PrefUtils.setInt(getActivity(), "songNumber", size);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.all_songs_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort:
                SortDialog sortDialog = SortDialog.newInstance(SortDialog.SORT_SONG);
                sortDialog.setOnSortListener(new OnSortListener() {
                    @Override
                    public void onContentSort() {
                        // Restarting the loader runs a fresh load, whose result rebuilds the
                        // adapter in onLoadFinished in the new order.
                        getLoaderManager().restartLoader(1, null, SongsFragment.this);
                    }
                });
                sortDialog.show(getFragmentManager(), "Sort Songs");
                break;
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The contextual bar is closed with the view so it does not outlive the list it acts on.
        if (mSongCab != null) {
            mSongCab.finish();
        }
    }
}
