/*
 * Lists the most played songs in a RecyclerView. Each row shows the title, an artist or album line
 * with a play count, and a round cover. Selection state comes from SelectableAdapter and is shown
 * as the row's activated state. The title of the song whose ID matches the queue manager's current
 * song is drawn in the highlight color. Clicks, long clicks and overflow menu picks go to
 * listeners set by the caller, and each listener is read when its event fires.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.adapters.base.SelectableAdapter;
import aj.jair.music.glide.CoverGlideBuilder;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.CircularTransformation;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MostPlayedListAdapter extends SelectableAdapter<MostPlayedListAdapter.MaterialViewHolder> {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    /**
     * Passed to the cover builder's defaultImage on each bind; it stays false until setPlaceholder
     * is called.
     */
    private boolean usePlaceholders = false;

    private Context mContext;
    private final QueueManager mQueueManager;
    private ArrayList<Song> mSongs;
    private int mPopupMenuId;
    private int mTextColor;
    /**
     * Stays 0 until setHighlightColor is called. It is read at bind time, so rows bound before the
     * call keep the old color until they are bound again.
     */
    private int mHighlightColor;
    /**
     * Both preference flags are read once here, so a change in settings only applies to a newly
     * built adapter.
     */
    private final boolean showArtistName;
    private final boolean ignoreCoverEnabled;

    public MostPlayedListAdapter(FragmentActivity context, ArrayList<Song> songs) {
        mContext = context;
        mSongs = songs;
        mTextColor = ViewUtils.getTitleTextColor(context);
        showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
        ignoreCoverEnabled = PrefUtils.isIgnoreCoverEnabled(context);
        mQueueManager = QueueManager.getInstance();
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_row_layout, parent, false);
        return new MaterialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder materialViewHolder, final int position) {
        final Song song = mSongs.get(position);

        materialViewHolder.title.setText(song.getSongTitle());

        // showArtistName picks which of the two names appears. The subtitle format takes that name
        // first and then the play count, which comes from getSongNumber.
        String artistAlbum = showArtistName ? song.getSongArtist() : song.getSongAlbum();
        String format = mContext.getString(R.string.mostPlayedSubtitle);
        int noOfPlays = song.getSongNumber();
        materialViewHolder.content.setText(String.format(format, artistAlbum, noOfPlays));

        // The base color is set before the highlight check, so a recycled row that showed the
        // current song loses the highlight when it is bound to another song.
        materialViewHolder.title.setTextColor(mTextColor);
        highlightCurrentSong(materialViewHolder.title, song.getSongID());


        // Set on every bind, because a recycled row may still carry the activated state of the row
        // it showed before.
        materialViewHolder.itemView.setActivated(isSelected(position));

        loadAlbumArt(materialViewHolder.icon, song);

        // The song is captured at bind time, while the position is read from the holder when an
        // item is picked, so the position stays right after inserts or removals above the row.
        final PopupMenu popupMenu = buildPopupMenu(materialViewHolder, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSongs.size();
    }

    /**
     * The position must be within 0..size; the list and the RecyclerView are both told about the
     * same slot.
     */
    public void add(Song item, int position) {
        mSongs.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The item must be in the list. indexOf matches by equals, and its result is used both to
     * remove the song and to notify the RecyclerView.
     */
    public void remove(Song item) {
        int position = mSongs.indexOf(item);
        mSongs.remove(position);
        notifyItemRemoved(position);
    }

    public void setPopupMenuListener(int popupMenuId,
                                     OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = popupMenuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    public void setPlaceholder(boolean usePlaceholders) {
        this.usePlaceholders = usePlaceholders;
    }

    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, final View view, final Song song) {
        final PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null) {
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
                }
                return false;
            }
        });
        return popup;
    }

    private void highlightCurrentSong(TextView mTitle, long songID) {
        // If there is no queue manager, the highlight step is skipped.
        if (mQueueManager != null &&
                songID == mQueueManager.getCurrentSongID()) {
            mTitle.setTextColor(mHighlightColor);
        }
    }

    /**
     * The cover skips the disk cache and is cut to a circle. The fallback image gets the song
     * title, the placeholder flag and a color from ViewUtils.randomColor, which is fetched again
     * on each bind.
     */
    private void loadAlbumArt(ImageView icon, Song song) {
        CoverGlideBuilder.with(Glide.with(mContext), song)
                .load(ignoreCoverEnabled)
                .skipDiskCache()
                .transformImage(new CircularTransformation(mContext))
                .defaultImage(song.getSongTitle(), usePlaceholders, ViewUtils.randomColor(mContext))
                .into(icon);
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,View.OnLongClickListener {

        private final ImageView icon;

        private final TextView title;
        private final TextView content;

        private final View menu;

        public MaterialViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);

            icon = (ImageView) convertView.findViewById(android.R.id.icon);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);

            menu = convertView.findViewById(R.id.card_header_button_overflow);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
        }

        /**
         * Consumes the long click only when a listener exists; otherwise it returns false so the
         * view's default long-click handling still runs.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onItemLongClick(null,
                        v, getAdapterPosition(), 0);
                return true;
            }
            return false;
        }
    }
}
