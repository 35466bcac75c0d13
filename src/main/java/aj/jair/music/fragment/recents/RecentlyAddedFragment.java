/*
 * Lists recently added songs and lets the user play them, select several, or act on one through
 * its popup menu. onActivityCreated binds the list's empty and progress views and then starts a
 * loader whose result arrives in onLoadFinished, which builds the adapter, its popup actions and
 * the layout manager. mSongs and mSongsListAdapter are shared with the click handlers. A tap plays
 * from the tapped position, or toggles selection while the contextual bar mSongCab is active. A
 * long press starts that bar if needed, and onDestroy finishes it so it does not outlive the
 * fragment.
 */
package aj.jair.music.fragment.recents;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.recent.RecentlyAddedLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.widgets.CompleteRecyclerView;
import aj.jair.music.widgets.cab.SongCab;

import android.content.Intent;
import android.os.Bundle;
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

public class RecentlyAddedFragment extends ThemableFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<ArrayList<Song>> {
    /**
     * Also passed as the fragment tag when the playlist dialog is shown.
     */
    private static final String LOG_TAG = "RecentFragment";

    private CompleteRecyclerView mSongList;
    /**
     * Stays null until the first non-null load result; the click handlers index into it by the
     * adapter position.
     */
    private ArrayList<Song> mSongs = null;
    /**
     * Created on the first long press and replaced by a new one when a long press comes after the
     * previous bar has ended.
     */
    private SongCab mSongCab;
    private SongsListAdapter mSongsListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views must be bound before the loader starts, because initLoader can deliver an
        // existing result to onLoadFinished right away, and that method uses mSongList.
        setID();

        // Id 6 only has to be unique within this fragment's loader manager; initLoader reuses a
        // live loader with this id, for example after a configuration change, instead of creating
        // a new one.
        getLoaderManager().initLoader(6, null, this);
    }

    private void setID() {
        mSongList = (CompleteRecyclerView)getView().findViewById(R.id.songs_list);
        mSongList.setEmptyView(getView().findViewById(android.R.id.empty));
        mSongList.setEmptyMessage(R.string.empty_recent_added);
        mSongList.setEmptyIcon(R.drawable.ic_empty_songs);
        mSongList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        return new RecentlyAddedLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        // A null result only shows the empty view; mSongs and the adapter keep whatever an earlier
        // load left there.
        if (data == null) {
            mSongList.startEmptyView();
        } else {
            mSongs = data;
            // A fresh adapter is built for every delivered result instead of updating the old one,
            // which is why its listeners are all set again below.
            mSongsListAdapter = new SongsListAdapter(getActivity(), mSongs);
            // Placeholder artwork is on unless the usePlaceholder preference has been stored as
            // false.
            mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
            mSongsListAdapter.setHighlightColor(getSecondaryColor());
            // Each action works on the song of the row whose menu was opened; the position
            // argument is not used here.
            mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
                @Override
                public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                            deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                @Override
                                public void onDeleted(Song song) {
                                    // The row is removed only when the dialog reports the song as
                                    // deleted, so cancelling the dialog leaves the list as it was.
                                    mSongsListAdapter.remove(song);
                                }
                            });
                            deleteDialog.show(getFragmentManager(), "DeleteDialog");
                            break;
                        case R.id.add_to_playlist:
                            PlaylistDialog.newInstance(song.getSongID())
                                    .show(getFragmentManager(), LOG_TAG);
                            break;
                        case R.id.add_to_queue:
                            QueueManager.getInstance().addToQueue(getActivity(), song);
                            break;
                        case R.id.add_next_queue:
                            // Same call as add_to_queue with an extra true flag, used by the
                            // add_next_queue item.
                            QueueManager.getInstance().addToQueue(getActivity(), song, true);
                            break;
                        case R.id.edit_details:
                            Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                            // putExtra with this object compiles only because Song is Parcelable
                            // or Serializable; the editor receives it under the key "songs".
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
            mSongList.setAdapter(mSongsListAdapter);
            // The isLand resource is chosen by the device configuration; when it is true the songs
            // show in two columns, and otherwise in a single-column list.
            mSongList.setLayoutManager(getResources().getBoolean(R.bool.isLand)
                    ? new GridLayoutManager(getActivity(), 2)
                    : new LinearLayoutManager(getActivity()));
            mSongsListAdapter.setOnItemClickListener(this);
            mSongsListAdapter.setOnItemLongClickListener(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the bar is active, a tap only toggles selection at that position and starts no
        // playback.
        if (mSongCab != null && mSongCab.isActive()) {
            mSongCab.toggleSelected(position);
        } else {
            // The host activity must implement OnSongPlayed; otherwise this cast throws
            // ClassCastException.
            OnSongPlayed songPlayed = (OnSongPlayed) getActivity();
            songPlayed.initPlayback(mSongs, position);
            // Redraws every row once playback has been started from this list.
            mSongsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A new bar is built only when none exists or the last one has ended. For example, a long
        // press on row 3 starts a bar and selects 3, and a later long press on row 5 only adds 5.
        if (mSongCab == null || !mSongCab.isActive()) {
            mSongCab = new SongCab((ThemableActivity) getActivity(), mSongs, mSongsListAdapter);
            mSongCab.setEventListener(new SongCabEventListener() {
                @Override
                public void onCabStart() {
                    // Start and stop are forwarded to the host activity, which must implement
                    // SongCabEventListener or the cast throws.
                    SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStart();
                }

                @Override
                public void onCabStop() {
                    SongCabEventListener cabEventListener = (SongCabEventListener) getActivity();
                    cabEventListener.onCabStop();
                }
            });
            mSongCab.setBulkDeleteListener(new BulkDeleteListener() {
                @Override
                public void onBulkDelete(ArrayList<Song> songs) {
                    // Each deleted song is removed from the adapter before the bar is finished, so
                    // no selection is left pointing at removed rows.
                    for (Song song : songs) {
                        mSongsListAdapter.remove(song);
                    }
                    mSongCab.finish();
                }
            });
            mSongCab.start();
        }

        mSongCab.toggleSelected(position);
        // Reports the long press as handled.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Finishes a bar that is still open, so its selection does not remain once the fragment is
        // gone.
        if (mSongCab != null) {
            mSongCab.finish();
        }
    }
}
