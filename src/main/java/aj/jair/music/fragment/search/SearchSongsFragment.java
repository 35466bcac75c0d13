/*
 * Shows song matches for a search query, adding playback and multi-select on top of the flow used
 * for albums and artists. Loader 1 delivers the songs, and onLoadFinished keeps them in mSongs and
 * builds mSongsListAdapter over them. A tap either starts playback from that position through the
 * hosting activity or, while a SongCab selection is active, toggles that row. A long press creates
 * the SongCab if none is active. The cab hides the tabs shortly after it starts and shows them
 * again when it stops. Bulk and single deletes remove songs from the adapter, and onDestroy
 * finishes any open cab.
 */
package aj.jair.music.fragment.search;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.search.SearchSongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.SearchBaseFragment;
import aj.jair.music.loaders.search.SearchSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;
import aj.jair.music.widgets.cab.SongCab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class SearchSongsFragment extends SearchBaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    private static final String LOG_TAG = "SearchSongsFragment";

    /**
     * Last non-null result; playback and new SongCabs are given this list, indexed by adapter
     * position.
     */
    private ArrayList<Song> mSongs = null;
    private CompleteRecyclerView mSongsList;
    /**
     * Null until the first long press; replaced only when no cab exists or the current one is
     * inactive.
     */
    private SongCab mSongCab;
    /**
     * Kept as a field because clicks, the cab and both delete callbacks all act on it.
     */
    private SearchSongsListAdapter mSongsListAdapter;
    /**
     * Query from the latest loadSearchResults call, passed to the adapter for highlighting.
     */
    private String mSearchQuery;

    public static SearchSongsFragment newInstance(String query) {

        SearchSongsFragment fragment = new SearchSongsFragment();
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
        // setUI must precede loading, as onLoadFinished uses mSongsList.
        setUI();
        loadSearchResults(getArguments());
    }

    private void setUI() {

        // Binds the list's empty state (song message and icon) and its progress view, tinted with
        // the secondary color.
        mSongsList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mSongsList.setEmptyView(getView().findViewById(android.R.id.empty));
        mSongsList.setEmptyMessage(R.string.no_songs);
        mSongsList.setEmptyIcon(R.drawable.ic_empty_songs);
        mSongsList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void loadSearchResults(Bundle bundle) {

        mSearchQuery = bundle.getString("query");
        // Restarted, so a loader with id 1 that already exists loads this query rather than
        // keeping its first one; mSearchQuery is used for highlighting.
        getLoaderManager().restartLoader(1, bundle, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // While a selection is active, a tap only toggles that row and starts no playback.
        if (mSongCab != null && mSongCab.isActive())
            mSongCab.toggleSelected(position);
        else {

            // The hosting activity must implement OnSongPlayed, or this cast throws
            // ClassCastException. It receives the whole result list and the tapped index as the
            // start.
            OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
            onSongPlayed.initPlayback(mSongs, position);
            // Rows are redrawn after playback starts.
            mSongsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds a new cab only when none is active, over the current mSongs and adapter.
        if (mSongCab == null || !mSongCab.isActive()) {

            mSongCab = new SongCab((ThemableActivity) getActivity(), mSongs,
                    mSongsListAdapter);
            mSongCab.setEventListener(new SongCabEventListener() {
                @Override
                public void onCabStart() {

                    // Looked up once here; the delayed task hides this same view 400 ms later,
                    // unless selection mode has ended by then, while onCabStop shows the tabs
                    // again at once.
                    final View tabs = getActivity().findViewById(android.R.id.tabs);
                    // The handler runs the hiding task on the main thread, where view changes must
                    // happen.
                    Handler mainHandler = new Handler(getActivity().getMainLooper());

                    Runnable hide = new Runnable() {
                        public void run() {
                            if (mSongCab.isActive())
                                tabs.setVisibility(View.GONE);
                        }
                    };
                    mainHandler.postDelayed(hide, 400);
                }

                @Override
                public void onCabStop() {
                    getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
                }
            });

            // Each song from the bulk delete is removed from the adapter, and then selection mode
            // is ended.
            mSongCab.setBulkDeleteListener(new BulkDeleteListener() {
                @Override
                public void onBulkDelete(ArrayList<Song> songs) {

                    for (Song song : songs)
                        mSongsListAdapter.remove(song);

                    mSongCab.finish();
                }
            });
            mSongCab.start();
        }
        // Runs for both new and active cabs, so a long press on an already selected row deselects
        // it. Returning true consumes the long press.
        mSongCab.toggleSelected(position);

        return true;
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // The id is ignored because this fragment uses only loader 1.
        return new SearchSongsLoader(getActivity(), args.getString("query"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {

        // A null result shows the empty view; an empty list still gets an adapter with no rows.
        if (data == null)
            mSongsList.startEmptyView();
        else {

            mSongs = data;
            // The adapter field is replaced on each result. A cab that is already active keeps the
            // list and adapter it was built with.
            mSongsListAdapter = new SearchSongsListAdapter(getActivity(), mSongs);
            mSongsListAdapter.setHighlightColor(getSecondaryColor());
            mSongsListAdapter.setQuery(mSearchQuery);
            // The "usePlaceholder" preference counts as true when it has never been set.
            mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity()
                    , "usePlaceholder", true));
            mSongsListAdapter.setPopupMenuListener(R.menu.song_popup,
                    new OnClickPopupMenuListener() {
                        @Override
                        public void onMenuItemClick(int position, MenuItem item, Song song, View v) {
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    // The row is removed from the adapter only when the dialog
                                    // reports the delete through onDeleted.
                                    DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                                    deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                        @Override
                                        public void onDeleted(Song song) {
                                            mSongsListAdapter.remove(song);
                                        }
                                    });
                                    deleteDialog.show(getFragmentManager(), "DeleteDialog");
                                    break;

                                case R.id.edit_details:
                                    Intent song_editor = new Intent(getActivity(),
                                            EditSongDetails.class);
                                    // The whole Song goes in as an extra, which compiles only
                                    // because Song is Parcelable or Serializable.
                                    song_editor.putExtra("songs", song);
                                    startActivity(song_editor);
                                    break;

                                case R.id.add_to_queue:
                                    // Queueing goes through the QueueManager singleton; the
                                    // overload with true is used for add_next_queue.
                                    QueueManager.getInstance().addToQueue(getActivity(), song);
                                    break;

                                case R.id.add_next_queue:
                                    QueueManager.getInstance().addToQueue(getActivity(),
                                            song, true);
                                    break;

                                case R.id.add_to_playlist:
                                    // The playlist dialog gets this one song's id, not an album's
                                    // or artist's id list.
                                    PlaylistDialog.newInstance(song.getSongID())
                                            .show(getFragmentManager(), "SearchSongsFragment");
                                    break;

                                case R.id.send:
                                    MusicUtils.sendFile(getActivity(), song.getSongPath());
                                    break;

                                case R.id.set_ringtone:
                                    MusicUtils.setRingtone(getActivity(), song.getSongID());
                            }
                        }
                    });
            mSongsList.setAdapter(mSongsListAdapter);
            mSongsListAdapter.setOnItemClickListener(this);
            // Registering the long-click listener is what lets a long press start selection mode.
            mSongsListAdapter.setOnItemLongClickListener(this);

            // When R.bool.isLand is true the results use a two-column grid; otherwise a
            // single-column list.
            mSongsList.setLayoutManager(getResources().getBoolean(R.bool.isLand) ?
                    new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));

            // A new drag scroll bar with an alphabet indicator is attached on each result.
            DragScrollBar mDragScrollBar = new DragScrollBar(getActivity(), mSongsList, false);

            mDragScrollBar.setHandleColour(getSecondaryColor());
            mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
            mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
            mDragScrollBar.setDraggableFromAnywhere(true);

        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) { }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any selection mode still open when the fragment is destroyed.
        if (mSongCab != null)
            mSongCab.finish();
    }
}
