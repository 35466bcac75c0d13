/*
 * Binds a list of Song objects into RecyclerView rows. Each row shows the title, then either the
 * artist or the album depending on a preference, a circular cover loaded through Glide, and an
 * overflow popup menu. The title is recolored when the song's ID matches the queue's current song.
 * Selection comes from SelectableAdapter and shows as the row's activated state. Taps, long
 * presses and menu picks go to listeners set after construction. The popup menu resource id is
 * read at each bind, so setPopupMenuListener must run before rows bind. The adapter also gives the
 * fast-scroll bar one index character per row.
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
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class SongsListAdapter extends SelectableAdapter<SongsListAdapter.MaterialViewHolder>
		implements INameableAdapter {

	private int mLastPosition = -1;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private int mPopupMenuId;
	private OnClickPopupMenuListener mPopupMenuListener;

	private Context mContext;

	/**
	 * Holds the caller's list by reference, so add and remove change that list as well.
	 */
	private ArrayList<Song> mSongs;
	/**
	 * Stays 0 until setHighlightColor is called, and the current song's title is painted with
	 * whatever value is here at bind time.
	 */
	private int mHighlightColor;
	private int mTextColor;
	private boolean usePlaceholders = false;
    private final boolean showArtistName;
    private final boolean useNowAnimation;
    private final QueueManager mQueueManager;
    private final boolean ignoreCoverEnabled;

	public SongsListAdapter(FragmentActivity context, ArrayList<Song> songs) {
		mContext = context;
		this.mSongs = songs;
		mTextColor = ViewUtils.getTitleTextColor(context);
		// Preferences are read once here, so a changed setting only shows in a newly built
		// adapter.
		showArtistName = PrefUtils.getBoolean(mContext, "showArtistName", false);
		useNowAnimation = PrefUtils.getBoolean(mContext, "useNowAnimation", true);
        ignoreCoverEnabled = PrefUtils.isIgnoreCoverEnabled(context);
        mQueueManager = QueueManager.getInstance();
	}

	@Override
	public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(final MaterialViewHolder holder, final int position) {

		Song song = mSongs.get(position);
		holder.title.setText(song.getSongTitle());
		holder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
		// Holders are recycled, so the default color is set on every bind; otherwise a row that
		// once held the current song would keep its highlight.
		holder.title.setTextColor(mTextColor);
		holder.itemView.setActivated(isSelected(position));

		loadAlbumArt(holder.icon, song);
		// The menu captures the song at bind time and reads the row's position when an item is
		// picked, so rows shifted without a rebind still report where they are.
		final PopupMenu popupMenu = buildPopupMenu(holder, holder.menu, song);
		holder.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});

		// Runs after the default title color is applied, so a match overrides it; a non-matching
		// row keeps the default.
		highlightCurrentSong(holder.title, song.getSongID());
	}

	@Override
	public int getItemCount() {
		return mSongs.size();
	}

	/**
	 * Position must lie between 0 and the current size inclusive, or ArrayList.add throws before
	 * the insert is announced.
	 */
	public void add(Song item, int position) {
		mSongs.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * If the item is not in the list, indexOf gives -1 and the removal throws
	 * IndexOutOfBoundsException before any notification.
	 */
	public void remove(Song item) {
		int position = mSongs.indexOf(item);
		mSongs.remove(position);
		notifyItemRemoved(position);
	}

	public void setPopupMenuListener(int popupMenu, OnClickPopupMenuListener
			popupMenuListener) {
		this.mPopupMenuId = popupMenu;
		this.mPopupMenuListener = popupMenuListener;
	}

	public void setHighlightColor(int highlightColor) {
		this.mHighlightColor = highlightColor;
	}

	public void setPlaceholder(boolean use) {
		this.usePlaceholders = use;
	}

	private PopupMenu buildPopupMenu(final MaterialViewHolder holder, final View view, final Song song) {
		PopupMenu popup = new PopupMenu(mContext, view);
		popup.inflate(mPopupMenuId);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null) {
					// The position is read when the item is picked, not at bind time. It can be
					// RecyclerView.NO_POSITION (-1) if the row is being removed or the data
					// changed without a new layout.
					mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
				}
				// Returns false, so the click is reported to PopupMenu as not consumed.
				return false;
			}
		});
		return popup;
	}

	private void highlightCurrentSong(final TextView mTitle, long songID) {
		if (mQueueManager != null) {
			if (songID == mQueueManager.getCurrentSongID()) {
				mTitle.setTextColor(mHighlightColor);
			}
		}
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener
			onItemLongClickListener) {
		this.mOnItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * Takes the title's first character and folds digits into '#'. For example, "99 Luftballons"
	 * gives '#' and "Yesterday" gives 'Y'. An out-of-range element, or an empty title whose
	 * charAt(0) throws StringIndexOutOfBoundsException (a subclass), falls to ' '.
	 */
	@Override
	public Character getCharacterForElement(int element) {

		Character c;

		try {
			c = mSongs.get(element).getSongTitle().charAt(0);
			if (Character.isDigit(c)) {
				c = '#';
			}
		} catch (IndexOutOfBoundsException e) {
			c = ' ';
		}
		return c;
	}

	/**
	 * Skips the disk cache and crops the cover to a circle. When no cover is used, it draws a
	 * default image from the title, and ViewUtils.randomColor is called again on every bind.
	 */
	private void loadAlbumArt(ImageView icon, Song song) {
		CoverGlideBuilder.with(Glide.with(mContext), song)
				.load(ignoreCoverEnabled)
				.skipDiskCache()
				.transformImage(new CircularTransformation(mContext))
				.defaultImage(song.getSongTitle(), usePlaceholders, ViewUtils.randomColor(mContext))
				.into(icon);
	}

	/**
	 * Caches the row's views once per inflated layout and forwards taps and long presses on the
	 * whole row to the adapter's listeners.
	 */
	public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		private final TextView title;
		private final TextView content;
		private final ImageView icon;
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
		public void onClick(View view) {
			if (mOnItemClickListener != null) {
				// No AdapterView exists here, so listeners get null as the parent and 0 as the id
				// and must rely on the view and position only.
				mOnItemClickListener.onItemClick(null, view, getAdapterPosition(), 0);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// A long press counts as handled only when a listener is set and returns true;
			// otherwise false lets the platform continue its own handling.
			boolean consumed = false;
			if (mOnItemLongClickListener != null) {
				consumed = mOnItemLongClickListener.onItemLongClick(null, view, getAdapterPosition(), 0);
			}
			return consumed;
		}
	}
}
