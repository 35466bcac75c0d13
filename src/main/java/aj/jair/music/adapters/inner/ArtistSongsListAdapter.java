/*
 * Binds an artist's songs into icon-less RecyclerView rows, each showing the title, the album name
 * and an overflow popup menu. The title is recolored when the song's ID matches the queue's
 * current song. Row taps go to an item-click listener, and menu picks go to a popup listener with
 * the row's position, menu item, song and anchor view. The popup menu id is read at each bind, so
 * setPopupMenuListener has to run before the first bind. Preferences are read once in the
 * constructor.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class ArtistSongsListAdapter extends RecyclerView.Adapter<ArtistSongsListAdapter.MaterialViewHolder> {

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private int		mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;

    private Context mContext;

	/**
	 * Held by reference, so add and remove also change the list the caller passed in.
	 */
	private ArrayList<Song> mSongs;
    private int mHighlightColor;
    private int mTextColor;
    private final boolean useNowAnimation;
    private final QueueManager mQueueManager;

	public ArtistSongsListAdapter(FragmentActivity context, ArrayList<Song> songs, boolean isDarkTheme) {
        mContext = context;
        mSongs = songs;
        mTextColor = ViewUtils.getTitleTextColor(context);
        useNowAnimation = PrefUtils.getBoolean(context, "useNowAnimation", true);
        mQueueManager = QueueManager.getInstance();
	}

	@Override
	public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.noicon_row_layout, parent, false));
	}

	@Override
	public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
		final Song song = mSongs.get(position);
        holder.title.setText(song.getSongTitle());
        holder.content.setText(song.getSongAlbum());
        // Rows are recycled, so the default color is set each bind before the highlight check may
        // override it.
        holder.title.setTextColor(mTextColor);

        // Only sets the highlight color on a match; a non-matching row keeps the default set just
        // above.
        highlightCurrentSong(holder.title, song.getSongID());

		// The menu reads the row's position when an item is picked, so inserts or removals without
		// a rebind don't leave it stale.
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
	 * Position must lie between 0 and the current size inclusive, or ArrayList.add throws.
	 */
	public void add(Song item, int position) {
		mSongs.add(position, item);
		notifyItemInserted(position);
	}

	/**
	 * If the item is absent, indexOf returns -1 and the removal throws IndexOutOfBoundsException
	 * before notifying.
	 */
	public void remove(Song item) {
		int position = mSongs.indexOf(item);
		mSongs.remove(position);
		notifyItemRemoved(position);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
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
					// The adapter position is read at pick time and can be
					// RecyclerView.NO_POSITION (-1) during a pending removal or data change.
					mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, song, view);
				}
				// Returning false reports the click as not consumed to PopupMenu.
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

	/**
	 * Caches the title, album and menu views once per inflated layout and forwards row taps to the
	 * adapter's item-click listener.
	 */
	public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView title;
		private final TextView content;
		private final View menu;

		public MaterialViewHolder(View convertView) {
			super(convertView);
			convertView.setOnClickListener(this);
			title = (TextView) convertView.findViewById(android.R.id.title);
			content = (TextView) convertView.findViewById(android.R.id.content);
			menu = convertView.findViewById(R.id.card_header_button_overflow);
		}

		@Override
		public void onClick(View view) {
			if (mOnItemClickListener != null) {
				// There is no AdapterView, so the listener gets null as the parent and 0 as the
				// id, with only the view and position to go on.
				mOnItemClickListener.onItemClick(null, view, getAdapterPosition(), 0);
			}
		}
	}
}
