/*
 * Shows the songs of one album under a collapsing toolbar that displays the album art.
 * onActivityCreated sets up the toolbar, then loadAlbumArt fetches the art with Picasso and tints
 * the toolbar scrim from its Palette. Next, loadSongsOfAlbum starts an AsyncTask that queries
 * MediaStore for the album's tracks. Back on the UI thread, the task either shows an empty state
 * or installs an adapter whose popup menu runs delete, playlist, queue, send, ringtone and edit
 * actions. A confirmed delete removes the row, deletes the track through MusicUtils and asks the
 * media scanner to rescan the file.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.AlbumSongsListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.widgets.empty.EmptyLayout;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AlbumListFragment2 extends ThemableFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Kept as a field because the Palette callback changes its scrim color after the art loads.
     */
    private CollapsingToolbarLayout collapsingToolbar;
    private ListView mCardsList;
    private AlbumSongsListAdapter mSongsListAdapter;
    /**
     * Filled by the background task and read on the UI thread by onPostExecute and onItemClick; it
     * stays null until a query returns a cursor.
     */
    private ArrayList<Song> mList = null;
    private EmptyLayout emptyLayout;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadAlbumSongs mLoadAlbumSongs;

    /**
     * Packs the album fields into the argument Bundle, which the framework keeps across
     * re-creation; this class reads back album_id and album_name.
     */
    public static AlbumListFragment2 newInstance(Long albumID, String albumName,
                                                int songNumber, int songYear){
        AlbumListFragment2 fragment = new AlbumListFragment2();
        Bundle args = new Bundle();
        args.putLong("album_id",albumID);
        args.putString("album_name", albumName);
        args.putInt("songNumber",songNumber);
        args.putInt("year",songYear);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The inflated layout must contain toolbar, collapsing_toolbar, albumArt and
     * android.R.id.list, all of which are looked up after creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate layout
        return inflater.inflate(R.layout.fragment_album_list,
                container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup Toolbar
        String albumName = getArguments().getString("album_name");
        // Home-as-up makes a tap on the navigation icon arrive as android.R.id.home in
        // onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        setActionBar(toolbar);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbar = (CollapsingToolbarLayout)
                getView().findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(albumName);
        // The secondary color serves as the scrim until Palette replaces it with a color taken
        // from the art.
        collapsingToolbar.setContentScrimColor
                (getSecondaryColor());

        // Load AlbumArt
        loadAlbumArt();

        // Load Cards of Album
        loadSongsOfAlbum();

    }
    /**
     * Load AlbumArt
     */
    private void loadAlbumArt() {

        // Searched through the activity's view tree, which holds this fragment's inflated layout
        // by the time onActivityCreated runs.
        final ImageView imageView = (ImageView)
                getActivity().findViewById(R.id.albumArt);

        long albumID = getArguments().getLong("album_id", 0);
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);


        // The placeholder shows while loading and the same drawable stays on error, in which case
        // the scrim keeps the secondary color.
        Picasso.with(getActivity()).load(albumArtUri)
                .placeholder(R.drawable.notification_album_art)
                .error(R.drawable.notification_album_art)
                .into(imageView,new Callback() {
                    @Override
                    public void onSuccess() {

                        // The cast relies on Picasso having placed a BitmapDrawable in the view;
                        // the error path never reaches this callback.
                        Bitmap bitmap = ((BitmapDrawable) imageView.
                                getDrawable()).getBitmap();

                        Palette.Builder builder = new Palette.Builder(bitmap);
                        builder.generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {

                                // Uses the dark vibrant swatch and falls back to the secondary
                                // color when the art has none.
                                if (palette != null) {
                                        collapsingToolbar.setContentScrimColor
                                                (palette.getDarkVibrantColor(
                                                        getSecondaryColor()));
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
     * Load Songs of Album
     */
    private void loadSongsOfAlbum() {

        long albumID = getArguments().getLong("album_id", 0);
        // emptyLayout must exist before execute(), because onPreExecute runs synchronously inside
        // that call.
        mCardsList = (ListView)getView().findViewById(android.R.id.list);
        emptyLayout = new EmptyLayout(getActivity(),mCardsList);

        // Load Album Songs
        mLoadAlbumSongs = new LoadAlbumSongs();
        mLoadAlbumSongs.execute(albumID);
    }
    /**
     * Behaviour when click on song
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
        // This list has no header, so the position is the mList index.
        onSongPlayed.playSong(mList,position);
        // Redraws the visible rows after the play request.
        mSongsListAdapter.notifyDataSetChanged();
    }
    /**
     * Show Delete Dialog
     * @param song song
     */
    private void showDeleteDialog(final Song song){

        // Nothing is deleted until the positive button is pressed; the negative button has a null
        // listener and only dismisses the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.delete_message)
                // Add the buttons
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                // The path is captured first because the scan broadcast needs it
                                // after the track has been deleted.
                                final String path = song.getSongPath();
                                // deleteTracks takes a list of ids; this one holds just the chosen
                                // song's id.
                                ArrayList<Long> list = new ArrayList<>(1);
                                list.add(song.getSongID());
                                // The row leaves the adapter before deleteTracks is called.
                                mSongsListAdapter.remove(song);
                                mSongsListAdapter.notifyDataSetChanged();
                                MusicUtils.deleteTracks(getActivity(),list);
                                // Asks the media scanner to rescan the deleted file's path so the
                                // media store can catch up.
                                getActivity().sendBroadcast(new Intent
                                        (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                Uri.fromFile(new File(path))));

                            }
                        })
                .setNegativeButton(android.R.string.no, null);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }
    /**
     * LoadAlbumSongs
     */
    private class LoadAlbumSongs extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), before doInBackground starts.
            emptyLayout.showLoading();

        }
        @Override
        protected Void doInBackground(Long... params) {

            // The selection is built by concatenating the numeric album id, giving text such as
            // "album_id = 42".
            String where = android.provider.MediaStore.Audio.Media.ALBUM_ID + " = "+params[0];

            // TRACK is not in this projection, so no track number is set on the songs, yet the
            // sort order below can still name it.
            String[] cursor_cols = new String[] {
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media._ID};

            Cursor mMusicCursor = null;
            try {
                final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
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

                emptyLayout.setEmptyMessage(getString(R.string.no_songs));
                // The empty image follows the current theme.
                if (isDarkTheme()){
                    emptyLayout.setEmptyImage(R.drawable.empty_songs_dark);
                } else {
                    emptyLayout.setEmptyImage(R.drawable.empty_songs);
                }
                emptyLayout.showEmpty();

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
                                            (final int position, MenuItem item,
                                             final Song song, final View view) {
                                        // Each action works on the Song passed in; the position
                                        // argument is not used.
                                        switch (item.getItemId()) {
                                            case R.id.delete:
                                                // Deletion goes through the confirmation dialog in
                                                // showDeleteDialog rather than happening at once.
                                                showDeleteDialog(song);
                                                break;
                                            case R.id.add_to_playlist:
                                                PlaylistDialog.newInstance(song.
                                                        getSongID()).show(getFragmentManager(),
                                                        "Playlist");
                                                break;
                                            case R.id.add_to_queue:
                                                QueueHandle.addSong(getActivity(), song);
                                                Toast.makeText(getActivity(),
                                                        R.string.added_to_queue,
                                                        Toast.LENGTH_SHORT).show();
                                                break;
                                            case R.id.add_next_queue:
                                                QueueHandle.nextSong(getActivity(), song);
                                                Toast.makeText(getActivity(),
                                                        R.string.added_next,
                                                        Toast.LENGTH_SHORT).show();
                                                break;
                                            case R.id.send:
                                                MusicUtils.sendFile(getActivity(),
                                                        song.getSongPath());
                                                break;
                                            case R.id.set_ringtone:
                                                MusicUtils.setRingtone(getActivity(),
                                                        song.getSongID());
                                                break;
                                            case R.id.edit_details:
                                                Intent song_editor = new Intent(
                                                        getActivity(),
                                                        EditSongDetails.class);
                                                song_editor.putExtra("song_path",
                                                        song.getSongPath());
                                                startActivity(song_editor);
                                                break;
                                        }
                                    }
                                });

                // The adapter and click listener are set only when songs exist, so an empty album
                // has no item handling.
                mCardsList.setAdapter(mSongsListAdapter);
                mCardsList.setOnItemClickListener(AlbumListFragment2.this);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // Up navigation finishes the whole hosting activity.
                getActivity().finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLoadAlbumSongs != null) {

            // cancel(true) may interrupt the worker, and onPostExecute then does not run, so a
            // query finishing later does not touch this fragment's views.
            mLoadAlbumSongs.cancel(true);
            mLoadAlbumSongs = null;

        }
    }
}
