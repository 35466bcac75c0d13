/*
 * Shows the songs of one album in a list under a large album-art header. onActivityCreated first
 * builds the list with a spacer header. It then starts an AsyncTask that queries MediaStore for
 * the tracks of the album id from the arguments, while Picasso loads the album art and Palette
 * picks a tint for the status bar and collapse color. When the task finishes on the UI thread, it
 * fills the list through an adapter with a per-song popup menu and wires item taps, scroll
 * callbacks and the floating button. If nothing was found, it shows an empty state instead.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.AlbumSongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.DismissListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MaterialImageLoading;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.empty.EmptyLayout;
import aj.jair.music.widgets.view.ObservableListView;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumListFragment extends FlexibleImageFragment
        implements AdapterView.OnItemClickListener {

    private ObservableListView mCardsList;
    private AlbumSongsListAdapter mSongsListAdapter;
    /**
     * Written by the background task and read on the UI thread by onPostExecute, onItemClick and
     * the shuffle button; it stays null until a query returns a cursor.
     */
    private ArrayList<Song> mList = null;
    private EmptyLayout emptyLayout;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadAlbumSongs mLoadAlbumSongs;
    /**
     * Default color handed to Palette when the art has no matching swatch; set to black in
     * onActivityCreated.
     */
    private int color;

    /**
     * Packs the album fields into the argument Bundle, which the framework keeps across fragment
     * re-creation; this class reads back album_id and album_name.
     */
    public static AlbumListFragment newInstance(Long albumID, String albumName,
                                                int songNumber, int songYear){
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("album_id",albumID);
        args.putString("album_name", albumName);
        args.putInt("songNumber",songNumber);
        args.putInt("year",songYear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With black as the Palette default, art without a vibrant or muted swatch tints the bars
        // black. setupListView must run before loadAlbumSongs, because the task's onPreExecute
        // runs inside execute() and already uses emptyLayout.
        color = getResources().getColor(android.R.color.black);

        // Setup ListView
        setupListView();

        // Load Cards
        loadAlbumSongs();

    }
    /**
     * Setup ListView
     */
    private void setupListView() {

        // getView() is non-null here because onActivityCreated runs after the fragment's view has
        // been created.
        mCardsList = (ObservableListView)getView().findViewById(android.R.id.list);

        // A blank spacer as tall as the flexible image, so the first song starts below the art; as
        // list item 0 it shifts every song position up by one.
        View paddingView = new View(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height));

        paddingView.setLayoutParams(lp);
        // A clickable item view handles its own taps, so tapping the spacer does not reach
        // onItemClick, where position 0 would turn into index -1.
        paddingView.setClickable(true);

        // The header is added here, before onPostExecute sets any adapter on the list.
        mCardsList.addHeaderView(paddingView);
        // The loading and empty states are shown through this wrapper around the list; the task
        // needs it from onPreExecute onward.
        emptyLayout = new EmptyLayout(getActivity(),mCardsList);
    }
    /**
     * Load AlbumSongs
     */
    private void loadAlbumSongs() {

        // The same album id, defaulting to 0 when absent, drives both the song query and the art
        // URI below.
        long albumId = getArguments().getLong("album_id", 0);
        getTitleView().setText(getArguments().getString("album_name"));
        mLoadAlbumSongs = new LoadAlbumSongs();
        mLoadAlbumSongs.execute(albumId);

        // Read once and captured as final by the Palette callback, which can run much later.
        final boolean useVibrantColors = PrefUtils.getBoolean(
                getActivity(),"useVibrantColors",false);
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(
                sArtworkUri, getArguments().getLong("album_id", 0));

        // noFade shows the art at once, and MaterialImageLoading runs its own animation in
        // onSuccess. If loading fails, the error drawable is shown and no Palette tint is applied.
        Picasso.with(getActivity())
                .load(albumArtUri)
                .noFade()
                .error(R.drawable.notification_album_art)
                .into(getImageView(), new Callback() {
                    @Override
                    public void onSuccess() {
                        // The cast relies on Picasso having placed a BitmapDrawable in the view;
                        // the error path never reaches this callback.
                        Bitmap bitmap = ((BitmapDrawable) getImageView().getDrawable()).getBitmap();
                        MaterialImageLoading.animate(getImageView()).start();

                        // generate with a listener computes the palette off the UI thread and
                        // delivers the result back on it.
                        Palette.Builder builder = new Palette.Builder(bitmap);
                        builder.generate(new Palette.PaletteAsyncListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onGenerated(Palette palette) {
                                // The palette can arrive after the user has left the screen.
                                if (getActivity() == null)
                                    return;

                                // The two branches differ only in the swatch: vibrant when the
                                // preference is on, muted otherwise. setStatusBarColor exists only
                                // from Lollipop, hence the API check before it.
                                if (useVibrantColors) {
                                    int paletteColor = palette.getVibrantColor(color);
                                    if (Utilities.hasLollipopApi()) {
                                        getActivity().getWindow().setStatusBarColor(paletteColor);
                                    }
                                    setCollapseColor(paletteColor);
                                } else {
                                    int paletteColor = palette.getMutedColor(color);
                                    if (Utilities.hasLollipopApi()) {
                                        getActivity().getWindow().setStatusBarColor(paletteColor);
                                    }
                                    setCollapseColor(paletteColor);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });
    }
    /**
     * OnCardsClick behaviour
     * @param parent AdapterView
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The hosting activity must implement OnSongPlayed, or this cast throws
        // ClassCastException.
        OnSongPlayed onSongPlayed = (OnSongPlayed)getActivity();
        // Subtracts the spacer header: tapping the first song gives position 1, which plays mList
        // index 0.
        onSongPlayed.playSong(mList,position - 1);
        // Redraws the visible rows after the play request.
        mSongsListAdapter.notifyDataSetChanged();
    }


    /**
     * LoadAlbumSongs
     */
    private class LoadAlbumSongs extends AsyncTask<Long, Void, Void> {

        /**
         * Runs on the UI thread inside execute(), before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptyLayout.showLoading();

        }
        @Override
        protected Void doInBackground(Long... params) {

            // The selection is built by concatenating the numeric album id, giving text such as
            // "album_id = 42".
            String where = android.provider.MediaStore.Audio.Media.ALBUM_ID + " = "+params[0];

            // Only these columns are fetched; each getColumnIndexOrThrow below must name one of
            // them, or the exception ends the loop in the catch block.
            String[] cursor_cols = new String[] {
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TRACK};

            Cursor mMusicCursor = null;
            try {
                final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Rows come back ordered by the TRACK column with localized collation.
                mMusicCursor = getActivity().getContentResolver().query(uri,
                        cursor_cols,where, null,
                        MediaStore.Audio.Media.TRACK+" COLLATE LOCALIZED ASC");

                // A null cursor leaves mList null, which onPostExecute handles the same way as an
                // empty album.
                if (mMusicCursor != null) {


                    // A new list is assigned before filling, so a failure partway through leaves
                    // the songs read so far in mList.
                    mList= new ArrayList<>();
                    // On an empty result moveToFirst fails and isAfterLast is already true, so the
                    // loop is skipped and mList stays empty.
                    mMusicCursor.moveToFirst();

                    while (!mMusicCursor.isAfterLast()) {

                        Song song = new Song();
                        song.setSongTitle(mMusicCursor.getString(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                        song.setSongAlbum(mMusicCursor.getString(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                        song.setAlbumID(mMusicCursor.getLong(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                        song.setSongArtist(mMusicCursor.getString(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                        song.setSongPath(mMusicCursor.getString(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                        song.setSongID(mMusicCursor.getLong(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                        song.setSongYear(mMusicCursor.getInt(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
                        song.setSongNumber(mMusicCursor.getInt(
                                mMusicCursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)));
                        mList.add(song);
                        mMusicCursor.moveToNext();

                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a missing column, is only logged; the UI then shows
                // whatever mList holds.
                ex.printStackTrace();
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (mMusicCursor != null) {
                    mMusicCursor.close();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(final Void unused) {
            // Runs on the UI thread; AsyncTask skips this method for a task that was cancelled in
            // onDestroy.
            super.onPostExecute(unused);

            // mList stays null when the query failed or returned no cursor
            if (mList == null || mList.isEmpty()){

                // The empty image follows the theme. The floating button is hidden because there
                // is nothing to shuffle.
                emptyLayout.setEmptyMessage(getString(R.string.no_songs));
                emptyLayout.setEmptyImage(
                        isDarkTheme() ? R.drawable.empty_songs_dark :
                                R.drawable.empty_songs);
                emptyLayout.showEmpty();

                hideFloatingButton();

            } else {

                // The adapter is built over mList and uses the secondary color as its highlight.
                mSongsListAdapter = new AlbumSongsListAdapter(getActivity(),
                        mList, isDarkTheme());
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                mSongsListAdapter.
                        setPopupMenuListener(R.menu.song_popup,
                        new OnClickPopupMenuListener() {
                            @Override
                            public void onMenuItemClick
                                    (final int position, MenuItem item, final Song song, final View view) {
                                // Each action works on the Song passed in; the position argument
                                // is not used.
                                switch (item.getItemId()) {
                                    case R.id.delete:
                                        DeleteDialog deleteDialog =
                                                DeleteDialog.newInstance(song);
                                        deleteDialog.setOnDeleteListener
                                                (new OnDeleteListener() {

                                                    @Override
                                                    public void onDeleted(final Song song) {

                                                        // The row is dropped only in the dismiss callback,
                                                        // after the animation on its view finishes, and only
                                                        // once the dialog reports a completed delete.
                                                        ViewUtils.performDismissAnimation
                                                                (getActivity(),
                                                                        new DismissListener() {
                                                                            @Override
                                                                            public void onDismiss() {
                                                                                mSongsListAdapter.remove(song);
                                                                                mSongsListAdapter.notifyDataSetChanged();

                                                                            }
                                                                        }, view);
                                                    }

                                                });
                                        deleteDialog.show(getFragmentManager(),
                                                "DeleteDialog");
                                        break;
                                    case R.id.add_to_playlist:
                                        // Only the song id is handed to the playlist picker.
                                        PlaylistDialog.newInstance(song.
                                                getSongID()).show(getFragmentManager(), "Playlist");
                                        break;
                                    case R.id.add_to_queue:
                                        QueueHandle.addSong(getActivity(), song);
                                        Toast.makeText(getActivity(),
                                                R.string.added_to_queue, Toast.LENGTH_SHORT)
                                                .show();
                                        break;
                                    case R.id.add_next_queue:
                                        QueueHandle.nextSong(getActivity(), song);
                                        Toast.makeText(getActivity(),
                                                R.string.added_next, Toast.LENGTH_SHORT)
                                                .show();
                                        break;
                                    case R.id.send:
                                        MusicUtils.sendFile(getActivity(),song.getSongPath());
                                        break;

                                    case R.id.set_ringtone:
                                        MusicUtils.setRingtone(getActivity(),song.getSongID());
                                        break;
                                    case R.id.edit_details:
                                        Intent song_editor = new Intent(
                                                getActivity(),EditSongDetails.class);
                                        // The editor is given the song's file path rather than its
                                        // media id.
                                        song_editor.putExtra("song_path",song.getSongPath());
                                        startActivity(song_editor);
                                        break;
                                }
                            }
                        });

                // The list gets its adapter, scroll callbacks and item listener only when songs
                // exist, so an empty album has no item or scroll handling.
                mCardsList.setAdapter(mSongsListAdapter);
                mCardsList.setScrollViewCallbacks(AlbumListFragment.this);
                mCardsList.setOnItemClickListener(AlbumListFragment.this);
                getFab().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Shuffle plays mList, the list loaded by the task.
                        MusicUtils.shuffleAndPlaySong(getActivity(), mList);
                    }
                });

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the worker, and onPostExecute then does not run, so a query
        // finishing later does not touch this fragment's views.
        if (mLoadAlbumSongs != null){

            mLoadAlbumSongs.cancel(true);
            mLoadAlbumSongs = null;

        }
    }

}
