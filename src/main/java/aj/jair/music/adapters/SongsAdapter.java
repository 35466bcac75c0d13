/*
 * Feeds a RecyclerView list of songs, one row per Song in the list handed to the constructor,
 * which add and remove edit in place. Each bind fills the title and subtitle, highlights the title
 * when the song ID matches the one the playback service reports, loads album art from the media
 * store through Picasso and builds a fresh overflow popup menu. Row clicks and popup item clicks
 * go to listeners set from outside, and the popup menu resource and highlight color are read at
 * bind time, so they should be set before rows are bound.
 */
package aj.jair.music.adapters;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.CircularTransformation;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.TextDrawable;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.MaterialViewHolder> {
    /**
     * Same list object the caller passed in, not a copy, so add and remove change the caller's
     * list as well.
     */
    private ArrayList<Song> mSongs;
    private int mTextColor;
    /**
     * Stays 0 until setHighlightColor is called; colorTitle applies it to the row of the song now
     * playing.
     */
    private int mHighlightColor;
    private Context mContext;
    private OnClickPopupMenuListener mPopupMenuListener;
    private int mPopupMenuId;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private boolean usePlaceholders = false;
    /**
     * colorTitle checks this for null and then skips highlighting altogether.
     */
    private final MusicPlaybackService mPlaybackService;
    private int mLastPosition = -1;

    private final boolean showArtistName;
    private final boolean useNowAnimation;

    public SongsAdapter(FragmentActivity context, ArrayList<Song> songs, boolean isDarkTheme) {
        mContext = context;
        mSongs = songs;
        // Dark theme gives white titles, light theme black; this is the base color every bind
        // resets the title to.
        mTextColor = mContext.getResources().getColor(isDarkTheme
                ? android.R.color.white
                : android.R.color.black);
        showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
        useNowAnimation =  PrefUtils.getBoolean(context, "useNowAnimation", true);
        mPlaybackService = Utilities.getMusicService(context);
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row_layout, parent, false);
        return new MaterialViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
        final Song song = mSongs.get(position);
        holder.title.setText(song.getSongTitle());
        // The subtitle shows the artist when the showArtistName preference is on, otherwise the
        // album.
        holder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
        // Reset first because a recycled holder may still carry the highlight color from the song
        // it showed before; colorTitle then repaints only the playing song.
        holder.title.setTextColor(mTextColor);
        colorTitle(holder.title, song.getSongID());

        loadAlbumArt(holder.icon, song.getSongTitle(), song.getAlbumID());

        // A new popup is built on every bind. It captures the song as it was at bind time, and
        // reads the row's position when an item is picked.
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
     * Inserts into the shared list and tells the RecyclerView, so only that row is laid out and
     * animated; position must lie between 0 and the current size.
     */
    public void add(Song item, int position) {
        mSongs.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Song item) {
        // Finds the first element equal to item; the item must be in the list for the removal and
        // the notice to refer to a real row.
        int position = mSongs.indexOf(item);
        mSongs.remove(position);
        notifyItemRemoved(position);
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView icon;
        private final TextView title;
        private final TextView content;
        private final View menu;

        public MaterialViewHolder(View convertView) {
            super(convertView);

            convertView.setOnClickListener(this);
            icon = (ImageView) convertView.findViewById(R.id.image);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);
            menu = convertView.findViewById(R.id.card_header_button_overflow);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Passes the holder's current adapter position, which tracks inserts and removals
                // since the bind; the AdapterView argument is null and the id is 0, so listeners
                // must rely on position alone.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }

    public void setPopupMenuListener(int popupMenuId, OnClickPopupMenuListener popupMenuListener) {
        mPopupMenuId = popupMenuId;
        mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    public void setPlaceholder(boolean usePlaceholders) {
        this.usePlaceholders = usePlaceholders;
    }

    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, final View view, final Song song) {
        // The popup uses the light AppCompat popup style whatever the adapter's dark-theme flag
        // was.
        ContextThemeWrapper context = new ContextThemeWrapper(mContext, R.style.Widget_AppCompat_Light_PopupMenu);
        PopupMenu popup = new PopupMenu(context, view);
        // Uses the menu resource stored by setPopupMenuListener at bind time; rows bound before
        // that call keep menus built from the earlier value.
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
                return false;
            }
        });
        return popup;
    }

    private void colorTitle(TextView mTitle, long songID) {
        if (mPlaybackService != null) {
            // Example: if the service reports song ID 17, only rows whose Song has ID 17 get
            // mHighlightColor; the rest keep the base color set in onBindViewHolder.
            if (songID == mPlaybackService.getSongID()) {
                mTitle.setTextColor(mHighlightColor);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private void loadAlbumArt(ImageView icon, String songTitle, long albumID) {
        final Uri sArtworkUri
                = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);

        if(usePlaceholders) {
            try {
                // Placeholder mode draws a round badge from the title's first character on a
                // random color, shown while loading and when the art fails; the color is picked
                // anew on every bind.
                TextDrawable defaultArt = TextDrawable.builder()
                        .buildRound(songTitle.substring(0, 1), ViewUtils.randomColor(mContext));
                Picasso.with(mContext).load(albumArtUri).placeholder(defaultArt).error(defaultArt)
                        .transform(new CircularTransformation())
                        .into(icon);
            } catch (StringIndexOutOfBoundsException e) {
                Picasso.with(mContext).load(albumArtUri).placeholder(R.drawable.default_album_art)
                        .error(R.drawable.default_album_art).transform(new CircularTransformation())
                        .into(icon);
            }
        } else {
            Picasso.with(mContext).load(albumArtUri).placeholder(R.drawable.default_album_art)
                    .error(R.drawable.default_album_art).transform(new CircularTransformation())
                    .into(icon);
        }
    }
}
