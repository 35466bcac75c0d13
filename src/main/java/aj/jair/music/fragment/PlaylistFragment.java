/*
 * Lists the user's playlists and lets the user open, create, delete, rename or queue each one, or
 * add its songs to a playlist. onActivityCreated sets up the list, takes over the activity's
 * floating button for creating playlists, and starts a PlaylistLoader. onLoadFinished keeps the
 * result in mPlaylist and wraps it in mPlaylistListAdapter. Popup actions and row clicks find
 * playlists in mPlaylist by position, and dialogs report changes back through listeners that edit
 * the adapter directly. onDestroyView leaves the floating button hidden and without a listener.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.InnerList;
import aj.jair.music.activity.Search;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.PlaylistListAdapter;
import aj.jair.music.dialog.CreatePlaylistDialog;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.dialog.RenamePlaylistDialog;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.loaders.PlaylistLoader;
import aj.jair.music.model.Playlist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnContentUpdate;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class PlaylistFragment extends ThemableBaseFragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Playlist>> {
    private CompleteRecyclerView mList;
    /**
     * Null until a load returns at least one playlist; the adapter, the click handler and the
     * popup callbacks all read it.
     */
    private ArrayList<Playlist> mPlaylist = null;
    private FloatingActionButton mCreatePlaylistFab;
    /**
     * Rebuilt on every non-empty load; the create and delete callbacks add to it and remove from
     * it.
     */
    private PlaylistListAdapter mPlaylistListAdapter;

    private static final String LOG_TAG = "PlaylistFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs_fab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setUI();
        // Id 5 identifies this fragment's loader; setUI runs first so mList is ready when results
        // arrive.
        getLoaderManager().initLoader(5, null, this);
    }

    private void setUI() {
        mList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        // The FAB is found on the activity rather than in this view, so it is shared with other
        // screens and is released in onDestroyView.
        mCreatePlaylistFab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        mCreatePlaylistFab.show();
        mCreatePlaylistFab.setImageResource(R.drawable.ic_playlist_add);
        mCreatePlaylistFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance();
                createPlaylistDialog.setUpdateListener(new OnContentUpdate() {
                    @Override
                    public void onUpdate(Playlist playlist) {
                        // The new playlist is appended after the last loaded one, at index
                        // mPlaylist.size().
                        mPlaylistListAdapter.add(playlist, mPlaylist.size());
                    }
                });
                createPlaylistDialog.show(getFragmentManager(), LOG_TAG);
            }
        });
        mList.setEmptyView(getView().findViewById(android.R.id.empty));
        mList.setEmptyMessage(R.string.no_songs);
        mList.setEmptyIcon(R.drawable.ic_empty_songs);
        mList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
        mList.setFloatingView(mCreatePlaylistFab);
    }

    @Override
    public Loader<ArrayList<Playlist>> onCreateLoader(int id, Bundle args) {
        return new PlaylistLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Playlist>> loader, ArrayList<Playlist> data) {
        // Both null and an empty list show the empty view, which uses the no-songs message and
        // icon set in setUI.
        if (data != null && data.size() >= 1) {
            mPlaylist = data;
            mPlaylistListAdapter = new PlaylistListAdapter(getActivity(), mPlaylist);
            mPlaylistListAdapter.setPopupMenuListener(R.menu.playlist_popup, new OnClickPopupMenuListener() {
                @Override
                public void onMenuItemClick(final int position, MenuItem item, Song obj, View view) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // The playlist is captured before the dialog opens, so the removal
                            // acts on that object and not on a position that may have shifted by
                            // the time the deletion is confirmed.
                            final Playlist playlist = mPlaylist.get(position);
                            DeleteDialog deleteDialog = DeleteDialog.newInstance(playlist);
                            deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                @Override
                                public void onDeleted(Song song) {
                                    mPlaylistListAdapter.remove(playlist);
                                    mPlaylistListAdapter.notifyDataSetChanged();
                                }
                            });
                            deleteDialog.show(getFragmentManager(), LOG_TAG);
                            break;
                        case R.id.add_to_playlist:
                            // All audio ids of the chosen playlist are fetched and passed to
                            // PlaylistDialog.
                            PlaylistDialog.newInstance(
                                    MusicUtils.getAudioIdsFromPlaylist(getActivity(), mPlaylist.get(position)
                                            .getPlaylistID()))
                                    .show(getFragmentManager(), LOG_TAG);
                            break;
                        // The two queue actions differ only in the last flag, false for
                        // add_to_queue and true for add_next_queue.
                        case R.id.add_to_queue:
                            MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                    getActivity().findViewById(android.R.id.home), 4,
                                    mPlaylist.get(position).getPlaylistID(), false);
                            break;
                        case R.id.add_next_queue:
                            MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                    getActivity().findViewById(android.R.id.home), 4,
                                    mPlaylist.get(position).getPlaylistID(), true);
                            break;
                        case R.id.rename_playlist:
                            // The rename dialog receives the playlist's id and current name; this
                            // fragment does not update the adapter afterwards.
                            RenamePlaylistDialog.newInstance(mPlaylist.get(position).getPlaylistID(),
                                    mPlaylist.get(position).getPlaylistName()).show(getFragmentManager(), LOG_TAG);
                            break;
                    }
                }
            });
            mList.setAdapter(mPlaylistListAdapter);
            mPlaylistListAdapter.setOnItemClickListener(this);
            mList.setLayoutManager(new LinearLayoutManager(getActivity()));

        } else {
            mList.startEmptyView();
        }
    }

    /**
     * Nothing is released here; the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Playlist>> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recent_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only search is handled here; every item still reaches the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        Intent songPlayer = new Intent(getActivity(), InnerList.class);

        // Position 0 opens InnerList in favorite mode with no ids, so the first loaded entry acts
        // as the favorites list. Any other position opens it in playlist mode with that playlist's
        // id and name.
        if (position == 0) {
            songPlayer.putExtra("mode", "favorite");
        } else {
            songPlayer.putExtra("mode", "playlist");
            songPlayer.putExtra("playlist_id", mPlaylist.get(position).getPlaylistID());
            songPlayer.putExtra("playlist_name", mPlaylist.get(position).getPlaylistName());
        }
        startActivity(songPlayer);
    }

    @Override
    public int getTitle() {
        return R.string.playlist_title;
    }


    @Override
    public void onDestroyView() {
        // The FAB is shared with the host activity, so it is hidden and its click listener dropped
        // before this view goes away. Otherwise it would keep the create-playlist action, and this
        // fragment, on other screens.
        mCreatePlaylistFab.setVisibility(View.GONE);
        mCreatePlaylistFab.setOnClickListener(null);
        super.onDestroyView();
    }
}
