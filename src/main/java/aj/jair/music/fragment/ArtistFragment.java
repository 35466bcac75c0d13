/*
 * Shows artists in a single-column list and opens an artist's songs on tap. After the activity
 * exists it binds the recycler view and starts loader 3, whose ArtistLoader result onLoadFinished
 * keeps in mArtists and wraps in an ArtistListAdapter. Row clicks and popup actions both look
 * artists up in mArtists by position, so that list must match what the adapter shows. The sort
 * dialog restarts loader 3 to rebuild the list in the new order, and search opens the Search
 * screen.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.InnerList;
import aj.jair.music.activity.Search;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.ArtistListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.dialog.SortDialog;
import aj.jair.music.fragment.base.ScrollableFragment;
import aj.jair.music.loaders.ArtistLoader;
import aj.jair.music.model.Artist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSortListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.SortingUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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

public class ArtistFragment extends ScrollableFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Artist>> {

    private static final String LOG_TAG = "ArtistFragment";

    private CompleteRecyclerView mRecyclerView;

    /**
     * Stays null until the first non-null load; onItemClick and the popup handler index into it.
     */
    private ArrayList<Artist> mArtists = null;

    /**
     * Nothing sets this back to null, so one fragment instance attaches at most one scroll bar.
     */
    private DragScrollBar mDragScrollBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is only one layout here, so the recycler view id in setID is fixed.
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Must run before initLoader, since a loader that already holds data can report it at once
        // and onLoadFinished uses mRecyclerView.
        setID();

        // Id 3 is the same id the sort listener restarts.
        getLoaderManager().initLoader(3, null, ArtistFragment.this);
    }

    private void setID() {
        mRecyclerView = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
        mRecyclerView.setEmptyMessage(R.string.no_artist);
        mRecyclerView.setEmptyIcon(R.drawable.ic_empty_artist);

        mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The all-songs menu is reused; only its sort and search items are handled below.
        inflater.inflate(R.menu.all_songs_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Logic for what happens when a menu is clicked on
        switch (item.getItemId()) {
            case R.id.sort:
                SortDialog sortDialog = SortDialog.newInstance(SortDialog.SORT_ARTIST);
                sortDialog.setOnSortListener(new OnSortListener() {
                    @Override
                    public void onContentSort() {
                        // Restarting drops the old result, so the order chosen in the dialog
                        // arrives as a new list.
                        getLoaderManager().restartLoader(3, null, ArtistFragment.this);
                    }
                });
                sortDialog.show(getFragmentManager(), "Sort Artist");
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

        // InnerList is opened in "artist" mode with the artist's id and name taken from mArtists
        // at the clicked position.
        Intent songPlayer = new Intent(getActivity(), InnerList.class);
        songPlayer.putExtra("mode", "artist");
        songPlayer.putExtra("artist_id", mArtists.get(position).  getID());
        songPlayer.putExtra("artist_name", mArtists.get(position).getArtistName());
        startActivity(songPlayer);

    }

    @Override
    public int getTitle() {
        return R.string.artist_title;
    }

    @Override
    public Loader<ArrayList<Artist>> onCreateLoader(int id, Bundle args) {
        return new ArtistLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Artist>> loader, ArrayList<Artist> data) {
        // Skips results that arrive after the fragment is detached.
        if (isAdded()) {
            if (data == null) {
                // A null result leaves mArtists and any existing adapter unchanged.
                mRecyclerView.startEmptyView();
            } else {
                mArtists = data;
                ArtistListAdapter artistListAdapter = new ArtistListAdapter(getActivity(), mArtists);
                artistListAdapter.setPopupMenuListener(R.menu.artist_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                        switch (item.getItemId()) {
                            case R.id.add_to_playlist:
                                PlaylistDialog.newInstance(
                                        MusicUtils.getAudioIdsFromArtist(getActivity(), mArtists.get(position).  getID())
                                ).show(getFragmentManager(), "ArtistFragment");
                                break;
                            case R.id.add_to_queue:
                                // Queue actions pass type 2 with the artist id; the final flag is
                                // true only for add_next_queue.
                                MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                        2, mArtists.get(position).  getID(), false);
                                break;
                            case R.id.add_next_queue:
                                MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                        2, mArtists.get(position).  getID(), true);
                                break;

                        }
                    }
                });
                mRecyclerView.setAdapter(artistListAdapter);
                artistListAdapter.setOnItemClickListener(this);
                // A new layout manager is set on every load, including after a re-sort.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // A DragScrollBar is attached once, on a finished load while fast scroll is on for
                // artists; later loads (a re-sort) keep it.
                if (mDragScrollBar == null && SortingUtils.SortArtists.isFastScroll(getActivity())) {
                    mDragScrollBar = new DragScrollBar(getActivity(), mRecyclerView, false);
                    mDragScrollBar.setHandleColour(getSecondaryColor());
                    mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
                    mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
                    mDragScrollBar.setDraggableFromAnywhere(true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Artist>> loader) {

    }

    @Override
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

}
