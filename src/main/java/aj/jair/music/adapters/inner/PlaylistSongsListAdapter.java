/*
 * Shows a playlist's songs in a list, keeping the rows in the caller's ArrayList rather than in
 * ArrayAdapter's own storage, so getCount, getItem, getPosition, remove and insert all read or
 * change that shared list. getView inflates a row or reuses one, keeping its views in a
 * MaterialViewHolder stored as the row tag. It then fills in the title and a second line, which
 * shows the artist or the album depending on the showArtistName preference. The title is reset to
 * the theme color and then recolored if its song ID matches the queue's current song. Call
 * setPopupMenuListener and setHighlightColor before rows are drawn, because every bind inflates
 * mPopupMenuId and reads mHighlightColor.
 */
package aj.jair.music.adapters.inner;

import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistSongsListAdapter extends ArrayAdapter<Song> {
    /**
     * Read once in the constructor, so a later change to the preference only takes effect in a new
     * adapter.
     */
    private final boolean showArtistName;
    private final QueueManager mQueueManager;
    private ArrayList<Song> mSongs;
    private LayoutInflater mInflater;
    private int mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;
    private int mTextColor;
    private int mHighlightColor;

    public PlaylistSongsListAdapter(FragmentActivity context, ArrayList<Song> songs) {
        // Resource 0 and no list are passed because every data method below is overridden to use
        // mSongs instead of the superclass storage.
        super(context, 0);
        this.mSongs = songs;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTextColor = ViewUtils.getTitleTextColor(context);
        this.showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
        this.mQueueManager = QueueManager.getInstance();
    }

    @Override
    public int getCount() {
        return mSongs.size();
    }

    @Override
    public Song getItem(int position) {
        return mSongs.get(position);
    }

    @Override
    public int getPosition(Song item) {
        return mSongs.indexOf(item);
    }

    /**
     * Changes only mSongs and calls no notifyDataSetChanged, so the list redraws only after the
     * caller notifies it.
     */
    @Override
    public void remove(Song object) {
        mSongs.remove(object);
    }

    /**
     * Like remove, this only changes mSongs; the caller still has to notify the list so it
     * redraws.
     */
    @Override
    public void insert(Song object, int index) {
        mSongs.add(index, object);
    }

    /**
     * The row position is also used as the ID, so a row's ID changes when songs are inserted or
     * removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MaterialViewHolder materialViewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.playlist_queue_row_layout, null);
            materialViewHolder = new MaterialViewHolder();
            materialViewHolder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            materialViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
            materialViewHolder.content = (TextView) convertView.findViewById(android.R.id.content);
            materialViewHolder.menu = convertView.findViewById(R.id.card_header_button_overflow);
            convertView.setTag(materialViewHolder);
        } else {
            materialViewHolder = (MaterialViewHolder) convertView.getTag();
        }
        Song song = getItem(position);
        materialViewHolder.title.setText(song.getSongTitle());
        materialViewHolder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
        // The color is reset before the current-song check because rows are recycled; without it,
        // a reused row that once showed the playing song would stay highlighted.
        materialViewHolder.title.setTextColor(mTextColor);
        highlightCurrentSong(materialViewHolder.title, song.getSongID());
        // A new PopupMenu is built on every bind, and it captures this bind's position, which is
        // what the menu listener later receives.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
        return convertView;
    }

    public void setPopupMenuListener(int menuId, OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = menuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    private PopupMenu buildPopupMenu(final int position, View view, final Song song) {
        final PopupMenu popup = new PopupMenu(getContext(), view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener is optional; if none is set, menu choices do nothing.
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(position, item, song, view);
                return false;
            }
        });
        return popup;
    }

    private void highlightCurrentSong(TextView mTitle, long itemID) {
        // If mQueueManager is null, no title is highlighted.
        if (mQueueManager != null && itemID == mQueueManager.getCurrentSongID())
            mTitle.setTextColor(mHighlightColor);
    }

    /**
     * Holds a row's looked-up views so recycled rows can skip findViewById; icon is looked up but
     * never filled in by getView.
     */
    static class MaterialViewHolder {
        ImageView icon;
        TextView title;
        TextView content;
        View menu;
    }
}
