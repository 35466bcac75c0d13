/*
 * Lists album search results in a RecyclerView, one row per Song in the caller's list, showing the
 * album name, the artist and a cover image. Each bind resets the title color and colors the first
 * match of mQuery in the title with mHighlightColor. It recolors the whole title when the song's
 * album is the queue's current album, and loads the cover through CoverGlideBuilder. Row clicks go
 * to an AdapterView.OnItemClickListener and overflow-menu choices go to an
 * OnClickPopupMenuListener, both with the row's adapter position read at click time.
 * getCharacterForElement supplies the index letter for the material scroll bar, and setQuery,
 * setHighlightColor and setPopupMenuListener should be called before binding.
 */
package aj.jair.music.adapters.search;

import aj.jair.music.R;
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

public class SearchAlbumListAdapter extends RecyclerView.Adapter<SearchAlbumListAdapter.MaterialViewHolder> implements INameableAdapter {
    private final int mTextColor;
    /**
     * Cover-skip preference, read once at construction and passed to every cover load.
     */
    private final boolean ignoreCoverEnabled;
    private final QueueManager mQueueManager;
    private Context mContext;
    private ArrayList<Song> mSongs;
    private int mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;
    private int mHighlightColor;
    private String mQuery;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Passed to the default cover image; it stays false until setPlaceholder is called.
     */
    private boolean usePlaceholders = false;

    public SearchAlbumListAdapter(FragmentActivity context, ArrayList<Song> mSongs) {
        this.mContext = context;
        this.mSongs = mSongs;
        this.mTextColor = ViewUtils.getTitleTextColor(mContext);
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
        holder.title.setText(song.getSongAlbum());
        holder.content.setText(song.getSongArtist());
        holder.title.setTextColor(mTextColor);
        // The query span is applied to the text that was just set, so a recycled row never carries
        // a span from the album it showed before.
        highlightTheText((Spannable) holder.title.getText());
        highlightCurrentAlbum(holder.title, song.getAlbumID());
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
     * Notifies only the inserted position, so rows after it are not rebound.
     */
    public void add(Song item, int position) {
        mSongs.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * indexOf supplies the position to notify, so the item must be in the list: for a missing item
     * indexOf returns -1 and remove(-1) throws.
     */
    public void remove(Song item) {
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

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Returns the first character of the album name, or '#' when it is a digit ("1989" gives '#').
     * It returns ' ' when element is out of range or the name is empty, because both cases throw
     * an IndexOutOfBoundsException subtype.
     */
    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            c = mSongs.get(element).getSongAlbum().charAt(0);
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
                // The position comes from getAdapterPosition at click time, not from bind time,
                // because add and remove notify only the changed row and leave later rows holding
                // stale bound positions.
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
                return false;
            }
        });
        return popup;
    }

    /**
     * Lowercases the title but searches for mQuery as given, so only lowercase query text can
     * match. For example, title "Abbey Road" with query "road" gives startPos 6 and a span from 6
     * to 10. With no match startPos is -1, setSpan throws, and the catch leaves the title
     * unhighlighted.
     */
    protected void highlightTheText(Spannable wordToSpan) {
        String lowerCaseWordToSpan = wordToSpan.toString().toLowerCase();
        int startPos = lowerCaseWordToSpan.indexOf(mQuery);
        try {
            wordToSpan.setSpan(new ForegroundColorSpan(mHighlightColor), startPos, startPos + mQuery.length(), Spannable.SPAN_INTERMEDIATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadAlbumArt(ImageView targetImageView, Song song) {
        // Every bind starts a new load into the recycled ImageView; the fallback image is built
        // from the album name, the placeholder flag and a color taken from ViewUtils.randomColor
        // on each call.
        CoverGlideBuilder.with(Glide.with(mContext), song)
                .load(ignoreCoverEnabled)
                .skipDiskCache()
                .transformImage(new CircularTransformation(mContext))
                .defaultImage(song.getSongAlbum(), usePlaceholders, ViewUtils.randomColor(mContext))
                .into(targetImageView);
    }

    private void highlightCurrentAlbum(TextView mTitle, long albumID) {
        // Compares album IDs, not song IDs, so every row whose album matches the playing album is
        // highlighted.
        if (mQueueManager != null && albumID == mQueueManager.getCurrentAlbumID())
            mTitle.setTextColor(mHighlightColor);
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title, content;
        private final View menu;
        private final ImageView icon;

        public MaterialViewHolder(View rowView) {
            super(rowView);
            rowView.setOnClickListener(this);
            icon = (ImageView) rowView.findViewById(android.R.id.icon);
            title = (TextView) rowView.findViewById(android.R.id.title);
            content = (TextView) rowView.findViewById(android.R.id.content);
            menu = rowView.findViewById(R.id.card_header_button_overflow);
        }


        /**
         * Forwards the click with a null AdapterView and id 0; only the view and the adapter
         * position carry information.
         */
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
        }
    }
}
