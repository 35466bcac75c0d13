/*
 * Shows the tracks of one genre, whose ID and name come from the arguments set by newInstance.
 * loadGenreSongs titles the action bar with the name, then starts a background task. That task
 * queries the genre's members in the external media store and builds a song list sorted by title.
 * On the main thread, onPostExecute shows either an empty-state view or an adapter, with a
 * song-count subtitle. Deleting goes through DeleteDialog and removes the row only after a dismiss
 * animation. Scroll callbacks hide or show the toolbar and shuffle button as the list moves up or
 * down.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.index.ObservableCallbacks;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.DismissListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.FloatingActionButton;
import aj.jair.music.widgets.empty.EmptyLayout;
import aj.jair.music.widgets.view.ObservableListView;
import aj.jair.music.widgets.view.ScrollState;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

public class GenreListFragment extends ThemableFragment implements
        ObservableCallbacks, AdapterView.OnItemClickListener {

    /**
     * Written by LoadGenreSongs in the background and then read by playback, shuffle and the
     * adapter; it stays null if the query returns no cursor.
     */
    private ArrayList<Song> mList = null;
    /**
     * Kept so onDestroy can cancel a load still in flight.
     */
    private LoadGenreSongs mLoadGenreSongs;
    private SongsListAdapter mSongsListAdapter;
    private ObservableListView mCardsList;
    private EmptyLayout emptyLayout;
    private FloatingActionButton mShuffleFab;

    public GenreListFragment() {

    }

    /**
     * The fragment must be built here, because loadGenreSongs reads "genre_name" and the task
     * reads "genre_id" from these arguments.
     */
    public static GenreListFragment newInstance(long genreID, String genreName) {
        GenreListFragment genreListFragment = new GenreListFragment();
        Bundle args = new Bundle();
        args.putLong("genre_id", genreID);
        args.putString("genre_name", genreName);
        genreListFragment.setArguments(args);
        return genreListFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must exist before the task starts, since onPostExecute writes to emptyLayout,
        // mCardsList and mShuffleFab.
        setID();
        loadGenreSongs();
    }

    private void setID() {

        mCardsList = (ObservableListView) getView().findViewById(android.R.id.list);
        emptyLayout = new EmptyLayout(getActivity(), mCardsList);

        ViewUtils.autoScrollActionBar(getActivity(), mCardsList);

        mShuffleFab = (FloatingActionButton) getView().findViewById(R.id.fab);

    }

    private void loadGenreSongs() {

        String name = getArguments().getString("genre_name");
        // The title comes straight from the arguments, so it shows before the songs finish
        // loading.
        setActionBarTitle(name);

        mLoadGenreSongs = new LoadGenreSongs();
        mLoadGenreSongs.execute(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_inner_genre, container,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from touching views and resources after the fragment is
        // gone.
        if (mLoadGenreSongs != null) {
            mLoadGenreSongs.cancel(true);
            mLoadGenreSongs = null;
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP slides the toolbar up by its own height over 200 ms and hides shuffle; DOWN returns it to
     * 0 and shows shuffle. Other states change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Toolbar toolbar = getToolbar();

        int toolbarHeight = toolbar.getHeight();


        switch (scrollState) {
            case UP:
                // Cancelling first keeps an unfinished slide the other way from running on.
                toolbar.animate().cancel();
                toolbar.animate().translationY(-toolbarHeight).setDuration(200).start();
                mShuffleFab.hide();
                break;
            case DOWN:
                toolbar.animate().cancel();
                toolbar.animate().translationY(0).setDuration(200).start();
                mShuffleFab.show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The host activity must implement OnSongPlayed; the full list and the tapped index go to
        // the player.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.playSong(mList, position);
        mSongsListAdapter.notifyDataSetChanged();
    }



    /**
     * Loads one genre's songs off the main thread and counts them for the subtitle.
     */
    private class LoadGenreSongs extends AsyncTask<Context, Void, Void> {
        /**
         * Reset to 0 at the start of each run and incremented once per song added.
         */
        private int mSongCount;

        @Override
        protected Void doInBackground(Context... params) {

            Cursor mMusicCursor = null;
            // Falls back to 0 when the argument key is absent.
            long mID = getArguments().getLong("genre_id", 0);
            mSongCount = 0;
            try {
                final String[] projection = new String[]{
                        MediaStore.Audio.Genres.Members.AUDIO_ID,
                        MediaStore.Audio.Genres.Members.TITLE,
                        MediaStore.Audio.Genres.Members.ALBUM,
                        MediaStore.Audio.Genres.Members.ALBUM_ID,
                        MediaStore.Audio.Genres.Members.DATA,
                        MediaStore.Audio.Genres.Members.ARTIST,
                        MediaStore.Audio.Genres.Members.ARTIST_KEY,
                        MediaStore.Audio.Genres.Members.ALBUM_KEY,
                        MediaStore.Audio.Genres.Members.YEAR
                };

                // getContentUri with "external" and the genre ID addresses only the member rows of
                // that one genre.
                final Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", mID);

                // No selection, so every member row is returned, ordered by title without the
                // localized collation used for favorites.
                mMusicCursor = getActivity().getContentResolver().query(uri, projection, null, null,
                        MediaStore.Audio.Genres.Members.TITLE);
                Song song;

                if (mMusicCursor != null) {
                    // Capacity is presized to the row count, since every row becomes a song.
                    mList = new ArrayList<>(mMusicCursor.getCount());
                    mMusicCursor.moveToFirst();
                    while (!mMusicCursor.isAfterLast()) {
                        song = new Song();

                        song.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.AUDIO_ID)));

                        song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.TITLE)));

                        song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.ALBUM)));

                        song.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.ALBUM_ID)));

                        song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.DATA)));

                        song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.ARTIST)));

                        song.setArtistKey(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.ARTIST_KEY)));

                        song.setAlbumKey(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.ALBUM_KEY)));

                        song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.Members.YEAR)));

                        mList.add(song);
                        // Incremented right after each add, so it matches mList.size() even when
                        // an exception ends the loop early; for 12 rows it ends at 12.
                        mSongCount++;
                        mMusicCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // A failed query or missing column is only printed; the list keeps the songs added
                // so far.
                e.printStackTrace();
            } finally {
                if (mMusicCursor != null) {
                    // Closed in finally so the cursor is released whether or not the loop threw.
                    mMusicCursor.close();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void mVoid) {

            super.onPostExecute(mVoid);
            // Null and empty share one branch: a no-songs message, a theme-matched image and a
            // hidden shuffle button.
            if (mList == null || mList.isEmpty()) {
                emptyLayout.setEmptyMessage(getString(R.string.no_songs));

                emptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_songs_dark : R.drawable.empty_songs);

                emptyLayout.showEmpty();
                mShuffleFab.hide();
            } else {
                // The subtitle is set only when songs exist; with 12 songs, getGenreSubtitle
                // receives 12.
                getActionBar()
                        .setSubtitle(MusicUtils.getGenreSubtitle(getActivity(), mSongCount));
                mSongsListAdapter = new SongsListAdapter(getActivity(), mList, isDarkTheme());
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                mSongsListAdapter
                        .setPlaceholder(PrefUtils.getBoolean(getActivity(),
                                "usePlaceholder", true));
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem menuItem, Song song, final View view) {
                        switch (menuItem.getItemId()) {
                            case R.id.delete:
                                // DeleteDialog performs the deletion and reports the song back
                                // through the listener.
                                DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                                deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(final Song song) {
                                        // The row view passed in is animated out first, and the
                                        // adapter drops the song only in onDismiss, so the row is
                                        // not removed mid-animation.
                                        ViewUtils.performDismissAnimation(getActivity(), new DismissListener() {
                                            @Override
                                            public void onDismiss() {
                                                mSongsListAdapter.remove(song);
                                                mSongsListAdapter.notifyDataSetChanged();
                                            }
                                        }, view);
                                    }
                                });
                                deleteDialog.show(getFragmentManager(), "DeleteDialog");
                                break;
                            case R.id.add_to_playlist:
                                // The playlist dialog receives only the song ID.
                                PlaylistDialog.newInstance(song.getSongID())
                                        .show(getFragmentManager(),
                                                "Playlist");
                                break;
                            case R.id.add_to_queue:
                                QueueHandle.addSong(
                                        getActivity(),
                                        song);
                                Toast.makeText(getActivity(),
                                        R.string.added_to_queue,
                                        Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case R.id.add_next_queue:
                                QueueHandle.nextSong(
                                        getActivity(),
                                        song);
                                Toast.makeText(getActivity(),
                                        R.string.added_next,
                                        Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case R.id.send:
                                MusicUtils.sendFile(getActivity(),
                                        song.getSongPath());
                                break;
                            case R.id.set_ringtone:
                                MusicUtils.setRingtone(getActivity(), song.getSongID());
                                break;
                            case R.id.edit_details:
                                Intent song_editor = new Intent(getActivity(),
                                        EditSongDetails.class);
                                // The editor activity reads the file path from the "song_path"
                                // extra.
                                song_editor.putExtra("song_path",
                                        song.getSongPath());
                                startActivity(song_editor);
                                break;
                        }
                    }
                });
                mCardsList.setAdapter(mSongsListAdapter);
                // Scroll and click listeners are attached only when the list has songs.
                mCardsList.setScrollViewCallbacks(GenreListFragment.this);
                mCardsList.setOnItemClickListener(GenreListFragment.this);
                mShuffleFab.setColorNormal(getSecondaryColor());
                mShuffleFab.setColorPressed(getSecondaryColor());

                mShuffleFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shuffle plays from mList as it stands when the button is pressed.
                        MusicUtils.shuffleAndPlaySong(getActivity(), mList);
                    }
                });
            }
        }
    }
}
