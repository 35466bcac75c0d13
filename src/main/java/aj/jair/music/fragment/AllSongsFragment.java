/*
 * Shows every track that the device media store flags as music in one list, with sorting, search,
 * per-song popup actions, multi-select and a shuffle button. onActivityCreated finds the list,
 * creates the empty-state layout and starts an AsyncTask that queries the media store off the UI
 * thread. onPostExecute then builds the adapter and wires the list listeners, the SongCab
 * selection bar and the floating button, so those fields stay null until a load returns songs. The
 * sort dialog saves a preference and reruns the same load. Each finished load stores the song
 * count so a later load can report how many songs are new.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.Search;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.index.ObservableCallbacks;
import aj.jair.music.index.ObservableIndexListView;
import aj.jair.music.index.ObservableIndexScroller;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.DismissListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.SortingUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.FloatingActionButton;
import aj.jair.music.widgets.cab.SongCab;
import aj.jair.music.widgets.empty.EmptyLayout;
import aj.jair.music.widgets.view.ScrollState;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class AllSongsFragment extends ThemableBaseFragment implements ObservableCallbacks, AdapterView.OnItemClickListener {

    /**
     * Opened and closed inside the background task's doInBackground; no other method reads it.
     */
    private Cursor mMusicCursor;
    /**
     * Holds the most recent load only, so that onDestroy can cancel it.
     */
    private LoadAllSongs mLoadAllSongs;
    /**
     * Null until a load returns a list. The adapter, SongCab, the item click handler and the
     * shuffle button all receive this same reference.
     */
    private ArrayList<Song> mSongs = null;
    private ObservableIndexListView mCardsList;
    private SongsListAdapter mSongsListAdapter;
    /**
     * Created only after a load that returns songs, so it is null before that and after an empty
     * result.
     */
    private SongCab mSongCab;
    /**
     * Assigned in attachFloatingButton, which only runs after a load that returns songs.
     */
    private FloatingActionButton mFABShuffle;
    private EmptyLayout mEmptyLayout;

    private static final String LOG_TAG = "AllSongsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs_fab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the sort and search items do not
        // appear.
        setHasOptionsMenu(true);
        setID();
        // Must come after setID, because the task's onPreExecute runs immediately on execute() and
        // uses mEmptyLayout.
        loadSongs();
    }

    private void setID() {
        // The list is found through the activity's view tree rather than getView(); the floating
        // button is found the same way later.
        mCardsList = (ObservableIndexListView) getActivity().findViewById(R.id.songs_list);
        mEmptyLayout = new EmptyLayout(getActivity(), mCardsList);
        ViewUtils.autoScrollActionBar(getActivity(), mCardsList);
    }

    private void loadSongs() {
        mLoadAllSongs = new LoadAllSongs();
        // An AsyncTask runs only once, so every load needs a new instance. The old reference is
        // overwritten, so onDestroy can cancel only the latest task.
        mLoadAllSongs.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes an open multi-select mode when the fragment leaves its activity. Both null checks
        // are needed because mSongCab exists only after a load that returns songs.
        if (mSongCab != null && mSongCab.getActionMode() != null)
            mSongCab.getActionMode().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadAllSongs != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so the UI-building code
            // does not run after the fragment is destroyed.
            mLoadAllSongs.cancel(true);
            mLoadAllSongs = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.all_songs_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items fall through to super, so the return value always comes from the base
        // class.
        switch (item.getItemId()) {
            case R.id.sort:
                showSortDialog();
                break;
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by ObservableCallbacks; only onUpOrCancelMotionEvent reacts to scrolling.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Toolbar toolbar = getToolbar();
        ObservableIndexScroller scroller = mCardsList.getScroller();
        int toolbarHeight = toolbar.getHeight();

        if(scroller != null)
            scroller.updateIndexSize(scrollState);

        // UP moves the toolbar up by its own height (for a 56 px toolbar, translationY becomes
        // -56) and hides the button; DOWN restores translationY 0. Any other state changes
        // nothing. The earlier animation is cancelled first so quick reversals do not run two
        // animations at once.
        switch(scrollState) {
            case UP:
                toolbar.animate().cancel();
                toolbar.animate().translationY(-toolbarHeight).setDuration(200).start();
                mFABShuffle.hide();
                break;
            case DOWN:
                toolbar.animate().cancel();
                toolbar.animate().translationY(0).setDuration(200).start();
                // The button stays hidden while a selection mode is open, matching onCabStart
                // hiding it.
                if (mSongCab.getActionMode() == null)
                    mFABShuffle.show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The hosting activity must implement OnSongPlayed, or this cast throws
        // ClassCastException. The whole list and the clicked position are passed.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.playSong(mSongs, pos);

        mSongsListAdapter.notifyDataSetChanged();
    }

    /**
     * The String parameters are declared but never read; execute() is called without arguments.
     */
    private class LoadAllSongs extends AsyncTask<String, Void, Void> {
        // Filled off the UI thread; mSongs, which the click handlers read, takes it in
        // onPostExecute.
        private ArrayList<Song> mLoadedSongs = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mEmptyLayout.showLoading();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Keeps only rows whose IS_MUSIC value is nonzero.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            // Columns are read back by index below (0 = title through 8 = year), so any change to
            // this order must be matched there.
            String[] proj = {MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM_KEY,
                    MediaStore.Audio.Media.ARTIST_KEY,
                    MediaStore.Audio.Media.YEAR};
            try {
                Uri mediaStoreUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // The saved sort preference becomes the query's sort order, so the list arrives
                // already sorted and is not sorted again here.
                mMusicCursor = getActivity().getContentResolver().query(mediaStoreUri,
                        proj,
                        selection,
                        null,
                        SortingUtils.getSortingOrder(getActivity()));
                if(mMusicCursor != null) {
                    Song song;
                    // A new list is built for this load. If an exception stops the loop, the songs
                    // read so far are kept and shown.
                    mLoadedSongs = new ArrayList<>(mMusicCursor.getCount());
                    // For an empty cursor, moveToFirst fails and isAfterLast is true, so the loop
                    // is skipped and an empty list produces the empty state.
                    mMusicCursor.moveToFirst();
                    while(!mMusicCursor.isAfterLast()) {
                        song = new Song();

                        song.setSongTitle(mMusicCursor.getString(0));
                        song.setSongAlbum(mMusicCursor.getString(1));
                        song.setSongArtist(mMusicCursor.getString(2));
                        song.setSongPath(mMusicCursor.getString(3));
                        song.setSongID(mMusicCursor.getLong(4));
                        song.setAlbumID(mMusicCursor.getLong(5));
                        song.setAlbumKey(mMusicCursor.getString(6));
                        song.setArtistKey(mMusicCursor.getString(7));
                        song.setSongYear(mMusicCursor.getInt(8));

                        mLoadedSongs.add(song);
                        mMusicCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // Only logs. Songs read so far are kept, and the finally block still closes the
                // cursor.
                Log.d(LOG_TAG, "Problems loading all songs " + e.getMessage());
            } finally {
                // Closes the cursor on success, failure and empty results alike.
                if(mMusicCursor != null)
                    mMusicCursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null cursor or a failure before the list exists leaves mLoadedSongs null. In that
            // case the previous mSongs stays, so a failed re-sort keeps showing the old list.
            if(mLoadedSongs != null)
                mSongs = mLoadedSongs;
            if(mSongs == null || mSongs.isEmpty()) {
                mEmptyLayout.setEmptyMessage(getString(R.string.no_songs));
                mEmptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_songs_dark : R.drawable.empty_songs);
                mEmptyLayout.showEmpty();
                // The button is hidden by id because mFABShuffle may not have been assigned yet.
                getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
            } else {
                // Each load builds a new adapter, so a re-sort replaces the list contents instead
                // of reordering them in place.
                mSongsListAdapter = new SongsListAdapter(getActivity(), mSongs, isDarkTheme());
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                // The placeholder option defaults to on when the preference has never been set.
                mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int pos, MenuItem item, final Song song, final View view) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                DeleteDialog delete = DeleteDialog.newInstance(song);
                                delete.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(final Song song) {
                                        // The row is removed only after its dismiss animation
                                        // finishes and the dialog reports the deletion. Cancelling
                                        // the dialog leaves the list unchanged.
                                        ViewUtils.performDismissAnimation(getActivity(),
                                                new DismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        mSongsListAdapter.remove(song);
                                                        mSongsListAdapter.notifyDataSetChanged();
                                                    }
                                                },
                                                view);
                                    }
                                });
                                delete.show(getFragmentManager(), "DeleteDialog");
                                break;
                            case R.id.add_to_playlist:
                                PlaylistDialog.newInstance(song.getSongID())
                                        .show(getFragmentManager(), "AllSongsFragment");
                                break;
                            case R.id.add_to_queue:
                                QueueHandle.addSong(getActivity(), song);
                                // The undo action removes this particular song from the queue.
                                Snackbar.make(getView(), R.string.added_to_queue, Snackbar.LENGTH_SHORT)
                                        .setActionTextColor(getSecondaryColor())
                                        .setAction(R.string.undo, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                QueueHandle.removeSong(getActivity(), song);
                                            }
                                        })
                                        .show();
                                break;
                            case R.id.add_next_queue:
                                QueueHandle.nextSong(getActivity(), song);
                                Snackbar.make(getView(), R.string.added_next, Snackbar.LENGTH_SHORT)
                                        .setActionTextColor(getSecondaryColor())
                                        .setAction(R.string.undo, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The undo for play-next passes no song, only the
                                                // activity.
                                                QueueHandle.removeNextSong(getActivity());
                                            }
                                        })
                                        .show();
                                break;
                            case R.id.send:
                                MusicUtils.sendFile(getActivity(), song.getSongPath());
                                break;
                            case R.id.set_ringtone:
                                MusicUtils.setRingtone(getActivity(), song.getSongID());
                                break;
                            case R.id.edit_details:
                                Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                                // The editor receives the song's file path under the "song_path"
                                // extra, not its media store ID.
                                song_editor.putExtra("song_path", song.getSongPath());
                                startActivity(song_editor);
                                break;
                        }
                    }
                });
                mCardsList.setAdapter(mSongsListAdapter);
                mCardsList.setFastScrollEnabled(SortingUtils.isFastScroll(getActivity()));
                mCardsList.setScrollViewCallbacks(AllSongsFragment.this);
                mCardsList.setOnItemClickListener(AllSongsFragment.this);
                // A long press starts an action mode in which rows can be checked; mSongCab
                // receives the mode callbacks.
                mCardsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mSongCab = new SongCab(getActivity(), mSongs);
                mCardsList.setMultiChoiceModeListener(mSongCab);
                mSongCab.setBulkDeleteListener(new BulkDeleteListener() {
                    @Override
                    public void onBulkDelete() {
                        SparseBooleanArray selected = mCardsList.getCheckedItemPositions();
                        // Works from the highest checked position down, so earlier removals never
                        // shift rows still waiting. For example, with rows 2 and 5 checked, row 5
                        // goes first and row 2 is still at index 2. Going upward would move the
                        // old row 5 to index 4. Entries whose value is false are skipped.
                        for(int i = selected.size() - 1; i >= 0; i--) {
                            if(selected.valueAt(i)) {
                                Song deletedSong = mSongsListAdapter.getItem(selected.keyAt(i));
                                mSongsListAdapter.remove(deletedSong);
                            }
                        }
                        mSongsListAdapter.notifyDataSetChanged();
                    }
                });
                mSongCab.setEventListener(new SongCabEventListener() {
                    @Override
                    public void onCabStart() {
                        // Hides the button while rows are selected and forwards the event. The
                        // activity must implement SongCabEventListener.
                        mFABShuffle.hide();
                        SongCabEventListener eventListener = (SongCabEventListener) getActivity();
                        eventListener.onCabStart();
                    }

                    @Override
                    public void onCabStop() {
                        mFABShuffle.show();
                        SongCabEventListener eventListener = (SongCabEventListener) getActivity();
                        eventListener.onCabStop();
                    }
                });
                // Only reached when songs exist, so the shuffle button never works on an empty
                // list.
                attachFloatingButton();
            }
            // An empty result still saves a count of 0; a null list saves nothing.
            if(mSongs != null)
                saveSongNumber(mSongs.size());
        }
    }

    @Override
    public int getTitle() {
        return R.string.all_songs_summary;
    }

    private void showSortDialog() {
        // The item order must match the position switch below and the index that getSortSong
        // preselects.
        CharSequence[] items = {getString(R.string.sort_az),
                getString(R.string.sort_za), getString(R.string.sort_year),
                getString(R.string.artist_title),
                getString(R.string.album_title),
                getString(R.string.sort_duration)};

        new MaterialDialog.Builder(getActivity())
                .title(R.string.sort_title)
                .negativeText(android.R.string.cancel)
                .negativeColor(getSecondaryColor())
                .widgetColor(getSecondaryColor())
                .items(items)
                .itemsCallbackSingleChoice(SortingUtils.getSortSong(getActivity()), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        String sortName;
                        switch(position) {
                            case 0:
                                sortName = "sort_az";
                                break;
                            case 1:
                                sortName = "sort_za";
                                break;
                            case 2:
                                sortName = "sort_year";
                                break;
                            case 3:
                                sortName = "sort_artist";
                                break;
                            case 4:
                                sortName = "sort_album";
                                break;
                            case 5:
                                sortName = "sort_duration";
                                break;
                            default:
                                sortName = "sort_az";
                        }
                        // A position outside 0–5 falls back to "sort_az".
                        PrefUtils.setString(getActivity(), "sort_song", sortName);
                        materialDialog.dismiss();

                        // Reruns the full query with the new order, and the new adapter replaces
                        // the old one.
                        loadSongs();
                        ObservableIndexScroller scroller = mCardsList.getScroller();
                        if(scroller != null)
                            scroller.hide();
                        return false;
                    }
                })
                .show();
    }

    private void attachFloatingButton() {
        // Looked up through the activity each time a load returns songs; the click handler always
        // reads the current mSongs.
        mFABShuffle = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        mFABShuffle.setColorNormal(getSecondaryColor());
        mFABShuffle.setColorPressed(getSecondaryColor());
        mFABShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.shuffleAndPlaySong(getActivity(), mSongs);
            }
        });
    }

    /**
     * This method is necessary to notify the new songs
     * added to the music folder
     **/
    private void saveSongNumber(int songNumber) {
        // A stored count of 0 covers the first load, and no toast appears then.
        int oldSongsNumber = PrefUtils.getInt(getActivity(), "songNumber", 0);
        // With 120 songs stored and 125 loaded, newSongs is 5 and the toast uses the plural form
        // for 5. A drop in count shows nothing.
        if(oldSongsNumber != 0 && songNumber > oldSongsNumber) {
            int newSongs = songNumber - oldSongsNumber;

            try {
                String newSongsToast = getActivity().getResources()
                        .getQuantityString(R.plurals.newSongsToast, newSongs, newSongs);
                Toast.makeText(getActivity(), newSongsToast, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                // A missing plural resource only skips the toast; the new count is still saved.
                e.printStackTrace();
            }
        }
        // Saved on every call, including decreases, so the next load compares against this count.
        PrefUtils.setInt(getActivity(), "songNumber", songNumber);
    }
}
