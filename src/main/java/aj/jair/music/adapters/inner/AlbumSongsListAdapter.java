/*
 * Binds an album's songs into RecyclerView rows, each showing track number, title, duration
 * formatted by Utilities.milliSecondsToTimer, and an overflow popup menu. The title is recolored
 * when the song's ID matches the queue's current song. Row taps go to an item-click listener, and
 * menu picks go to a popup listener with the row's position, menu item, song and anchor view. The
 * popup menu id is read at each bind, so setPopupMenuListener must run before rows bind.
 */
package aj.jair.music.adapters.inner;

import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class AlbumSongsListAdapter extends RecyclerView.Adapter<AlbumSongsListAdapter.MaterialViewHolder> {

	private int mLastPosition = -1;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private int		mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;

    private final Context mContext;

	/**
	 * Kept by reference, so add and remove change the caller's list too.
	 */
	private ArrayList<Song> mSongs;
    private int mHighlightColor;
    private int mTextColor;
    private final boolean useNowAnimation;
    private final QueueManager mQueueManager;

	public AlbumSongsListAdapter(FragmentActivity context, ArrayList<Song> songs) {
		this.mSongs = songs;
        mContext = context;
        mTextColor = ViewUtils.getTitleTextColor(context);
        useNowAnimation = PrefUtils.getBoolean(context, "useNowAnimation", true);
        mQueueManager = QueueManager.getInstance();
	}

	@Override
	public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.albumlist_row_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
		final Song song = mSongs.get(position);
		holder.title.setText(song.getSongTitle());
		holder.content.setText(Utilities.milliSecondsToTimer(song.getDuration()));
        // Recycled holders may carry a highlight, so the default title color is restored on every
        // bind.
        holder.title.setTextColor(mTextColor);
        // The number gets the default color too, but only the title is ever highlighted.
        holder.number.setTextColor(mTextColor);
		int songNumberInAlbum = song.getSongNumber();

        // Track numbers above 1000 keep only their last three digits. For example, 1003 shows 3;
        // exactly 1000 stays 1000; 2000 becomes 0 and falls to the separator below.
        if (songNumberInAlbum > 1000) {
            songNumberInAlbum = songNumberInAlbum % 1000;
        }
        // Zero or negative track numbers show the separator string instead of a digit.
        holder.number.setText(songNumberInAlbum > 0 ? Integer.toString(songNumberInAlbum)
                : mContext.getString(R.string.app_widget_text_separator));

        highlightCurrentSong(holder.title, song.getSongID());

		// The popup reads the row's position when an item is picked, so items that move without a
		// rebind report where they are.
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
	 * Position must be between 0 and the current size inclusive, or the insert throws before any
	 * notification.
	 */
	public void add(Song item, int position) {
		mSongs.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * An item that is not in the list gives indexOf -1, and the removal throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(Song item) {
		int position = mSongs.indexOf(item);
		mSongs.remove(position);
		notifyItemRemoved(position);
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setPopupMenuListener(int popupMenu, OnClickPopupMenuListener
			popupMenuListener) {
		this.mPopupMenuId = popupMenu;
		this.mPopupMenuListener = popupMenuListener;
	}

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

	private PopupMenu buildPopupMenu(final MaterialViewHolder holder, final View view, final Song song) {
		PopupMenu popup = new PopupMenu(mContext, view);
		popup.inflate(mPopupMenuId);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null) {
					// The position is read when the item is picked and may be
					// RecyclerView.NO_POSITION (-1) while the row is being removed or awaiting
					// layout.
					mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
				}
				// Reports the click to PopupMenu as not consumed.
				return false;
			}
		});
		return popup;
	}

    /**
     * Only ever sets the highlight. Clearing it relies on the default color applied earlier in the
     * same bind.
     */
    private void highlightCurrentSong(final TextView mTitle, long songID) {
        if (mQueueManager != null) {
            if (songID == mQueueManager.getCurrentSongID()) {
                mTitle.setTextColor(mHighlightColor);
            }
        }
    }

	/**
	 * Caches the number, title, duration and menu views once per inflated layout. A tap anywhere
	 * on the row goes to the item-click listener.
	 */
	public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView title;
		private final TextView content;
		private final TextView number;
		private final View menu;

		public MaterialViewHolder(View convertView) {
			super(convertView);
			convertView.setOnClickListener(this);
			number = (TextView) convertView.findViewById(R.id.number);
			title = (TextView) convertView.findViewById(android.R.id.title);
			content = (TextView) convertView.findViewById(android.R.id.content);
			menu = convertView.findViewById(R.id.card_header_button_overflow);
		}

		@Override
		public void onClick(View view) {
			if (mOnItemClickListener != null) {
				// No AdapterView exists here, so the listener receives null as the parent and 0 as
				// the id.
				mOnItemClickListener.onItemClick(null, view, getAdapterPosition(), 0);
			}
		}
	}
}
