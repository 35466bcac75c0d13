/*
 * Shows artist matches for a search query, following the same flow as the album results: the query
 * is stored in the arguments, the views are bound in setUI, and loader 3 runs with those
 * arguments. onLoadFinished keeps the result in mArtists and builds an adapter over it. Popup
 * actions and taps then look up the artist at the row position in mArtists. A tap opens InnerList
 * in "artist" mode. A null result shows the empty view.
 */
package aj.jair.music.fragment.search;

import aj.jair.music.R;
import aj.jair.music.activity.InnerList;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.search.SearchArtistListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.SearchBaseFragment;
import aj.jair.music.loaders.search.SearchArtistLoader;
import aj.jair.music.model.Artist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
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

public class SearchArtistsFragment extends SearchBaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Artist>> {

    private static final String LOG_TAG = "SearchArtistsFragment";

    /**
     * Last non-null loader result; null until one arrives, and indexed by row position in both the
     * popup actions and onItemClick.
     */
    private ArrayList<Artist> mArtists = null;
    private CompleteRecyclerView mSongsList;
    /**
     * Latest query text, passed to the adapter for highlighting.
     */
    private String mQuery;

    /**
     * The query is put under "query", the key read back in onActivityCreated and onCreateLoader.
     */
    public static SearchArtistsFragment newInstance(String query) {

        SearchArtistsFragment fragment = new SearchArtistsFragment();
        Bundle args = new Bundle();

        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_scroller, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUI before loading: onLoadFinished needs mSongsList.
        setUI();
        loadSearchResults(getArguments());
    }

    /**
     * Binds the list's empty state (artist message and icon) and its progress view, tinted with
     * the secondary color.
     */
    private void setUI() {

        mSongsList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mSongsList.setEmptyView(getView().findViewById(android.R.id.empty));
        mSongsList.setEmptyMessage(R.string.no_artist);
        mSongsList.setEmptyIcon(R.drawable.ic_empty_artist);
        mSongsList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void loadSearchResults(Bundle bundle) {
        mQuery = bundle.getString("query");
        // Restarted, so a loader with id 3 that already exists loads this query rather than
        // keeping its original one.
        getLoaderManager().restartLoader(3, bundle, this);
    }

    @Override
    public Loader<ArrayList<Artist>> onCreateLoader(int id, Bundle args) {
        // The id is ignored because this fragment uses only loader 3.
        return new SearchArtistLoader(getActivity(), args.getString("query"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Artist>> loader, ArrayList<Artist> data) {

        // A null result shows the empty view; an empty list still gets a fresh adapter with no
        // rows.
        if (data == null)
            mSongsList.startEmptyView();
        else {

            mArtists = data;
            // Each result replaces the adapter with a new one over the new list.
            SearchArtistListAdapter searchArtistListAdapter = new SearchArtistListAdapter(getActivity(), mArtists);

            searchArtistListAdapter.setHighlightColor(getSecondaryColor());
            searchArtistListAdapter.setQuery(mQuery);

            // The Song argument of the callback is not read; the artist comes from mArtists at the
            // given position.
            searchArtistListAdapter.setPopupMenuListener(R.menu.artist_popup, new OnClickPopupMenuListener() {
                @Override
                public void onMenuItemClick(int position, MenuItem item, Song song, View v) {
                    switch (item.getItemId()) {

                        case R.id.add_to_playlist:
                            // Collects the audio ids of every song by this artist, so the playlist
                            // dialog adds all of them at once.
                            long[] audioIds = MusicUtils.getAudioIdsFromArtist(getActivity(), mArtists.get(position).getID());
                            PlaylistDialog.newInstance(audioIds)
                                    .show(getFragmentManager(), "SearchArtistsFragment");
                            break;

                        case R.id.add_to_queue:
                            // Artist queue actions pass 2 with the artist id (the album results
                            // pass 1 with an album id); only the last flag differs between
                            // add_to_queue and add_next_queue.
                            MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                    getActivity().findViewById(android.R.id.home),
                                    2, mArtists.get(position).getID(), false);
                            break;

                        case R.id.add_next_queue:
                            MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                    getActivity().findViewById(android.R.id.home),
                                    2, mArtists.get(position).getID(), true);
                            break;
                    }
                }
            });

            mSongsList.setAdapter(searchArtistListAdapter);
            searchArtistListAdapter.setOnItemClickListener(this);
            // Unlike the album and song results, the artist list uses one column in every
            // orientation.
            mSongsList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // A new drag scroll bar with an alphabet indicator is attached on each result.
            DragScrollBar mDragScrollBar = new DragScrollBar(getActivity(), mSongsList, false);
            mDragScrollBar.setHandleColour(getSecondaryColor());
            mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
            mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
            mDragScrollBar.setDraggableFromAnywhere(true);

        }

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Artist>> loader) { }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // InnerList gets "artist" mode plus the artist's id and name, taken from the tapped
        // position in mArtists.
        Intent songPlayer = new Intent(getActivity(), InnerList.class);
        songPlayer.putExtra("mode", "artist");
        songPlayer.putExtra("artist_id", mArtists.get(position).getID());
        songPlayer.putExtra("artist_name", mArtists.get(position).getArtistName());
        startActivity(songPlayer);
    }

}
