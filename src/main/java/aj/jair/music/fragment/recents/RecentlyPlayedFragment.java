/*
 * Shows recently played albums as a two-column card grid, where each card is a Song whose album
 * fields describe the album. onActivityCreated binds the grid's empty and progress views and
 * starts a loader, and onLoadFinished builds the adapter with popup actions for adding to a
 * playlist, queueing, and removing from the recent history with undo. mSongs, filled by the
 * loader, is the list that the tap handler indexes by position. Tapping a card opens the album's
 * song list with a shared-element transition on its artwork.
 */
package aj.jair.music.fragment.recents;

import aj.jair.music.R;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.AlbumGridAdapter;
import aj.jair.music.database.RecentStore;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.recent.RecentlyPlayedLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class RecentlyPlayedFragment extends ThemableFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>> {
    /**
     * Also used as the fragment tag for the playlist dialog.
     */
    private static final String TAG = "RecentFragment";

    private CompleteRecyclerView mGrid;
    private ArrayList<Song> mSongs = null;
    private AlbumGridAdapter mAlbumGridAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setID();

        // Id 8 is scoped to this fragment's loader manager, so a live loader with this id is
        // reused across configuration changes.
        getLoaderManager().initLoader(8, null, this);
    }

    private void setID() {
        mGrid = (CompleteRecyclerView) getView().findViewById(R.id.songs_card_grid);
        mGrid.setEmptyView(getView().findViewById(android.R.id.empty));
        mGrid.setEmptyMessage(R.string.empty_recent);
        mGrid.setEmptyIcon(R.drawable.ic_empty_album);
        mGrid.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every extra comes from the same Song at the tapped position, since each card stands for
        // one album.
        Intent songPlayer = new Intent(getActivity(), ListSongs.class);
        songPlayer.putExtra("album_id", mSongs.get(position).getAlbumID());
        songPlayer.putExtra("album_name", mSongs.get(position).getSongAlbum());
        songPlayer.putExtra("artist_name", mSongs.get(position).getSongArtist());
        songPlayer.putExtra("songNumber", mSongs.get(position).getSongNumber());
        songPlayer.putExtra("year", mSongs.get(position).getSongYear());
        // The same transition name is set on the icon and passed to makeSceneTransitionAnimation,
        // so the opened screen can match the artwork; on platforms without scene transitions the
        // compat call starts the activity without the animation.
        ViewCompat.setTransitionName(view.findViewById(android.R.id.icon), getString(R.string.transitionAlbumArt));
        ActivityOptionsCompat opts = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                view.findViewById(android.R.id.icon), getString(R.string.transitionAlbumArt));
        ActivityCompat.startActivity(getActivity(), songPlayer, opts.toBundle());
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        return new RecentlyPlayedLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        // Each delivered result replaces the list, and the adapter and its listeners are rebuilt
        // around it.
        mSongs = data;
        mAlbumGridAdapter = new AlbumGridAdapter(getActivity(), mSongs);
        mAlbumGridAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
        mAlbumGridAdapter.setPopupMenuListener(R.menu.recent_card_popup, new OnClickPopupMenuListener() {
            @Override
            public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        // The dialog gets the ids that MusicUtils returns for the card's album id,
                        // not the single id of this Song.
                        PlaylistDialog.newInstance(MusicUtils.getAudioIdsFromAlbum(getActivity(), song.getAlbumID()))
                                .show(getFragmentManager(), TAG);
                        break;
                    case R.id.add_to_queue:
                        // Both queue items pass the same arguments and differ only in the last
                        // flag: false here and true for add_next_queue.
                        MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                1, song.getAlbumID(), false);
                        break;
                    case R.id.add_next_queue:
                        MusicUtils.addToQueue((ThemableActivity) getActivity(), getActivity().findViewById(android.R.id.home),
                                1, song.getAlbumID(), true);
                        break;
                    case R.id.remove_recent:
                        // Final so that the undo click listener below can reach the same store
                        // instance.
                        final RecentStore rs = RecentStore.getInstance(getActivity());
                        // The entry is removed from the store and from the adapter together, so
                        // the card disappears at once and the stored history no longer lists the
                        // album.
                        rs.removeItem(song.getAlbumID());
                        mAlbumGridAdapter.remove(song);
                        mAlbumGridAdapter.notifyDataSetChanged();
                        // The Snackbar is anchored to the activity view with id android.R.id.home,
                        // the same view the queue actions pass in.
                        Snackbar.make(getActivity().findViewById(android.R.id.home),
                                String.format(getString(R.string.removeSongFromPlaylist_toast), song.getSongAlbum()),
                                Snackbar.LENGTH_LONG)
                                .setActionTextColor(getSecondaryColor())
                                .setAction(R.string.undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Undo writes the album back from the fields kept in the
                                        // captured Song and puts the card back at its old index;
                                        // for example, a card removed from position 2 returns to
                                        // position 2, provided the list has not changed in
                                        // between.
                                        rs.addAlbum(song.getAlbumID(),
                                                song.getSongAlbum(),
                                                song.getSongArtist(),
                                                song.getSongYear(),
                                                song.getSongNumber());
                                        mAlbumGridAdapter.add(song, position);
                                        mAlbumGridAdapter.notifyDataSetChanged();
                                    }
                                })
                                .show();
                        break;
                }
            }
        });
        mGrid.setAdapter(mAlbumGridAdapter);
        mAlbumGridAdapter.setOnItemClickListener(this);
        // Always two columns, whatever the orientation, unlike the recently added list.
        mGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }
}
