/*
 * Shows the user's favorite tracks. A background task queries every music row in the device media
 * store and keeps only those whose ID the favorites store reports. On the main thread, the
 * resulting list goes either to an empty-state view or to a song adapter. setID must run after
 * onCreateView has inflated the layout and before the task starts, because onPostExecute writes
 * into the views it looks up. mList is written on the background thread and later read by the item
 * click handler, the shuffle button and the delete dialog. Scroll callbacks slide the toolbar and
 * shuffle button out of view or back in, depending on the scroll direction.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.database.FavoritesStore;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.index.ObservableCallbacks;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.FloatingActionButton;
import aj.jair.music.widgets.empty.EmptyLayout;
import aj.jair.music.widgets.view.ObservableListView;
import aj.jair.music.widgets.view.ScrollState;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.util.ArrayList;

public class FavoriteListFragment extends ThemableBaseFragment implements ObservableCallbacks, AdapterView.OnItemClickListener {

    /**
     * Created only when the loaded list is non-empty and stays null otherwise; onItemClick and the
     * delete dialog call it.
     */
    private SongsListAdapter mSongsListAdapter;
    private ObservableListView mCardsList;
    /**
     * Filled by LoadFavorite on the background thread; it stays null if the query returns no
     * cursor, and it is shared with the adapter, playback and shuffle.
     */
    private ArrayList<Song> mList = null;
    private EmptyLayout emptyLayout;
    private FloatingActionButton mShuffle;
    /**
     * Set at the start of the background task; until then isFavorite reports false for every ID.
     */
    private FavoritesStore mFavoriteStore;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadFavorite mLoadFavorite;

    /**
     * Empty public constructor so the framework can recreate the fragment; callers use
     * newInstance.
     */
    public FavoriteListFragment() {

    }

    public static FavoriteListFragment newInstance() {
        return new FavoriteListFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up before the task starts, since onPostExecute writes to emptyLayout,
        // mCardsList and mShuffle.
        setID();
        initFavoriteMode();
        getActionBar().setTitle(R.string.favorite);
    }

    private void initFavoriteMode() {
        mLoadFavorite = new LoadFavorite();
        // The activity is passed as the task parameter, but doInBackground calls getActivity()
        // itself instead of reading params.
        mLoadFavorite.execute(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not call onPostExecute, so getString() and the views are not
        // used after the fragment is gone.
        if (mLoadFavorite != null) {
            mLoadFavorite.cancel(true);
            mLoadFavorite = null;
        }
    }

    private void setID() {

        mCardsList = (ObservableListView) getView().findViewById(android.R.id.list);
        mShuffle = (FloatingActionButton) getView().findViewById(R.id.fab);
        // EmptyLayout is bound to the list so it can later show a message and image in place of it
        // when nothing loads.
        emptyLayout = new EmptyLayout(getActivity(), mCardsList);

        ViewUtils.autoScrollActionBar(getActivity(), mCardsList);
    }

    /**
     * Returns true only when the store is set and returns a non-null ID for song_id; a missing
     * store and an absent entry both give false. Called once per media row from the background
     * task.
     */
    public boolean isFavorite(long song_id) {
        boolean isFavorite = false;
        if (mFavoriteStore != null) {
            Long mSong = mFavoriteStore.getSongId(song_id);
            if (mSong != null) {
                isFavorite = true;
            }
        }
        return isFavorite;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_inner_favorite, container,
                false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP slides the toolbar up by its full height over 200 ms and hides shuffle; for a 56 px
     * toolbar the translationY becomes -56. DOWN returns it to 0 and shows shuffle. Any other
     * state leaves both unchanged.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Toolbar toolbar = getToolbar();

        int toolbarHeight = toolbar.getHeight();


        switch (scrollState) {
            case UP:
                // Cancelling first keeps a half-finished slide in the opposite direction from
                // continuing against the new one.
                toolbar.animate().cancel();
                toolbar.animate().translationY(-toolbarHeight).setDuration(200).start();
                mShuffle.hide();
                break;
            case DOWN:
                toolbar.animate().cancel();
                toolbar.animate().translationY(0).setDuration(200).start();
                mShuffle.show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The host activity must implement OnSongPlayed or this cast throws; the whole list plus
        // the tapped position is handed over.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.playSong(mList, position);
        // Redraws the rows after playback starts.
        mSongsListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the media-store scan off the main thread; doInBackground builds mList and onPostExecute
     * chooses between the empty view and the adapter.
     */
    private class LoadFavorite extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            mFavoriteStore = FavoritesStore.getInstance(getActivity());
            Cursor mMusicCursor = null;
            // Keeps only rows the media store flags as music.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

            // Every column read below must be listed here, since getColumnIndexOrThrow throws for
            // a missing one and the loop would end in the catch.
            final String[] projection = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM_KEY,
                    MediaStore.Audio.Media.ARTIST_KEY

            };

            try {
                final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // COLLATE LOCALIZED sorts titles by the device locale, so mList and the list view
                // come out in alphabetical order.
                mMusicCursor = getActivity().getContentResolver().query(uri, projection, selection, null,
                        MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");


                Song song;
                if (mMusicCursor != null) {

                    // A null cursor skips this and leaves mList null, which onPostExecute treats
                    // the same as an empty list.
                    mList = new ArrayList<>();

                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // body never runs and mList stays empty.
                    mMusicCursor.moveToFirst();
                    // Walk all music tracks and keep only the ones stored as favorites
                    while (!mMusicCursor.isAfterLast()) {

                        long song_id = mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Media._ID));

                        // One favorites lookup per media row, so the cost grows with the whole
                        // library, not with the number of favorites.
                        boolean isFav = isFavorite(song_id);

                        if (isFav) {
                            song = new Song();

                            song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.TITLE)));

                            song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM)));

                            song.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM_ID)));

                            song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ARTIST)));

                            song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.DATA)));

                            song.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media._ID)));

                            song.setArtistKey(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ARTIST_KEY)));

                            song.setAlbumKey(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.ALBUM_KEY)));

                            song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(
                                    MediaStore.Audio.Media.YEAR)));


                            mList.add(song);

                        }

                        mMusicCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a failed query or missing column, is only printed; mList
                // keeps the rows added before it.
                e.printStackTrace();
            } finally {
                if (mMusicCursor != null) {
                    // Closed in finally so the cursor is released on both the normal and the
                    // exception path.
                    mMusicCursor.close();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void mVoid) {

            super.onPostExecute(mVoid);
            // Null and empty share one branch: message, theme-matched image and a hidden shuffle
            // button.
            if (mList == null || mList.isEmpty()) {
                emptyLayout.setEmptyMessage(getString(R.string.empty_favorite));

                if (isDarkTheme()) {
                    emptyLayout.setEmptyImage(R.drawable.empty_favorite_dark);
                } else {
                    emptyLayout.setEmptyImage(R.drawable.empty_favorite);
                }

                emptyLayout.showEmpty();
                mShuffle.hide();
            } else {
                mSongsListAdapter = new SongsListAdapter(getActivity(), mList, isDarkTheme());
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                // The placeholder setting defaults to true when it has never been stored.
                mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(),
                        "usePlaceholder", true));
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem menuItem, Song song, View view) {
                        switch (menuItem.getItemId()) {
                            case R.id.delete:
                                // Deletion waits for confirmation in showDeleteDialog.
                                showDeleteDialog(song);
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
                                // The editor activity gets the file path under the "song_path"
                                // key.
                                song_editor.putExtra("song_path",
                                        song.getSongPath());
                                startActivity(song_editor);
                                break;
                        }
                    }
                });
                mCardsList.setAdapter(mSongsListAdapter);
                // Scroll and click listeners are attached only in this branch, so an empty list
                // never reacts to scrolling or taps.
                mCardsList.setScrollViewCallbacks(FavoriteListFragment.this);
                mCardsList.setOnItemClickListener(FavoriteListFragment.this);
                mShuffle.setColorNormal(getSecondaryColor());
                mShuffle.setColorPressed(getSecondaryColor());

                mShuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MusicUtils.shuffleAndPlaySong(getActivity(), mList);
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation before deleting; the negative button has a null listener and just
     * closes the dialog.
     */
    private void showDeleteDialog(Song song) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.delete_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String path = song.getSongPath();
                                ArrayList<Long> list = new ArrayList<>(1);
                                list.add(song.getSongID());

                                // The row leaves the adapter before the track is deleted, so the
                                // list updates at once.
                                mSongsListAdapter.remove(song);
                                mSongsListAdapter.notifyDataSetChanged();
                                // deleteTracks takes a list of IDs; here it holds the single song.
                                MusicUtils.deleteTracks(getActivity(), list);
                                // A scan-file broadcast for the deleted path lets the media
                                // scanner refresh its record for that file.
                                getActivity().sendBroadcast(
                                        new Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                Uri.fromFile(new File(path))));
                            }
                        })
                .setNegativeButton(android.R.string.no, null);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

    }

    @Override
    public int getTitle() {
        // Same string resource as the action bar title set in onActivityCreated.
        return R.string.favorite;
    }
}
