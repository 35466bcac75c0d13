/*
 * Shows the shared playback queue from QueueManager in a drag-sort list. Rows can be reordered by
 * dragging their icon handle, removed by a fling, or tapped to jump playback to that song and
 * close the screen. Each drop or removal is applied first to QueueManager and then to the adapter,
 * and adapter positions are used as queue indexes throughout. When the queue is null or empty, the
 * fragment removes itself instead of showing a list. Removing the playing song advances playback,
 * and a Snackbar offers to put the song back at its old index.
 */
package aj.jair.music.fragment.player;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.QueueListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.dslv.DragSortController;
import aj.jair.music.widgets.dslv.DragSortListView;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class QueueFragment extends ThemableFragment
        implements AdapterView.OnItemClickListener {

    /**
     * The singleton queue; every listener here treats list positions as indexes into it.
     */
    private QueueManager mQueueManager;
    private QueueListAdapter mQueueListAdapter;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DragSortListView mQueueListView = (DragSortListView) getView().findViewById(android.R.id.list);
        ViewUtils.autoScrollActionBar(getActivity(),mQueueListView);

        mQueueManager = QueueManager.getInstance(); // Queue songs list manager
        ArrayList<Song> mSongs = mQueueManager.getQueue();

        // A null or empty queue shows nothing: the else branch removes this fragment in a
        // transaction.
        if (mSongs != null && !mSongs.isEmpty()) {
            mQueueListAdapter = new QueueListAdapter(getActivity(),mSongs);
            mQueueListAdapter.setHighlightColor(getSecondaryColor());
            // Each popup action works on the song of the tapped row, without changing its place in
            // the queue except through the add-to-queue calls.
            mQueueListAdapter.setPopupMenuListener(R.menu.queue_song_popup, new OnClickPopupMenuListener() {
                @Override
                public void onMenuItemClick(int position, MenuItem menuItem, Song song, View view) {
                    switch (menuItem.getItemId()) {
                        case R.id.add_to_playlist:
                            PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(),"Queue");
                            break;
                        case R.id.add_to_queue:
                            mQueueManager.addToQueue(getActivity(),song);
                            break;
                        case R.id.add_next_queue:
                            mQueueManager.addToQueue(getActivity(),song,true);
                            break;
                        case R.id.edit_details:
                            Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                            song_editor.putExtra("songs",song);
                            startActivity(song_editor);
                            break;
                        case R.id.send:
                            MusicUtils.sendFile(getActivity(),song.getSongPath());
                            break;
                        case R.id.set_ringtone:
                            MusicUtils.setRingtone(getActivity(),song.getSongID());
                            break;
                    }
                }
            });
            mQueueListView.setAdapter(mQueueListAdapter);
            mQueueListView.setDropListener(onDrop);
            mQueueListView.setRemoveListener(onRemove);
            mQueueListView.setOnItemClickListener(this);

            // Set appropriate dragging & remove modes, scrolling
            DragSortController controller = new DragSortController(mQueueListView);
            controller.setDragHandleId(android.R.id.icon);
            controller.setRemoveEnabled(true);
            controller.setSortEnabled(true);
            controller.setRemoveMode(DragSortController.FLING_REMOVE);
            controller.setDragInitMode(DragSortController.ON_DRAG);

            // The controller serves as both the float view manager and the touch listener, because
            // it turns touches into drags and also supplies the dragged row's view.
            mQueueListView.setFloatViewManager(controller);
            mQueueListView.setOnTouchListener(controller);
            mQueueListView.setDragEnabled(true);
            // Scrolls the list so that the currently playing song is in view when the queue opens.
            mQueueListView.setSelection(mQueueManager.getCurrentPosition());

        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The clicked position is used directly as the queue index, which holds because the
        // adapter lists the queue in order.
        getMediaController().getTransportControls().skipToQueueItem(position); // Skip to clicked position
        getFragmentManager().popBackStack();
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener(){

        @Override
        public void drop(int from, int to) {
            // Dropping a row back where it started changes nothing, so neither list is touched.
            // For from 2 and to 5, the song at 2 is read first, QueueManager moves it, and the
            // adapter removes it and inserts it at 5.
            if (from != to) {
                Song item = mQueueListAdapter.getItem(from);
                mQueueManager.move(from, to);
                mQueueListAdapter.remove(item);
                mQueueListAdapter.insert(item, to);
                mQueueListAdapter.notifyDataSetChanged();
            }
        }

    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            final Song track = mQueueListAdapter.getItem(which);
            // This is compared before the removal, because removing a song shifts the later
            // indexes. For example, if the song playing at 3 is removed, the position is set to 2
            // and skipToNext plays the new index 3, which is the song that followed it.
            final boolean isPlaying = mQueueManager.getCurrentPosition() == which;
            mQueueManager.remove(which);
            // If the currently playing song is removed, skip to the next one: the service skips
            // after this removal, so it goes on from the song before the removed one.
            if (isPlaying) {
                mQueueManager.setCurrentPosition(which - 1);
                getMediaController().getTransportControls().skipToNext();
            }
            mQueueListAdapter.remove(track);
            mQueueListAdapter.notifyDataSetChanged();

            // Undo reinserts the track into QueueManager at the index it was removed from and then
            // refreshes the adapter.
            Snackbar.make(getView(), String.format(getString(R.string.removeSongFromPlaylist_toast), track.getSongTitle()),
                    Snackbar.LENGTH_LONG).setActionTextColor(getSecondaryColor())
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mQueueManager.insert(track,which);
                            mQueueListAdapter.notifyDataSetChanged();
                        }
                    }).show();
        }
    };
}
