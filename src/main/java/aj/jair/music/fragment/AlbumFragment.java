/*
 * Shows albums either as a card grid or as a list, picking the layout from a saved preference
 * before the view is inflated. Once the activity exists it binds the recycler view and starts
 * loader 2, whose AlbumLoader delivers a list of Song objects that onLoadFinished stores in mSongs
 * and wraps in a list or grid adapter. Item clicks and popup actions read album data from those
 * Song objects, so they rely on the adapter being built from the same list. Switching mode saves
 * the preference and detaches then reattaches the fragment to rebuild the view, while choosing a
 * sort restarts the loader so a fresh result replaces the adapter.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.EditAlbumDetails;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.activity.Search;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.AlbumGridAdapter;
import aj.jair.music.adapters.AlbumListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.dialog.SortDialog;
import aj.jair.music.fragment.base.ScrollableFragment;
import aj.jair.music.loaders.AlbumLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSortListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.SortingUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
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

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

/**
 * Acts as its own item-click listener and as the callback for the album loader.
 */
public class AlbumFragment extends ScrollableFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    private static final String LOG_TAG = "AlbumFragment";

    private CompleteRecyclerView mRecyclerView;

    /**
     * Stays null until the first non-null load, and onItemClick indexes into it by adapter
     * position.
     */
    private ArrayList<Song> mSongs = null;
    /**
     * Chooses the layout, the recycler view id, the adapter type and the menu icon, so it must not
     * change between inflation and setID; it is only flipped in onOptionsItemSelected, which
     * rebuilds the view straight after.
     */
    private boolean useList = false;

    /**
     * Null means no scroll bar has been attached to the current recycler view yet.
     */
    private DragScrollBar mDragScrollBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container);
    }

    /**
     * Reads "useAlbumList", defaulting to false, so a fresh install shows fragment_albums, the
     * grid layout.
     */
    private View setContentView(LayoutInflater inflater, ViewGroup container) {
        useList = PrefUtils.getBoolean(getActivity(), "useAlbumList", false);

        return inflater.inflate(useList ? R.layout.fragment_songs : R.layout.fragment_albums, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Must run before initLoader, because onLoadFinished uses mRecyclerView and a loader that
        // already holds data can report it during initLoader.
        setID();

        // Id 2 is the same id the sort listener restarts; after a detach and attach, initLoader
        // reuses the existing loader with this id instead of creating a new one.
        getLoaderManager().initLoader(2, null, AlbumFragment.this);
    }

    private void setID() {
        // The list layout holds songs_list and the grid layout holds songs_card_grid, so the id
        // must follow the same useList value that chose the layout.
        mRecyclerView = (CompleteRecyclerView) getView().findViewById(useList ? R.id.songs_list : R.id.songs_card_grid);
        mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
        mRecyclerView.setEmptyMessage(R.string.no_albums);
        mRecyclerView.setEmptyIcon(R.drawable.ic_empty_album);

        mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
        // A new view (after a switch of mode) has no scroll bar yet.
        mDragScrollBar = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.album_items, menu);
        MenuItem item = menu.findItem(R.id.useList);
        // Icon and title show the mode currently in use, not the one a tap switches to.
        item.setIcon(useList ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        item.setTitle(useList ? R.string.list : R.string.grid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Logic for what happens when a menu is clicked on
        switch (item.getItemId()) {
            case R.id.useList:
                // The new mode is saved before the detach and attach, because the rebuilt view
                // runs onCreateView again and setContentView reads the preference rather than this
                // field.
                useList = !useList;
                PrefUtils.setBoolean(getActivity(), "useAlbumList", useList);
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                break;
            // Restarting loader 2 drops the old result and loads again, so the new order chosen in
            // the dialog reaches onLoadFinished as a new list and adapter.
            case R.id.sort:
                SortDialog sortDialog = SortDialog.newInstance(SortDialog.SORT_ALBUM);
                sortDialog.setOnSortListener(new OnSortListener() {
                    @Override
                    public void onContentSort() {
                        getLoaderManager().restartLoader(2, null, AlbumFragment.this);
                    }
                });
                sortDialog.show(getFragmentManager(), "Sort Album");
                break;
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;

        }
        //This just passes the instruction on
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes mSongs, which must be the same list the adapter shows, or the wrong
        // album opens.
        Intent songPlayer = new Intent(getActivity(), ListSongs.class);
        songPlayer.putExtra("album_id", mSongs.get(position).getAlbumID());
        songPlayer.putExtra("album_name", mSongs.get(position).getSongAlbum());
        songPlayer.putExtra("artist_name", mSongs.get(position).getSongArtist());
        songPlayer.putExtra("songNumber", mSongs.get(position).getSongNumber());
        songPlayer.putExtra("year", mSongs.get(position).getSongYear());

        // The name is set on the clicked row's icon just before the options are built, so the
        // shared element and the name handed to makeSceneTransitionAnimation match.
        ViewCompat.setTransitionName(view.findViewById(android.R.id.icon), getString(R.string.transitionAlbumArt));
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                view.findViewById(android.R.id.icon),
                getString(R.string.transitionAlbumArt));

        ActivityCompat.startActivity(getActivity(), songPlayer, options.toBundle());
    }

    @Override
    public int getTitle() {
        return R.string.album_title;
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // Loader 2 always gets a new AlbumLoader; the id and args are ignored.
        return new AlbumLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        // Results can arrive after the fragment is detached, and then getActivity and the
        // resources are no longer usable.
        if (isAdded()) {
            if (data == null) {
                // A null result only shows the empty view; mSongs and any adapter already set stay
                // as they were.
                mRecyclerView.startEmptyView();
            } else {
                mSongs = data;
                // In list mode, a landscape configuration (R.bool.isLand) gets a two-column grid
                // and any other gets a single-column list.
                if (useList) {
                    AlbumListAdapter albumListAdapter = new AlbumListAdapter(getActivity(), mSongs);
                    albumListAdapter.setHighlightColor(getSecondaryColor());
                    // The placeholder preference defaults to true when it has never been saved.
                    albumListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                    // The popup handlers in both branches are the same: queue actions pass type 1
                    // with the album id, and the final flag is true only for add_next_queue, false
                    // for add_to_queue.
                    albumListAdapter.setPopupMenuListener(R.menu.album_popup, new OnClickPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                            switch (item.getItemId()) {
                                case R.id.add_to_playlist:
                                    PlaylistDialog.newInstance(
                                            MusicUtils.getAudioIdsFromAlbum(getActivity(), song.getAlbumID())
                                    ).show(getFragmentManager(), "AlbumFragment");
                                    break;
                                case R.id.add_to_queue:
                                    MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                            1, song.getAlbumID(), false);
                                    break;
                                case R.id.add_next_queue:
                                    MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                            1, song.getAlbumID(), true);
                                    break;
                                case R.id.edit_details:
                                    Intent edit_album = new Intent(getActivity(), EditAlbumDetails.class);
                                    edit_album.putExtra("album_id", song.getAlbumID());
                                    edit_album.putExtra("album_name", song.getSongAlbum());
                                    edit_album.putExtra("artist_name", song.getSongArtist());
                                    edit_album.putExtra("year", song.getSongYear());
                                    startActivity(edit_album);
                                    break;
                            }
                        }
                    });
                    mRecyclerView.setAdapter(albumListAdapter);
                    albumListAdapter.setOnItemClickListener(this);
                    mRecyclerView.setLayoutManager(getResources().getBoolean(R.bool.isLand) ?
                            new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));
                } else {
                    // Grid mode always uses two columns and sets no highlight color, unlike the
                    // list adapter.
                    AlbumGridAdapter albumGridAdapter = new AlbumGridAdapter(getActivity(), mSongs);
                    albumGridAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                    albumGridAdapter.setPopupMenuListener(R.menu.album_popup, new OnClickPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                            switch (item.getItemId()) {
                                case R.id.add_to_playlist:
                                    PlaylistDialog.newInstance(
                                            MusicUtils.getAudioIdsFromAlbum(getActivity(), song.getAlbumID())
                                    ).show(getFragmentManager(), "AlbumFragment");
                                    break;
                                case R.id.add_to_queue:
                                    MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                            1, song.getAlbumID(), false);
                                    break;
                                case R.id.add_next_queue:
                                    MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                            1, song.getAlbumID(), true);
                                    break;
                                case R.id.edit_details:
                                    Intent edit_album = new Intent(getActivity(), EditAlbumDetails.class);
                                    edit_album.putExtra("album_id", song.getAlbumID());
                                    edit_album.putExtra("album_name", song.getSongAlbum());
                                    edit_album.putExtra("artist_name", song.getSongArtist());
                                    edit_album.putExtra("year", song.getSongYear());
                                    startActivity(edit_album);
                                    break;
                            }
                        }
                    });
                    mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    mRecyclerView.setAdapter(albumGridAdapter);
                    albumGridAdapter.setOnItemClickListener(this);
                }
                // A DragScrollBar is attached once per view, on a finished load while fast scroll
                // is on for albums; later loads (a re-sort) keep it.
                if (mDragScrollBar == null && SortingUtils.SortAlbums.isFastScroll(getActivity())) {
                    mDragScrollBar = new DragScrollBar(getActivity(), mRecyclerView, false);
                    mDragScrollBar.setHandleColour(getSecondaryColor());
                    mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
                    mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
                    mDragScrollBar.setDraggableFromAnywhere(true);
                }
            }
        }
    }

    /**
     * Nothing is cleared, so the adapter keeps its reference to the last delivered list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }

    @Override
    public RecyclerView getRecyclerView() {
        // Hands the current recycler view to the base class; it is null until setID has run.
        return mRecyclerView;
    }

}
