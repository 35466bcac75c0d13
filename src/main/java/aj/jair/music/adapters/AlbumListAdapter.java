/*
 * Feeds a RecyclerView list with one album row per song, showing album and artist and a circularly
 * cropped cover loaded through CoverGlideBuilder. If a row's album ID matches the QueueManager's
 * current album ID at bind time, its title takes the color from setHighlightColor; otherwise it
 * takes the theme title color. Row taps go to an AdapterView.OnItemClickListener and overflow
 * picks go to an OnClickPopupMenuListener. Set the menu resource with setPopupMenuListener before
 * binding. getCharacterForElement gives the fast-scroll letter from the album title.
 */
package aj.jair.music.adapters;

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

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.MaterialViewHolder> implements INameableAdapter {

    /**
     * Read once in the constructor and passed to load() for every cover.
     */
    private final boolean ignoreCoverEnabled;
    /**
     * The singleton is fetched once. It is null-checked before each use in highlightCurrentAlbum.
     */
    private final QueueManager mQueueManager;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    private int mPopupMenuId;
    /**
     * Stays 0 until setHighlightColor is called, so set it before rows bind.
     */
    private int mHighlightColor;
    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied.
     */
    private ArrayList<Song> mSongs;
    private int mTextColor;
    private boolean usePlaceholders = false;

    public AlbumListAdapter(FragmentActivity context, ArrayList<Song> songs) {
        mContext = context;
        mSongs = songs;
        mTextColor = ViewUtils.getTitleTextColor(context);
        ignoreCoverEnabled = PrefUtils.isIgnoreCoverEnabled(context);
        mQueueManager = QueueManager.getInstance();
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
        final Song song = mSongs.get(position);
        holder.title.setText(song.getSongAlbum());
        holder.content.setText(song.getSongArtist());
        // highlightCurrentAlbum only ever applies the highlight color and never clears it. This
        // reset keeps a recycled holder from carrying an old highlight.
        holder.title.setTextColor(mTextColor);
        highlightCurrentAlbum(holder.title, song.getAlbumID());
        loadAlbumArt(holder.icon, song);
        // Passes the bind-time position, so the menu listener gets the position from this row's
        // last bind, not a live adapter position.
        final PopupMenu popupMenu = buildPopupMenu(position, holder.menu, song);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    @Override public int getItemCount() {
        return mSongs.size();
    }

    public void setPopupMenuListener(int popupMenuId, OnClickPopupMenuListener popupMenuListener) {
        mPopupMenuId = popupMenuId;
        mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int color) {
        this.mHighlightColor = color;
    }

    public void setPlaceholder(boolean usePlaceholders) {
        this.usePlaceholders = usePlaceholders;
    }

    private PopupMenu buildPopupMenu(final int position, View view, final Song song) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(position, item, song, view);
                return false;
            }
        });
        return popup;
    }

    /**
     * Compares against the current album ID only at bind time. After the playing album changes, a
     * row's highlight updates only when that row is rebound.
     */
    private void highlightCurrentAlbum(TextView mTitle, long albumID) {
        if (mQueueManager != null && albumID == mQueueManager.getCurrentAlbumID()) {
            mTitle.setTextColor(mHighlightColor);
        }
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Same builder chain as the grid covers, except that CircularTransformation crops the bitmap
     * and the result goes straight into the ImageView with no palette step.
     */
    private void loadAlbumArt(ImageView view, Song song) {
        CoverGlideBuilder.with(Glide.with(mContext), song).
                load(ignoreCoverEnabled)
                .skipDiskCache()
                .transformImage(new CircularTransformation(mContext))
                .defaultImage(song.getSongAlbum(), usePlaceholders, ViewUtils.randomColor(mContext))
                .into(view);
    }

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

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;
        private final TextView title;
        private final TextView content;
        /**
         * Kept as a plain View because it serves only as a click target and popup anchor.
         */
        private final View menu;

        public MaterialViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            icon = (ImageView) convertView.findViewById(android.R.id.icon);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);
            menu = convertView.findViewById(R.id.card_header_button_overflow);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The parent is null and the id is 0; only the view and adapter position matter.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
