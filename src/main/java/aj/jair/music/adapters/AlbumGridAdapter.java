/*
 * Feeds a RecyclerView grid with one album card per song, showing album and artist and loading a
 * cover through CoverGlideBuilder as a PaletteBitmap, a bitmap with its palette. When the cover
 * arrives, the card background animates from the default dark card color to a palette swatch
 * color, and the text and overflow icon colors follow that swatch. Row taps go to an
 * AdapterView.OnItemClickListener and overflow picks go to an OnClickPopupMenuListener, both with
 * the row's adapter position. Call setPopupMenuListener before rows bind, because each bind
 * inflates its menu resource. getCharacterForElement gives the fast-scroll letter for a row.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.glide.CoverGlideBuilder;
import aj.jair.music.glide.palette.PaletteBitmap;
import aj.jair.music.glide.palette.PaletteBitmapTranscoder;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.MaterialImageLoading;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.MaterialViewHolder> implements INameableAdapter {

    /**
     * Read once from PrefUtils in the constructor and passed to load() for every cover, so a
     * preference change after construction does not reach this adapter.
     */
    private final boolean ignoreCoverEnabled;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    /**
     * Menu resource inflated into every row's popup. It stays 0 until setPopupMenuListener sets
     * it.
     */
    private int mPopupMenuId;
    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so add and remove here also change the
     * caller's list.
     */
    private ArrayList<Song> mSongs;
    /**
     * These three colors are resolved once in the constructor. mViewColor is both the starting
     * color of the swatch animation and the color restored on each bind and each cover load.
     */
    private final int mTitleTextColor;
    private final int mSecondaryTextColor;
    private final int mViewColor;
    /**
     * Passed to defaultImage on each load, so a change affects only rows bound afterwards.
     */
    private boolean usePlaceholders = false;

    public AlbumGridAdapter(Context context, ArrayList<Song> songs) {
        mContext = context;
        mSongs = songs;
        mTitleTextColor = ContextCompat.getColor(context, android.R.color.white);
        mSecondaryTextColor = ContextCompat.getColor(context, R.color.mtSecondaryColorLight);
        mViewColor = ContextCompat.getColor(context, R.color.cardview_dark_background);
        ignoreCoverEnabled = PrefUtils.isIgnoreCoverEnabled(context);
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
        final Song song = mSongs.get(position);
        holder.title.setText(song.getSongAlbum());
        holder.content.setText(song.getSongArtist());
        // Holders are recycled, so without this reset a card would keep the previous song's swatch
        // color until the new cover arrives.
        holder.card.setCardBackgroundColor(mViewColor);
        loadAlbumArt(holder, song);
        // Built on every bind so the menu listener gets this row's song and anchor view, and the
        // row's position when the item is picked. setPopupMenuListener must have supplied the menu
        // resource first, because every bind inflates mPopupMenuId.
        final PopupMenu popupMenu = buildPopupMenu(holder, holder.menu, song);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    @Override public int getItemCount() {
        return mSongs.size();
    }

    /**
     * position must be between 0 and the list size inclusive, or ArrayList.add throws
     * IndexOutOfBoundsException before any notification is sent.
     */
    public void add(Song item, int position) {
        mSongs.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Removes the first element that Song.equals matches. If the item is not in the list, indexOf
     * gives -1 and mSongs.remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(Song item) {
        int position = mSongs.indexOf(item);
        mSongs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Both values are read when a row binds or a menu item is picked, so set them before the list
     * is shown.
     */
    public void setPopupMenuListener(int popupMenuId, OnClickPopupMenuListener popupMenuListener) {
        mPopupMenuId = popupMenuId;
        mPopupMenuListener = popupMenuListener;
    }

    public void setPlaceholder(boolean usePlaceholders) {
        this.usePlaceholders = usePlaceholders;
    }

    /**
     * The listener is read at tap time, so it can be set or replaced after rows are bound.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The menu listener reads holder.getAdapterPosition() when an item is picked, not when the row
     * is bound. If rows were added or removed in between, it gets the row's current position.
     */
    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, View view, Song song) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
                // Returning false leaves the pick unmarked as handled. The work is done by
                // mPopupMenuListener.
                return false;
            }
        });
        return popup;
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

    /**
     * Gives the builder the ignore-cover preference, skips the disk cache, and transcodes with
     * PaletteBitmapTranscoder so the palette arrives together with the bitmap. The album name,
     * placeholder flag and a random color go to defaultImage.
     */
    private void loadAlbumArt(final MaterialViewHolder holder, Song song) {
        CoverGlideBuilder.with(Glide.with(mContext), song).
                load(ignoreCoverEnabled)
                .skipDiskCache()
                .asBitmap(new PaletteBitmapTranscoder(mContext), PaletteBitmap.class)
                .defaultImage(song.getSongAlbum(), usePlaceholders, ViewUtils.randomColor(mContext))
                .into(new ImageViewTarget<PaletteBitmap>(holder.icon) {
                    @Override protected void setResource(PaletteBitmap resource) {
                        MaterialImageLoading.animate(holder.icon, 1000).start();
                        holder.icon.setImageBitmap(resource.bitmap);
                        // Defaults are restored before fillColor, so a palette with neither a
                        // vibrant nor a muted swatch leaves the card, texts and overflow icon in
                        // their default colors.
                        holder.card.setCardBackgroundColor(mViewColor);
                        holder.title.setTextColor(mTitleTextColor);
                        holder.content.setTextColor(mSecondaryTextColor);
                        holder.menu.setImageResource(R.drawable.ic_more_vert);
                        fillColor(holder, resource.palette);
                    }
                });
    }

    // Tints the card and texts from the vibrant swatch, falling back to the muted one
    private void fillColor(MaterialViewHolder holder, Palette palette) {
        // The vibrant swatch wins when both swatches exist. In either branch, the title takes the
        // swatch's body text color and the artist line takes its title text color.
        Palette.Swatch vibrant = palette.getVibrantSwatch();
        Palette.Swatch muted = palette.getMutedSwatch();
        if (vibrant != null) {
            // The "cardBackgroundColor" property reaches CardView.setCardBackgroundColor by
            // reflection. ArgbEvaluator interpolates each ARGB channel over 850 ms, always
            // starting from mViewColor rather than the card's current color.
            ObjectAnimator animator = ObjectAnimator.ofObject(holder.card, "cardBackgroundColor", new ArgbEvaluator(),
                    mViewColor, vibrant.getRgb());
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(850L);
            animator.start();
            holder.title.setTextColor(vibrant.getBodyTextColor());
            holder.content.setTextColor(vibrant.getTitleTextColor());
            // The overflow icon is picked by whether ViewUtils.isColorDark reports the swatch's
            // body text color as dark.
            holder.menu.setImageResource(ViewUtils.isColorDark(vibrant.getBodyTextColor()) ? R.drawable.ic_more_vert : R.drawable.ic_more_vert_dark);
        } else if (muted != null) {
            ObjectAnimator animator = ObjectAnimator.ofObject(holder.card, "cardBackgroundColor",
                    new ArgbEvaluator(),
                    mViewColor,
                    muted.getRgb());
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(850L);
            animator.start();
            holder.title.setTextColor(muted.getBodyTextColor());
            holder.content.setTextColor(muted.getTitleTextColor());
            holder.menu.setImageResource(ViewUtils.isColorDark(muted.getBodyTextColor()) ? R.drawable.ic_more_vert : R.drawable.ic_more_vert_dark);
        }
    }

    /**
     * A non-static inner class, so the click handler can read the adapter's mOnItemClickListener.
     */
    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;
        private final TextView title;
        private final TextView content;
        private final ImageView menu;
        private final CardView card;

        public MaterialViewHolder(View convertView) {
            super(convertView);
            // The whole row view is the tap target. The overflow view gets its own listener in
            // onBindViewHolder.
            convertView.setOnClickListener(this);
            icon = (ImageView) convertView.findViewById(android.R.id.icon);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);
            menu = (ImageView) convertView.findViewById(R.id.card_header_button_overflow);
            card = (CardView) convertView.findViewById(R.id.gridCard);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Only the view and position carry meaning; the parent is null and the id is 0.
                // getAdapterPosition() can be RecyclerView.NO_POSITION while a removal is pending
                // layout.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
