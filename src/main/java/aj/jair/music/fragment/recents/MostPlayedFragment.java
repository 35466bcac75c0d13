/*
 * Lists the most played songs, loaded through a LoaderManager loader, with per-song popup actions,
 * tap to play, and long press for a multi-select contextual bar. Each result from MostPlayedLoader
 * goes to onLoadFinished, which builds a new adapter over that list. The same list is handed to
 * the activity for playback and to SongCab for selection. Deleting a song removes it from the
 * adapter and from MostPlayedStore, and a Snackbar can add it back. While the bar is active, taps
 * toggle selection instead of playing, and the activity's tabs are hidden until the bar stops.
 */
package aj.jair.music.fragment.recents;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.MostPlayedListAdapter;
import aj.jair.music.database.MostPlayedStore;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.recent.MostPlayedLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.widgets.CompleteRecyclerView;
import aj.jair.music.widgets.cab.SongCab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class MostPlayedFragment extends ThemableFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    /**
     * Used as the tag when the playlist dialog is shown.
     */
    private static final String LOG_TAG = "MostPlayedFragment";
    private MostPlayedListAdapter mSongsListAdapter;
    /**
     * Stays null until the first load finishes, after which it is the list used for playback and
     * for selection.
     */
    private ArrayList<Song> mSongs = null;
    private SongCab mSongCab;
    private CompleteRecyclerView mCardList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setID();
        loadMostPlayed();
    }

    private void setID() {
        // Connects the list to the layout's empty and progress views and gives the progress view
        // the theme's secondary color.
        mCardList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mCardList.setEmptyView(getView().findViewById(android.R.id.empty));
        mCardList.setEmptyMessage(R.string.empty_most_played);
        mCardList.setEmptyIcon(R.drawable.ic_empty_songs);
        mCardList.setProgressView(getView().findViewById(android.R.id.progress),getSecondaryColor());
    }

    private void loadMostPlayed() {
        // Loader id 7 names this loader in the fragment's LoaderManager; initLoader reuses an
        // existing loader with that id, so a recreated fragment gets the last result again instead
        // of reloading.
        getLoaderManager().initLoader(7,null,this);
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        return new MostPlayedLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        // This runs for each delivered result, so the adapter, popup listener, layout manager and
        // click listeners are all rebuilt every time.
        mSongs = data;
        mSongsListAdapter = new MostPlayedListAdapter(getActivity(),mSongs); // Songs list adapter from model
        // The "usePlaceholder" preference defaults to true when it has never been set.
        mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
        mSongsListAdapter.setHighlightColor(getSecondaryColor());
        mSongsListAdapter.setPopupMenuListener(R.menu.playlist_song_popup, new OnClickPopupMenuListener() {
            @Override
            public void onMenuItemClick(final int position, MenuItem menuItem, final Song song, View view) {

                switch (menuItem.getItemId()) {
                    case R.id.delete:

                        // The song leaves both the adapter and the store at once. The undo closure
                        // keeps the store and the row position, re-adds the song to the store with
                        // its full details, and inserts it back at that position.
                        mSongsListAdapter.remove(song);
                        final MostPlayedStore mostPlayedStore = MostPlayedStore.getInstance(getActivity());
                        mostPlayedStore.removeItem(song.getSongID());

                        // The Snackbar is anchored to the activity's view with id
                        // android.R.id.home.
                        Snackbar.make(getActivity().findViewById(android.R.id.home),
                                String.format(getString(R.string.removeSongFromPlaylist_toast), song.getSongTitle()),
                                Snackbar.LENGTH_LONG).setActionTextColor(getSecondaryColor())
                                .setAction(R.string.undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mostPlayedStore.addSong(song.getSongID(), song.getSongTitle(), song.getSongAlbum(), song.getAlbumID(),
                                                song.getSongArtist(), song.getSongPath(), song.getSongYear());

                                        mSongsListAdapter.add(song,position);
                                        mSongsListAdapter.notifyDataSetChanged();
                                    }
                                }).show();

                        break;
                    case R.id.add_to_playlist:
                        PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(),LOG_TAG);
                        break;
                    case R.id.add_to_queue:
                        QueueManager.getInstance().addToQueue(getActivity(), song);
                        break;
                    case R.id.add_next_queue:
                        QueueManager.getInstance().addToQueue(getActivity(), song, true);
                        break;
                    case R.id.edit_details:
                        Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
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
        mCardList.setAdapter(mSongsListAdapter);
        // The R.bool.isLand resource picks a two-column grid in landscape and a single column
        // otherwise.
        mCardList.setLayoutManager(getResources().getBoolean(R.bool.isLand) ? new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));
        mSongsListAdapter.setOnItemClickListener(this);
        mSongsListAdapter.setOnItemLongClickListener(this);

    }

    /**
     * Nothing is released here; the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the contextual bar is active, a tap only toggles that row's selection.
        if (mSongCab != null && mSongCab.isActive()) {
            mSongCab.toggleSelected(position);
        } else {
            // The cast throws ClassCastException if the host activity does not implement
            // OnSongPlayed.
            OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
            // Initialize song playback & transfer control to activity
            onSongPlayed.initPlayback(mSongs, position); // Initialize playback from song list & provide selected position to start from
            mSongsListAdapter.notifyDataSetChanged(); // Notify adapter data were changed to update highlighted song
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // A new bar is created only when none is active. A long press while one is active just
        // toggles the row, so pressing row 4 and then row 6 leaves both selected in the same bar.
        if(mSongCab == null || !mSongCab.isActive()) {
            mSongCab = new SongCab((ThemableActivity) getActivity(), mSongs, mSongsListAdapter);
            mSongCab.setEventListener(new SongCabEventListener() {
                @Override
                public void onCabStart() {
                    final View tabs = getActivity().findViewById(android.R.id.tabs);
                    Handler mainHandler = new Handler(getActivity().getMainLooper());
                    // The tabs are hidden 400 ms after the bar starts, on the main looper, unless
                    // the bar has stopped by then. onCabStop shows them again immediately.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The bar's state is checked again when the delayed task runs, so a
                            // bar that stopped within the 400 ms leaves the tabs visible.
                            if (mSongCab.isActive())
                                tabs.setVisibility(View.GONE);
                        }
                    }, 400);
                    // The event is also forwarded to the activity, which must implement
                    // SongCabEventListener or the cast throws.
                    final SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStart();
                }

                @Override
                public void onCabStop() {
                    getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
                    final SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStop();
                }
            });
            mSongCab.setBulkDeleteListener(new BulkDeleteListener() {
                @Override
                public void onBulkDelete(ArrayList<Song> songs) {
                    // Selected songs are removed only from the adapter, and then the bar is ended.
                    for (Song song : songs)
                        mSongsListAdapter.remove(song);
                    mSongCab.finish();
                }
            });
            mSongCab.start();
        }
        // The long-pressed row is toggled for both new and existing bars, so the press that opens
        // the bar also selects its row.
        mSongCab.toggleSelected(position);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any bar still open when the fragment is destroyed, so it does not outlive the list
        // it selects from.
        if (mSongCab != null)
            mSongCab.finish();
    }


}
