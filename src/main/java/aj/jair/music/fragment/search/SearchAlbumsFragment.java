/*
 * Shows album matches for a search query in a scrolling list. newInstance stores the query in the
 * arguments, onActivityCreated binds the list views and then starts loader 2 with those arguments,
 * and onLoadFinished builds the adapter, layout manager and drag scroll bar from the returned
 * songs. Each returned Song stands for an album row, and its album id drives the popup actions and
 * the tap that opens the album's songs. mSongs keeps the last result, so taps are resolved by
 * adapter position against the same list the adapter shows.
 */
package aj.jair.music.fragment.search;

import aj.jair.music.R;
import aj.jair.music.activity.EditAlbumDetails;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.search.SearchAlbumListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.SearchBaseFragment;
import aj.jair.music.loaders.search.SearchAlbumLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class SearchAlbumsFragment extends SearchBaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    private static final String TAG = "SearchAlbumsFragment";

    /**
     * Last non-null loader result; stays null until the first one arrives, and onItemClick indexes
     * it by adapter position.
     */
    private ArrayList<Song> mSongs = null;
    private CompleteRecyclerView mSongsList;
    /**
     * Query from the latest loadSearchResults call, handed to each new adapter so matching text
     * can be highlighted.
     */
    private String mQuery;

    /**
     * The query goes into the fragment arguments under "query", the key that onActivityCreated and
     * onCreateLoader read back.
     */
    public static SearchAlbumsFragment newInstance(String query) {

        SearchAlbumsFragment fragment = new SearchAlbumsFragment();
        Bundle bundle = new Bundle();

        bundle.putString("query", query);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_scroller, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUI must run first: onLoadFinished uses mSongsList.
        setUI();
        loadSearchResults(getArguments());
    }

    /**
     * Wires the list's empty state (view, album message, icon) and its progress view, tinted with
     * the secondary color.
     */
    private void setUI() {
        mSongsList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mSongsList.setEmptyView(getView().findViewById(android.R.id.empty));
        mSongsList.setEmptyMessage(R.string.no_albums);
        mSongsList.setEmptyIcon(R.drawable.ic_empty_album);
        mSongsList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void loadSearchResults(Bundle bundle) {
        // The same bundle becomes the loader args, so onCreateLoader reads the query under the
        // same "query" key.
        mQuery = bundle.getString("query");
        // Id 2 keeps this loader apart from the songs (1) and artists (3) tabs. It is restarted,
        // so a loader with this id that already exists loads this query too; mQuery is used for
        // highlighting.
        getLoaderManager().restartLoader(2, bundle, this);
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // The id is not checked, since this fragment starts only one loader.
        return new SearchAlbumLoader(getActivity(), args.getString("query"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {

        // Only a null result shows the empty view; an empty list still takes the else branch and
        // gets an adapter with no rows.
        if (data == null)
            mSongsList.startEmptyView();
        else {

            mSongs = data;
            // A new adapter is built on every result, replacing the one from any earlier query.
            SearchAlbumListAdapter searchAlbumListAdapter = new SearchAlbumListAdapter(getActivity(), mSongs);

            searchAlbumListAdapter.setHighlightColor(getSecondaryColor());
            searchAlbumListAdapter.setQuery(mQuery);
            // The "usePlaceholder" preference counts as true when it has never been set.
            searchAlbumListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));

            searchAlbumListAdapter.setPopupMenuListener(R.menu.album_popup, new OnClickPopupMenuListener() {
                @Override
                public void onMenuItemClick(int position, MenuItem item, Song song, View v) {
                    switch (item.getItemId()) {

                        case R.id.add_to_playlist:

                            // Collects the audio ids of the album's songs by album id, so the
                            // playlist dialog adds the whole album.
                            long[] audioIds = MusicUtils.getAudioIdsFromAlbum(getActivity(), song.getAlbumID());
                            PlaylistDialog.newInstance(audioIds)
                                    .show(getFragmentManager(), "SearchAlbumsFragment");
                            break;

                        case R.id.add_to_queue:

                            // Both queue cases pass 1 with the album id and differ only in the
                            // last flag: false for add_to_queue, true for add_next_queue.
                            MusicUtils.addToQueue(((ThemableActivity)
                                    getActivity()), getActivity().findViewById(android.R.id.home),
                                    1, song.getAlbumID(), false);
                            break;

                        case R.id.add_next_queue:

                            MusicUtils.addToQueue(((ThemableActivity)
                                    getActivity()), getActivity().findViewById(android.R.id.home),
                                    1, song.getAlbumID(), true);
                            break;

                        case R.id.edit_details:
                            // The editor gets the album's id, name, artist and year from the Song
                            // of the row whose menu was opened.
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
            mSongsList.setAdapter(searchAlbumListAdapter);
            searchAlbumListAdapter.setOnItemClickListener(this);

            // When R.bool.isLand is true the results use a two-column grid; otherwise a
            // single-column list.
            mSongsList.setLayoutManager(getResources().getBoolean(R.bool.isLand) ?
                    new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));

            // A fresh scroll bar is attached to the list on each result, with an alphabet
            // indicator and a handle you can drag from anywhere along the track.
            DragScrollBar mDragScrollBar = new DragScrollBar(getActivity(), mSongsList, false);

            mDragScrollBar.setHandleColour(getSecondaryColor());
            mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
            mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
            mDragScrollBar.setDraggableFromAnywhere(true);
        }

    }

    /**
     * Nothing is released here; the adapter keeps referring to mSongs.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) { }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent songPlayer = new Intent(getActivity(), ListSongs.class);
        // Position maps straight into mSongs because the adapter was built over that same list;
        // album id, name, artist, song number and year go to the album song list.
        songPlayer.putExtra("album_id", mSongs.get(position).getAlbumID());
        songPlayer.putExtra("album_name", mSongs.get(position).getSongAlbum());
        songPlayer.putExtra("artist_name", mSongs.get(position).getSongArtist());
        songPlayer.putExtra("songNumber", mSongs.get(position).getSongNumber());
        songPlayer.putExtra("year", mSongs.get(position).getSongYear());
        startActivity(songPlayer);
    }
}
