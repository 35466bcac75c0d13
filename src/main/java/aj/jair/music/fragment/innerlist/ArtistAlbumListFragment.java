/*
 * Shows a grid of the albums by one artist, with one grid cell per album. newInstance puts the
 * artist id and name into the arguments. onActivityCreated finds the grid, wraps it in an
 * EmptyLayout and starts LoadArtistSongs with the artist id. The task queries that artist's albums
 * off the UI thread and fills mList with one Song per album. It then shows either the empty state
 * or an AlbumGridAdapter, and tapping an album opens ListSongs. onDestroy cancels a task that is
 * still running.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.adapters.AlbumGridAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.widgets.empty.EmptyLayout;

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
import android.widget.GridView;

import java.util.ArrayList;

public class ArtistAlbumListFragment extends ThemableFragment implements
        AdapterView.OnItemClickListener {

    private GridView mGridView;

    /**
     * Written by the background task and read on the UI thread afterwards. It stays null if the
     * query returns no cursor or throws before it is created, and onPostExecute treats that like
     * an empty list.
     */
    private ArrayList<Song> mList;

    private LoadArtistSongs mLoadArtistSongs;

    private EmptyLayout emptyLayout;

    /**
     * artistID is unboxed by putLong, so passing null throws a NullPointerException. Only
     * "artist_id" is read back in this class.
     */
    public static ArtistAlbumListFragment newInstance(Long artistID, String artist_name) {
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("artist_id", artistID);
        args.putString("artist_name", artist_name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist_album, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must exist before execute(), because onPreExecute runs immediately on the UI
        // thread and calls emptyLayout.showLoading().
        setID();
        mLoadArtistSongs = new LoadArtistSongs();
        // getLong returns 0 if the argument was never set, and the query then runs for artist id
        // 0.
        mLoadArtistSongs.execute(getArguments().getLong("artist_id"));
    }

    private void setID() {
        mGridView = (GridView) getView().findViewById(R.id.songs_card_grid);
        emptyLayout = new EmptyLayout(getActivity(), mGridView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadArtistSongs != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the adapter
            // is never attached to a destroyed fragment's grid.
            mLoadArtistSongs.cancel(true);
            mLoadArtistSongs = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mList directly, which matches the grid because the adapter is built
        // from the same list. The extras are the album id, the album title, the per-artist song
        // count (stored as songNumber) and maxyear (stored as year).
        Intent songPlayer = new Intent(getActivity(), ListSongs.class);
        songPlayer.putExtra("album_id", mList.get(position).getAlbumID());
        songPlayer.putExtra("album_name", mList.get(position).getSongAlbum());
        songPlayer.putExtra("songNumber", mList.get(position).getSongNumber());
        songPlayer.putExtra("year", mList.get(position).getSongYear());
        startActivity(songPlayer);
    }

    private class LoadArtistSongs extends AsyncTask<Long, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyLayout.showLoading();
        }

        @Override
        protected Void doInBackground(Long... params) {

            // The column order fixes the indexes read below: 0 album, 1 artist, 2 maxyear, 3
            // numsongs_by_artist, 4 _id.
            String[] projection = new String[]{
                    "album", "artist", "maxyear",
                    "numsongs_by_artist", "_id",
            };
            String sortOrder = "album_key COLLATE LOCALIZED ASC";
            Cursor mAlbumCursor = null;
            try {
                // This URI covers only the albums that contain songs by the artist params[0] on
                // the external volume.
                Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", params[0]);
                mAlbumCursor = getActivity().getContentResolver().query(uri,
                        projection, null, null, sortOrder);
                if (mAlbumCursor != null) {
                    mList = new ArrayList<>(mAlbumCursor.getCount());
                    // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                    // loop is skipped and mList stays empty.
                    mAlbumCursor.moveToFirst();
                    while (!mAlbumCursor.isAfterLast()) {
                        Song song = new Song();
                        song.setSongAlbum(mAlbumCursor.getString(0));
                        song.setSongArtist(mAlbumCursor.getString(1));
                        song.setAlbumID(mAlbumCursor.getLong(4));
                        // songNumber here holds how many of the artist's songs are on the album,
                        // not a track number.
                        song.setSongNumber(mAlbumCursor.getInt(3));
                        song.setSongYear(mAlbumCursor.getInt(2));
                        mList.add(song);
                        mAlbumCursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // Errors are only logged, and mList keeps whatever rows were added before the
                // failure.
                ex.printStackTrace();
            } finally {
                if (mAlbumCursor != null) {
                    mAlbumCursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mList == null || mList.isEmpty()) {
                emptyLayout.setEmptyMessage(getString(R.string.no_albums));
                // The empty-state image follows the current theme: dark or light.
                emptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_album_dark : R.drawable.empty_album);
                emptyLayout.showEmpty();
            } else {
                AlbumGridAdapter albumGridAdapter = new AlbumGridAdapter(getActivity(), mList);
                // The placeholder setting defaults to true when the preference has never been
                // saved.
                albumGridAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
                // Every popup action works on the whole album, found through song.getAlbumID(),
                // not on a single track.
                albumGridAdapter.setPopupMenuListener(R.menu.album_artist_genre_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                        switch (item.getItemId()) {
                            case R.id.add_to_playlist:
                                PlaylistDialog.newInstance(MusicUtils.getAudioIdsFromAlbum(getActivity(),
                                        song.getAlbumID())).show(getFragmentManager(), "A");
                                break;
                            case R.id.add_to_queue:
                                MusicUtils.addToQueueFromAlbum(getActivity(), song.getAlbumID());
                                break;
                            case R.id.add_next_queue:
                                MusicUtils.addNextToQueueFromAlbum(getActivity(), song.getAlbumID());
                                break;
                        }
                    }
                });
                mGridView.setAdapter(albumGridAdapter);
                // Item clicks are wired only when there is data, so onItemClick never runs against
                // a null mList.
                mGridView.setOnItemClickListener(ArtistAlbumListFragment.this);
            }
        }
    }
}
