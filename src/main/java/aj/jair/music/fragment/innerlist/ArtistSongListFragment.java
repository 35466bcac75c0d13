/*
 * Lists every song by one artist in track order, with a floating shuffle button. onActivityCreated
 * binds the views and starts LoadArtistSongs, which queries MediaStore audio rows filtered by the
 * artist id and fills mList. On the UI thread onPostExecute then shows the empty state or attaches
 * the adapter, its popup menu, click and scroll callbacks and the shuffle action. mList is shared
 * by the task, the click handler and the shuffle button. Tapping a row hands the whole list and
 * the position to the hosting activity to play.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.ArtistSongsListAdapter;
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
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.FloatingActionButton;
import aj.jair.music.widgets.empty.EmptyLayout;
import aj.jair.music.widgets.view.ObservableListView;
import aj.jair.music.widgets.view.ScrollState;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

public class ArtistSongListFragment extends ThemableFragment implements
        AdapterView.OnItemClickListener, ObservableCallbacks {

    /**
     * Filled by the background task and read by onItemClick and the shuffle button. It stays null
     * if the query yields no cursor or throws before it is created.
     */
    private ArrayList<Song> mList;

    private ObservableListView mListView;

    private FloatingActionButton mShuffle;

    private LoadArtistSongs mLoadArtistSongs;

    private EmptyLayout emptyLayout;

    /**
     * Created only when songs were found. The delete callback and onItemClick use it, and both can
     * only fire after it is set.
     */
    private ArtistSongsListAdapter mSongsListAdapter;

    /**
     * artistID is unboxed by putLong, so passing null throws. Both keys match the ones
     * ArtistListFragment forwards.
     */
    public static ArtistSongListFragment newInstance(Long artistID, String artist_name) {
        ArtistSongListFragment fragment = new ArtistSongListFragment();
        Bundle args = new Bundle();
        args.putLong("artist_id", artistID);
        args.putString("artist_name", artist_name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist_songs, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setID();
        // getLong returns 0 when "artist_id" is missing, which filters for artist id 0.
        loadArtistSongs(getArguments().getLong("artist_id"));
    }

    private void setID() {
        // The layout must hold an ObservableListView with the platform list id, otherwise the cast
        // fails.
        mListView = (ObservableListView) getView().findViewById(android.R.id.list);
        mShuffle = (FloatingActionButton) getView().findViewById(R.id.fab);
        // This must be created before the task starts, because onPreExecute calls
        // emptyLayout.showLoading() at once.
        emptyLayout = new EmptyLayout(getActivity(), mListView);
    }

    private void loadArtistSongs(long artistID) {
        mLoadArtistSongs = new LoadArtistSongs();
        mLoadArtistSongs.execute(artistID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadArtistSongs != null) {
            // A cancelled AsyncTask skips onPostExecute, so no adapter or listener is attached to
            // views of a destroyed fragment.
            mLoadArtistSongs.cancel(true);
            mLoadArtistSongs = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The hosting activity must implement OnSongPlayed, otherwise this cast throws
        // ClassCastException. The full list is passed so playback can continue past the tapped
        // position.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.playSong(mList, position);
        // Redraws the rows after playback starts, so any per-row state the adapter shows is
        // refreshed.
        mSongsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the shuffle button and DOWN shows it again. Any other state leaves it as it is.
        switch (scrollState) {
            case UP:
                mShuffle.hide();
                break;
            case DOWN:
                mShuffle.show();
                break;
        }
    }

    /**
     * Left empty; ObservableCallbacks requires the method, and only the up/cancel event drives the
     * button.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    private class LoadArtistSongs extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyLayout.showLoading();
        }

        @Override
        protected Void doInBackground(Long... params) {

            // The numeric id is concatenated into the WHERE clause. For example, artist 42 gives
            // "artist_id = 42".
            String selection = MediaStore.Audio.Media.ARTIST_ID + " = " + params[0];
            // The column order fixes the indexes read below: 0 title, 1 artist, 2 data (file
            // path), 3 album, 4 year, 5 _id, 6 album_id, 7 album_key, 8 artist_key.
            String[] projection = new String[]{
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY,
                    MediaStore.Audio.Media.ARTIST_KEY
            };
            // Rows are ordered by the track column ascending, so the list follows track order
            // within the artist's songs.
            String sortOrder = MediaStore.Audio.Media.TRACK + " COLLATE LOCALIZED ASC";
            Cursor mMusicCursor = null;
            try {
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                mMusicCursor = getActivity().getContentResolver().query(uri,
                        projection, selection, null, sortOrder);
                if (mMusicCursor != null) {
                    mList = new ArrayList<>(mMusicCursor.getCount());
                    // If the cursor is empty, isAfterLast is already true, so no songs are added
                    // and onPostExecute shows the empty state.
                    mMusicCursor.moveToFirst();
                    while (!mMusicCursor.isAfterLast()) {
                        Song song = new Song();
                        song.setSongTitle(mMusicCursor.getString(0));
                        song.setSongAlbum(mMusicCursor.getString(3));
                        song.setAlbumID(mMusicCursor.getLong(6));
                        song.setSongArtist(mMusicCursor.getString(1));
                        song.setSongPath(mMusicCursor.getString(2));
                        song.setSongID(mMusicCursor.getLong(5));
                        song.setArtistKey(mMusicCursor.getString(8));
                        song.setAlbumKey(mMusicCursor.getString(7));
                        song.setSongYear(mMusicCursor.getInt(4));
                        mList.add(song);
                        mMusicCursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // Failures are only logged, and any songs read before the error remain in mList.
                ex.printStackTrace();
            } finally {
                if (mMusicCursor != null) {
                    mMusicCursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mList == null || mList.isEmpty()) {
                emptyLayout.setEmptyMessage(getString(R.string.no_songs));
                emptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_songs_dark : R.drawable.empty_songs);
                emptyLayout.showEmpty();
                // The shuffle button is hidden because there is nothing to shuffle.
                mShuffle.hide();
            } else {
                mSongsListAdapter = new ArtistSongsListAdapter(getActivity(), mList, isDarkTheme());
                // The highlight uses the theme's secondary color, the same color later given to
                // the shuffle button.
                mSongsListAdapter.setHighlightColor(getSecondaryColor());
                mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, final Song song, final View view) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                final DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                                deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(Song song) {
                                        // The row is removed from the adapter only in onDismiss,
                                        // after the dismiss animation has run on that row's view.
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
                                // Only this one song's id is offered to the playlist dialog.
                                PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(), "Playlist");
                                break;
                            case R.id.add_to_queue:
                                // The queue is changed through QueueHandle, and a short toast
                                // confirms it.
                                QueueHandle.addSong(getActivity(), song);
                                Toast.makeText(getActivity(), R.string.added_to_queue, Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.add_next_queue:
                                QueueHandle.nextSong(getActivity(), song);
                                Toast.makeText(getActivity(), R.string.added_next,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.send:
                                MusicUtils.sendFile(getActivity(), song.getSongPath());
                                break;
                            case R.id.set_ringtone:
                                MusicUtils.setRingtone(getActivity(), song.getSongID());
                                break;
                            case R.id.edit_details:
                                Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                                // The editor gets the song's file path (the DATA column), not its
                                // MediaStore id.
                                song_editor.putExtra("song_path", song.getSongPath());
                                startActivity(song_editor);
                                break;
                        }
                    }
                });
                mListView.setAdapter(mSongsListAdapter);
                mListView.setOnItemClickListener(ArtistSongListFragment.this);
                // This registration lets onUpOrCancelMotionEvent show and hide the shuffle button
                // as the list scrolls.
                mListView.setScrollViewCallbacks(ArtistSongListFragment.this);
                mShuffle.setColorNormal(getSecondaryColor());
                mShuffle.setColorPressed(getSecondaryColor());
                mShuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current mList, so a shuffle reflects the songs the task
                        // loaded.
                        MusicUtils.shuffleAndPlaySong(getActivity(), mList);
                    }
                });
            }
        }
    }
}
