package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.Search;
import aj.jair.music.adapters.SongsAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.SortingUtils;
import aj.jair.music.widgets.cab.SongCab;
import aj.jair.music.widgets.empty.EmptyLayout;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * Lists every music file on the device from MediaStore, loaded off the UI thread. Rows go into a
 * RecyclerView, or an empty layout is shown when nothing loads. Row clicks come back through
 * onItemClick so the whole list and the position can be handed to the activity.
 */
public class AllSongsFragment2 extends ThemableBaseFragment implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "AllSongsFragment";

    private EmptyLayout mEmptyLayout;

    private ArrayList<Song> mSongs = null;

    private LoadAllSongs mLoadAllSongs;

    private Cursor mMusicCursor;

    private SongsAdapter mSongsListAdapter;

    private SongCab mSongCab;

    /*
  List View Stuff
   */

    private RecyclerView mCardsList;


    /**
     * Constructor for all songs fragment
     */
    public AllSongsFragment2() {
    }

    /**
     * Inflate the layout for the fragment
     *
     * @param inflater           Inflater
     * @param container          Container
     * @param savedInstanceState Saved Instance State
     * @return View which has been inflated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container);
    }

    //Inflate the layout of the fragment
    private View setContentView(LayoutInflater inflater, ViewGroup container) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_recylcler, container, false);
    }

    /**
     * After the activity is ready start to load the data
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Order matters: setID must run before loadSongs, because onPostExecute writes into
        // mCardsList.
        super.onActivityCreated(savedInstanceState);

        //Tell the fragment that it has an Action Bar
        setupActionBar();

        //Initialise the UI
        setID();

        //Retrieve the songs from the device
        loadSongs();
    }

    /**
     * Initialiase the objects from the UI
     */
    private void setID() {
        // The lookup goes through the activity, so it only works once this fragment's view is in
        // the activity's hierarchy, which holds by onActivityCreated.
        mCardsList = (RecyclerView) getActivity().findViewById(R.id.songs_list);
    }

    /**
     * Tell the fragment that it has an action bar
     */
    private void setupActionBar() {
        //Make sure is part of the fragment action bar
        setHasOptionsMenu(true);
    }


    /**
     * Method to start loading the songs from device
     */
    private void loadSongs() {
        // An AsyncTask can run only once, so every load, including the reload after a sort change,
        // needs a new instance. Only the most recent instance is kept for onDestroy to cancel.
        mLoadAllSongs = new LoadAllSongs();
        // The parameters are ignored by doInBackground, so an empty array is enough.
        mLoadAllSongs.execute(new String[]{});
    }

    /**
     * The fragment is no longer attached to the parent activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any open contextual action mode so it does not stay on screen after the fragment
        // leaves. Both null checks cover the case where no mode was ever started.
        if (mSongCab != null && mSongCab.getActionMode() != null) {
            mSongCab.getActionMode().finish();
        }
    }

    /**
     * The fragment has now been destoyed and will no longer appear in the activity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //Stop retrieving the songs when the fragment is destroyed (Asynctask)
        if (mLoadAllSongs != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the views are
            // not touched once the fragment is gone.
            mLoadAllSongs.cancel(true);
            mLoadAllSongs = null;
        }
    }

    /**
     * Setup the options menu
     *
     * @param menu     The menu for what to display
     * @param inflater Inflate the menu resource
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.all_songs_items, menu);
    }

    /**
     * Each menu item that is selected needs to perform a different action
     *
     * @param item The item that has been selected
     * @return Boolean value where this function has been processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still fall through and return the superclass result.
        switch (item.getItemId()) {
            case R.id.sort:
                //Display a dialog allowing the use to choose the sorting order for the songs
                showSortDialog();
                break;
            case R.id.search:
                //Open up the search activity to search for songs
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }

        //Super call
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the user has clicked on a song in the view then play that song
     *
     * @param parent   The parent where the view was clicked
     * @param view     The view where the click occurred
     * @param position The position of the item that was clicked
     * @param id       The id of the row
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        //The activity implements an interface to change the song from the activity itself
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();

        //Play the song by sending all of the songs and position of selected song
        onSongPlayed.playSong(mSongs, position);

        //Update the adapter to display the current song that has been played
        mSongsListAdapter.notifyDataSetChanged();
    }


    @Override
    public int getTitle() {
        return R.string.all_songs_summary;
    }


    /**
     * Show the dialog allowing the user to choose how to sort the songs in their list
     */
    private void showSortDialog() {
        // The order of these labels must match the positions 0 to 5 in onSelection and the index
        // returned by SortingUtils.getSortSong. Add or move entries in all three places together.
        CharSequence[] entries = {getString(R.string.sort_az), getString(R.string.sort_za), getString(R.string.sort_year),
                getString(R.string.artist_title), getString(R.string.album_title), getString(R.string.sort_duration)};

        new MaterialDialog
                .Builder(getActivity())
                .title(R.string.sort_title)
                .negativeText(android.R.string.cancel)
                .negativeColor(getSecondaryColor())
                .widgetColor(getSecondaryColor())
                .items(entries)
                .itemsCallbackSingleChoice(SortingUtils.getSortSong(getActivity()), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        // Any position outside 0 to 5 keeps this A to Z default.
                        String value = "sort_az";
                        switch (position) {
                            case 0:
                                value = "sort_az";
                                break;
                            case 1:
                                value = "sort_za";
                                break;
                            case 2:
                                value = "sort_year";
                                break;
                            case 3:
                                value = "sort_artist";
                                break;
                            case 4:
                                value = "sort_album";
                                break;
                            case 5:
                                value = "sort_duration";
                                break;
                        }

                        // Stored under "sort_song". The reload below queries again with the order
                        // given by SortingUtils.getSortingOrder.
                        PrefUtils.setString(getActivity(), "sort_song", value);
                        materialDialog.dismiss();

                        //Reload the songs using the new sort order
                        loadSongs();

                        return false;
                    }
                }).show();
    }

    //Connect the recycler view to a FAB buttom similar to that of material design
    private void attachFloatingButton() {

    }

    //Compare the number of songs with the one stored in the shared preference and store the new number
    private void saveSongNumber(int size) {

        //Get the number of songs which was stored the last time
        int songNumber = PrefUtils.getInt(getActivity(), "songNumber", 0);
        // A stored count of 0 means there is no earlier count, so the first run shows no toast. A
        // drop in the count only stores the new number. For example, stored 120 and now 125 gives
        // a toast for 5 new songs, and 125 is saved.
        if (songNumber != 0 && size > songNumber) {

            //Work out the different then display a message to the user as a small amount of information
            int newSongs = size - songNumber;
            try {
                // The first newSongs picks the plural form and the second fills the number into
                // the text.
                String addedSongs = getActivity().getResources().getQuantityString(R.plurals.newSongsToast, newSongs, newSongs);
                Toast.makeText(getActivity(), addedSongs, Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }

        //Store the songs in the shared preference for next time
        PrefUtils.setInt(getActivity(), "songNumber", size);
    }

    /**
     * Asynctask to retrieve all of the songs from the device
     * <p/>
     * 1. Retrieves the stored sorting preference
     * 2. Queries the content resolver for all of the songs
     * 3. If the cursor is valid then store each into an object
     * 4. Display the songs into a list view
     */
    private class LoadAllSongs extends AsyncTask<String, Void, Void> {

        // Filled off the UI thread; mSongs, which the click handler reads, takes it in
        // onPostExecute.
        private ArrayList<Song> mLoadedSongs = null;

        /**
         * Called before the thread starts, this method is on the main UI thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Starts the thread to process the songs on the device
         */
        @Override
        protected Void doInBackground(String... voids) {
            // Keeps only rows MediaStore flags as music, leaving out other audio such as ringtones
            // and alarms.
            final String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            // The position of each column here is the index read below (0 = TITLE through 8 =
            // YEAR). Change the array and the getters together.
            final String[] mSongCursorProjection = new String[]{
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.Media.ARTIST_KEY, MediaStore.Audio.Media.YEAR,
            };

            try {

                //External music files
                final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Any failure here, including a null activity, is caught below. In that case
                // mSongs keeps its previous value, which is null on the first load.
                mMusicCursor = getActivity().getContentResolver().query(uri, mSongCursorProjection, where, null, SortingUtils.getSortingOrder(getActivity()));

                //If the cursor is valid then get the songs
                if (mMusicCursor != null) {
                    // A new list is built, so a reload after sorting never mixes in old rows. It is
                    // presized to the row count.
                    mLoadedSongs = new ArrayList<Song>(mMusicCursor.getCount());

                    //Move to the first song in the cursor
                    mMusicCursor.moveToFirst();

                    //While the cursor is not empty - build the model object
                    while (!mMusicCursor.isAfterLast()) {

                        Song song = new Song();
                        // getString returns null for an empty column, so the text fields of a Song
                        // can be null.
                        song.setSongTitle(mMusicCursor.getString(0));
                        song.setSongAlbum(mMusicCursor.getString(1));
                        song.setSongArtist(mMusicCursor.getString(2));
                        song.setSongPath(mMusicCursor.getString(3));
                        song.setSongID(mMusicCursor.getLong(4));
                        song.setAlbumID(mMusicCursor.getLong(5));
                        song.setAlbumKey(mMusicCursor.getString(6));
                        song.setArtistKey(mMusicCursor.getString(7));
                        song.setSongYear(mMusicCursor.getInt(8));

                        //Add the song to the array list so that it can be displayed
                        mLoadedSongs.add(song);

                        //Move the cursor onto the next record
                        mMusicCursor.moveToNext();
                    }
                }

            } catch (Exception e) {
                // Errors are only logged, and onPostExecute then falls back to the empty layout
                // when no list was built.
                Log.d(LOG_TAG, "Problems loading all songs " + e.getMessage());
            } finally {

                //Close the cursor
                if (mMusicCursor != null) {
                    // Every value has already been copied into Song objects, so closing here
                    // leaves the list usable.
                    mMusicCursor.close();
                }
            }

            return null;
        }

        /**
         * After the songs have been entered in the model then display them into the list view
         */
        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if (mLoadedSongs != null)
                mSongs = mLoadedSongs;

            //If the songs is not empty so add it to the view
            if (mSongs != null && !mSongs.isEmpty()) {
                // Each load builds a fresh adapter over the new list rather than updating the old
                // one.
                mSongsListAdapter = new SongsAdapter(getActivity(), mSongs, isDarkTheme());
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                // Placeholders are on unless the preference has been set to false.
                mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, final Song song, View v) {


                        //Display a menu of the popup menu and ensure that the action taken on the popu menu is for the current song
                        switch (item.getItemId()) {
                            case R.id.delete:

                                //Display a dialog asking the user to confirm the deletion
                                DeleteDialog deleteDialog = DeleteDialog.newInstance(song);

                                //Handler which deletes the song to reload the songs
                                deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(Song song) {

                                        //Remove the song internally
                                        mSongsListAdapter.remove(song);

                                        //Update the list
                                        mSongsListAdapter.notifyDataSetChanged();
                                    }
                                });

                                deleteDialog.show(getFragmentManager(), "DeleteDialog");
                                break;
                            case R.id.add_to_playlist:

                                //Start the fragment to add the song to the playlist
                                PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(), "AllSongsFragment");
                                break;
                            case R.id.add_to_queue:
                                //Use dedicated class to add to queue
                                QueueHandle.addSong(getActivity(), song);
                                Toast.makeText(getActivity(), R.string.added_to_queue, Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.add_next_queue:
                                //Add the song to the queue after the song which is playing
                                QueueHandle.nextSong(getActivity(), song);
                                Toast.makeText(getActivity(), R.string.added_next, Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.send:
                                //Share the song file
                                MusicUtils.sendFile(getActivity(), song.getSongPath());
                                break;
                            case R.id.set_ringtone:
                                //Set the song as ringtone
                                MusicUtils.setRingtone(getActivity(), song.getSongID());
                                break;
                            case R.id.edit_details:

                                //Start the activity to edit the details of the song
                                Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                                song_editor.putExtra("song_path", song.getSongPath());
                                startActivity(song_editor);
                                break;
                        }
                    }
                });

                mCardsList.setAdapter(mSongsListAdapter);
                // Content changes do not change the RecyclerView's own size, which lets it skip a
                // full relayout.
                mCardsList.setHasFixedSize(true);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                mCardsList.setLayoutManager(layoutManager);

                //Perform an action when the user clicks a row in the list view to start playing the song
                mSongsListAdapter.setOnItemClickListener(AllSongsFragment2.this);

                //Connect the list view with a floating action button
                attachFloatingButton();
            } else {
                // Reached both when the query returned no rows and when loading failed, leaving
                // mSongs null.
                mEmptyLayout.setEmptyMessage(getString(R.string.no_songs));
                // The empty image follows the current theme.
                mEmptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_songs_dark : R.drawable.empty_songs);
                mEmptyLayout.showEmpty();

                //No point showing the Floating action button if the user cannot add anything
                getActivity().findViewById(R.id.fab).setVisibility(View.GONE);
            }

            //Save the songs and display a message; a null list (nothing loaded) leaves the count
            if (mSongs != null)
                saveSongNumber(mSongs.size());
        }
    }
}
