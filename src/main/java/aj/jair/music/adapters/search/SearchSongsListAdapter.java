/*
 * Lists song search results in a RecyclerView built on SelectableAdapter, whose isSelected state
 * decides which rows are shown as activated. Each bind shows the title and a second line chosen by
 * the showArtistName preference, then highlights the first match of mQuery in the title. It also
 * recolors the title when the song is the queue's current song and loads a circular cover through
 * CoverGlideBuilder. Clicks, long clicks and overflow-menu choices are forwarded to listeners with
 * the adapter position read when each event happens. This keeps positions correct after add and
 * remove, which notify only one row. Set the query, highlight color and popup menu before binding.
 */
package aj.jair.music.adapters.search;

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
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class SearchSongsListAdapter extends SelectableAdapter<SearchSongsListAdapter
        .MaterialViewHolder> implements INameableAdapter {
    /**
     * Decides whether the second line shows the artist or the album; read once at construction.
     */
    private final boolean showArtistName;
    private final boolean ignoreCoverEnabled;
    private final QueueManager mQueueManager;
    private Context mContext;
    private ArrayList<Song> mSongs;
    private int mTextColor;
    private int mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;
    private int mHighlightColor;
    private String mQuery;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    private boolean usePlaceholders = false;

    public SearchSongsListAdapter(FragmentActivity context, ArrayList<Song> mSongs) {
        this.mContext = context;
        this.mSongs = mSongs;
        this.mTextColor = ViewUtils.getTitleTextColor(mContext);
        this.showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
        this.ignoreCoverEnabled = PrefUtils.isIgnoreCoverEnabled(context);
        this.mQueueManager = QueueManager.getInstance();
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder holder, final int position) {
        final Song song = mSongs.get(position);
        holder.title.setText(song.getSongTitle());
        holder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
        // The theme color is restored before the checks below so a recycled row loses any earlier
        // current-song color. The query span is then set on the text just assigned.
        holder.title.setTextColor(mTextColor);
        highlightTheText((Spannable) holder.title.getText());
        highlightCurrentSong(holder.title, song.getSongID());
        // The activated state is set on every bind, to true or false, so a recycled row never
        // shows another position's selection.
        holder.itemView.setActivated(isSelected(position));
        loadAlbumArt(holder.icon, song);
        final PopupMenu popupMenu = buildPopupMenu(holder, holder.menu, song);
        holder.menu.setOnClickListener(new View.OnClickListener() {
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
     * Only the inserted position is notified; later rows are not rebound.
     */
    public void add(Song item, int position) {
        mSongs.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Song item) {
        // The item must be in the list: a missing item gives indexOf -1, and remove(-1) throws
        // before anything is notified.
        int position = mSongs.indexOf(item);
        mSongs.remove(position);
        notifyItemRemoved(position);
    }

    public void setPopupMenuListener(int menuId, OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = menuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    public void setQuery(String query) {
        this.mQuery = query;
    }

    /**
     * For example, title "Yesterday" with query "day" gives startPos 6 and a span from 6 to 9.
     * Because only the title is lowercased, mQuery has to be lowercase to match. With no match,
     * startPos is -1, setSpan throws, and the catch logs and leaves the title plain.
     */
    protected void highlightTheText(Spannable wordToSpan) {
        String lowerCaseWordToSpan = wordToSpan.toString().toLowerCase();
        int startPos = lowerCaseWordToSpan.indexOf(mQuery);
        try {
            wordToSpan.setSpan(new ForegroundColorSpan(mHighlightColor), startPos, startPos + mQuery.length(), Spannable.SPAN_INTERMEDIATE);
        } catch (Exception e) {
            Log.d("AJ", "Result highlighting failed due to position failure");
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Gives the scroll-bar letter from the song title's first character: '#' for a digit ("99
     * Problems" gives '#'), or ' ' when element is out of range or the title is empty.
     */
    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            c = mSongs.get(element).getSongTitle().charAt(0);
            if (Character.isDigit(c))
                c = '#';
        } catch (IndexOutOfBoundsException e) {
            c = ' ';
        }
        return c;
    }

    public void setPlaceholder(boolean usePlaceholders) {
        this.usePlaceholders = usePlaceholders;
    }

    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, View view, final Song song) {
        final PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read through getAdapterPosition when the menu item is chosen,
                // because a position captured at bind time goes stale after add or remove shifts
                // later rows.
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
                return false;
            }
        });
        return popup;
    }

    private void highlightCurrentSong(TextView mTitle, long itemID) {
        // Matches by song ID, so only the exact song that is playing is highlighted; a null
        // mQueueManager leaves every title in its normal color.
        if (mQueueManager != null && itemID == mQueueManager.getCurrentSongID())
            mTitle.setTextColor(mHighlightColor);
    }

    private void loadAlbumArt(ImageView targetImageView, Song song) {
        // The fallback image here is built from the song title rather than the album, together
        // with the placeholder flag and a color taken from ViewUtils on each bind.
        CoverGlideBuilder.with(Glide.with(mContext), song)
                .load(ignoreCoverEnabled)
                .skipDiskCache()
                .transformImage(new CircularTransformation(mContext))
                .defaultImage(song.getSongTitle(), usePlaceholders, ViewUtils.randomColor(mContext))
                .into(targetImageView);
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final TextView title, content;
        private final View menu;
        private final ImageView icon;

        public MaterialViewHolder(View rowView) {
            super(rowView);
            rowView.setOnClickListener(this);
            // Both listeners are set once per holder, not once per bind, so they look up the
            // position through getAdapterPosition when they fire.
            rowView.setOnLongClickListener(this);
            icon = (ImageView) rowView.findViewById(android.R.id.icon);
            title = (TextView) rowView.findViewById(android.R.id.title);
            content = (TextView) rowView.findViewById(android.R.id.content);
            menu = rowView.findViewById(R.id.card_header_button_overflow);
        }


        /**
         * Forwards the click with a null AdapterView and id 0, so listeners should rely only on
         * the view and the position.
         */
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
        }

        /**
         * Returns true only when a long-click listener ran, so without one the long press is not
         * consumed and is left to the view's default handling.
         */
        @Override
        public boolean onLongClick(View view) {
            boolean listenerCalled = false;
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onItemLongClick(null, view, getAdapterPosition(), 0);
                listenerCalled = true;
            }
            return listenerCalled;
        }
    }
}
