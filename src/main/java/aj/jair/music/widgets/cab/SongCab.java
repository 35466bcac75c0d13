/*
 * A contextual action bar for choosing several songs from a list. start opens the action mode.
 * toggleSelected copies the adapter's selection into a list of songs and a matching list of file
 * URIs, and it retitles the bar. The menu actions send these to a playlist dialog, the queue, a
 * share intent or a delete dialog. Ending the mode clears all selection state and restores the
 * status bar colour. start must come before toggleSelected, because the ActionMode reference is
 * only set in onCreateActionMode.
 */
package aj.jair.music.widgets.cab;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.base.SelectableAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.BulkDeleteListener;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.Utilities;

import android.annotation.TargetApi;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class SongCab implements ActionMode.Callback{
    private SongCabEventListener mEventListener;
    private final ThemableActivity mActivity;
    private ActionMode mActionMode;
    /**
     * Status bar colour saved when the mode opens, so that it can be restored when the mode
     * closes.
     */
    private int mStatusBarColor;
    private BulkDeleteListener mBulkDeleteListener;
    /**
     * Set true in start rather than when the mode is created, and set false only in
     * onDestroyActionMode.
     */
    private boolean isActive = false;

    private final SelectableAdapter mAdapter;
    private ArrayList<Song> mSelectedSongs;
    /**
     * Positions given to toggleSelected index this list, so it must match the adapter's order.
     */
    private ArrayList<Song> mOriginalSongs;
    /**
     * File URIs for the selected songs, built from each song path and used only for sharing.
     */
    private ArrayList<Uri> mFiles;

    public SongCab(ThemableActivity activity, ArrayList<Song> songs, SelectableAdapter selectableAdapter) {
        this.mActivity = activity;
        this.mOriginalSongs = songs;
        this.mAdapter = selectableAdapter;

        mSelectedSongs = new ArrayList<>();
        mFiles = new ArrayList<>();
    }

    public void start() {
        isActive = true;
        mActivity.startSupportActionMode(this);
    }

    public void toggleSelected(int position) {
        mAdapter.toggleSelected(position);

        // The adapter's state after the toggle decides whether to add or remove. Removal matches
        // by equals, with the URI rebuilt from the same path.
        if (mAdapter.isSelected(position)) {
            Song song = mOriginalSongs.get(position);
            mSelectedSongs.add(song);
            mFiles.add(Uri.fromFile(new File(song.getSongPath())));

        } else {
            Song song = mOriginalSongs.get(position);
            mFiles.remove(Uri.fromFile(new File(song.getSongPath())));
            mSelectedSongs.remove(song);
        }

        // When no song is left selected the mode ends instead of being retitled.
        if (mAdapter.isSelectionEmpty()) {
            finish();
        } else {
            // One song shows its title; three songs show "3".
            if (mSelectedSongs.size() == 1) {
                mActionMode.setTitle(mSelectedSongs.get(0).getSongTitle());
            } else {
                mActionMode.setTitle(Integer.toString(mSelectedSongs.size()));
            }
        }
    }

    @Override
    @TargetApi(LOLLIPOP)
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.cab_send, menu);
        if (mEventListener != null) mEventListener.onCabStart();
        if (Utilities.hasLollipopApi()){
            // The current colour is stored before darkening the bar.
            mStatusBarColor = mActivity.getWindow().getStatusBarColor();
            mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(mActivity, R.color.dark_theme_gray));
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu did not change after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_to_playlist:
                long[] songIds = new long[mSelectedSongs.size()];
                for (int i = 0; i < mSelectedSongs.size(); i++) {
                    songIds[i] = mSelectedSongs.get(i).getSongID();
                }
                PlaylistDialog.newInstance(songIds).show(mActivity.getSupportFragmentManager(), "SongCab");
                // Finishing clears the selection lists after the id array has been copied out for
                // the dialog.
                finish();
                break;

            case R.id.add_to_queue:
                QueueManager.getInstance().addToQueue(mActivity, mSelectedSongs);
                finish();
                break;

            case R.id.menu_share:
                MusicUtils.sendFile(mActivity.getBaseContext(), mFiles);
                finish();
                break;

            case R.id.menu_delete:
                DeleteDialog deleteDialog = DeleteDialog.newInstance(mSelectedSongs);
                deleteDialog.setOnBulkDeleteListener(mBulkDeleteListener);
                deleteDialog.show(mActivity.getSupportFragmentManager(), "DeleteDialog");
                // Delete leaves the mode open, and the dialog's bulk-delete listener handles what
                // follows.
                break;
        }

        return false;
    }

    @Override
    @TargetApi(LOLLIPOP)
    public void onDestroyActionMode(ActionMode mode) {
        // Resetting every field lets the same instance start a new mode later.
        isActive = false;
        mSelectedSongs.clear();
        mFiles.clear();
        mActionMode = null;
        mAdapter.clearSelected();
        if (mEventListener != null) mEventListener.onCabStop();
        if (Utilities.hasLollipopApi()){
            mActivity.getWindow().setStatusBarColor(mStatusBarColor);
        }
    }

    public void setBulkDeleteListener(BulkDeleteListener bulkDeleteListener) {
        mBulkDeleteListener = bulkDeleteListener;
    }

    public void setEventListener(SongCabEventListener songCabEventListener) {
        mEventListener = songCabEventListener;
    }

    public boolean isActive() {
        return isActive;
    }

    public void finish() {
        if (mActionMode != null) {
            // Finishing the mode leads to onDestroyActionMode, which does the cleanup. When no
            // mode is open, the call does nothing.
            mActionMode.finish();
        }
    }
}
