/*
 * Shows the play queue through an ArrayAdapter whose own storage stays empty; counts, lookups,
 * inserts and removals all go to the song list passed in. Rows reuse their views through a holder
 * kept in the view's tag. Each row shows the title and the artist or album in white, and the
 * current song's title is drawn in the highlight color. Each row gets a new popup menu, and a pick
 * reports the row's position and song to the caller's listener.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class QueueListAdapter extends ArrayAdapter<Song> {

    private OnClickPopupMenuListener mPopupMenuListener;
    private LayoutInflater mInflater;
    private ArrayList<Song> mSongs;
    private int mPopupMenuId;
    private int mTextColor;
    private int mHighlightColor;
    private final boolean showArtistName;
    private final QueueManager mQueueManager;

    public QueueListAdapter(FragmentActivity context, ArrayList<Song> songs) {
        // Resource 0 and no list are passed because the base class's own array is not used; the
        // accessors below route to mSongs instead.
        super(context, 0);
        mSongs = songs;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fixed white is used here, not the theme's title color.
        mTextColor = ContextCompat.getColor(context, android.R.color.white);
        showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
        mQueueManager = QueueManager.getInstance();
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
     * Both remove and insert change only mSongs; the list view shows the change after
     * notifyDataSetChanged is called.
     */
    @Override
    public void remove(Song object) {
        mSongs.remove(object);
    }

    @Override
    public void insert(Song object, int index) {
        mSongs.add(index, object);
    }

    /**
     * IDs are positions, so a song's ID changes when it moves in the queue.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MaterialViewHolder materialViewHolder;

        // The holder is made once per inflated view and kept in its tag, so recycled views skip
        // the findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.queue_row_layout, null);

            materialViewHolder = new MaterialViewHolder();
            materialViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
            materialViewHolder.content = (TextView) convertView.findViewById(android.R.id.content);

            materialViewHolder.menu = convertView.findViewById(R.id.card_header_button_overflow);

            convertView.setTag(materialViewHolder);
        } else {
            materialViewHolder = (MaterialViewHolder) convertView.getTag();
        }

        final Song song = getItem(position);
        materialViewHolder.title.setText(song.getSongTitle());

        String artistAlbum = showArtistName ? song.getSongArtist() : song.getSongAlbum();
        materialViewHolder.content.setText(artistAlbum);

        // Resetting to white first clears any highlight left on a recycled view by the previous
        // song.
        materialViewHolder.title.setTextColor(mTextColor);
        highlightCurrentSong(materialViewHolder.title, song.getSongID());

        // Unlike in the RecyclerView adapters, the position is captured when the row is drawn, and
        // that captured value is the one reported when a menu item is picked.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        return convertView;
    }

    public void setPopupMenuListener(int popupMenuId,
                                     OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = popupMenuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    private PopupMenu buildPopupMenu(final int position, final View view, final Song song) {
        final PopupMenu popup = new PopupMenu(getContext(), view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null) {
                    mPopupMenuListener.onMenuItemClick(position, item, song, view);
                }
                return false;
            }
        });
        return popup;
    }

    private void highlightCurrentSong(TextView mTitle, long songID) {
        if (mQueueManager != null &&
                songID == mQueueManager.getCurrentSongID()) {
            mTitle.setTextColor(mHighlightColor);
        }
    }

    static class MaterialViewHolder {
        TextView title;
        TextView content;

        View menu;
    }
}
