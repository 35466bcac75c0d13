/*
 * A list adapter for a playlist's songs, reading and changing the caller's list directly. Each row
 * shows a theme-dependent drag handle, the title, the artist or album, and an overflow menu. The
 * title is highlighted when the song's id matches the service's current song. getPosition, insert
 * and remove act only on mSongs and send no change notification, so the caller must notify the
 * list afterwards. setPopupMenuListener supplies the menu resource and must be called before rows
 * are built.
 */
package aj.jair.music.adapters;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The {@link android.widget.ListAdapter} for the songs of a playlist.
 */
public class PlaylistSongsListAdapter extends ArrayAdapter<Song> {

	/**
	 * The caller's list itself is held, not a copy, so changes on either side are seen by both.
	 */
	private ArrayList<Song> mSongs;

	private LayoutInflater mInflater;

	private OnClickPopupMenuListener mPopupMenuListener;
	/**
	 * The menu resource inflated for every row; it stays 0 until setPopupMenuListener is called.
	 */
	private int mPopupMenuId;

	private final int mDragHandleIcon;
	private int mTextColor;
	/**
	 * Stays 0 until setHighlightColor is called.
	 */
	private int mHighlightColor;
	private final boolean showArtistName;
	/**
	 * May be null; colorTitle checks for that before comparing ids.
	 */
	private final MusicPlaybackService mPlaybackService;

	/**
	 * Constructor.
	 *
	 * @param context The context.
	 */
	public PlaylistSongsListAdapter(FragmentActivity context, ArrayList<Song> songs, boolean isDarkTheme) {
		// The parent gets no list, so its own storage stays empty; every accessor here reads
		// mSongs instead.
		super(context, 0);
		mSongs = songs;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextColor = context.getResources().getColor(isDarkTheme ? android.R.color.white : android.R.color.black);
		mDragHandleIcon = isDarkTheme ? R.drawable.drag_handle_dark : R.drawable.drag_handle;
		// The preference is read once, so a change only shows in a newly created adapter.
		showArtistName = PrefUtils.getBoolean(context, "showArtistName", false);
		mPlaybackService = Utilities.getMusicService(context);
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
		// Matches through Song.equals and returns -1 when the song is absent.
		return mSongs.indexOf(item);
	}

	@Override
	public void remove(Song object) {
		// Removes only the first equal song, and sends no change notification.
		mSongs.remove(object);
	}

	@Override
	public void insert(Song object, int index) {
		// index must lie from 0 to size() inclusive, or ArrayList throws
		// IndexOutOfBoundsException.
		mSongs.add(index, object);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a song's id changes whenever rows above it are inserted,
		// removed or moved.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
		final MaterialViewHolder materialViewHolder;

		// When convertView is not null, we can reuse it directly, there is no need to reinflate it. We only inflate a
		// new View when the convertView supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.queue_row_layout, null);

			// Creates a ViewHolder and store references to the children views we want to bind data to.
			materialViewHolder = new MaterialViewHolder();
            materialViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
            materialViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
            materialViewHolder.content = (TextView) convertView.findViewById(android.R.id.content);
            materialViewHolder.menu = convertView.findViewById(R.id.card_header_button_overflow);

			convertView.setTag(materialViewHolder);
		} else {
			// Get the ViewHolder back to get fast access to TextView.
			materialViewHolder = (MaterialViewHolder) convertView.getTag();
		}

		final Song song = getItem(position);

		// Bind the data efficiently with the holder.
        materialViewHolder.title.setText(song.getSongTitle());
        // With showArtistName false (the default), the second line shows the album; with it true,
        // the second line shows the artist.
        materialViewHolder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
        // A recycled row may still carry the highlight from an earlier song, so the base color is
        // set first and colorTitle may then override it.
        materialViewHolder.title.setTextColor(mTextColor);

        colorTitle(materialViewHolder.title, song.getSongID());

        materialViewHolder.icon.setImageResource(mDragHandleIcon);

        // A new popup is built on every bind, so it captures this row's position and song, not
        // those of the row the view last showed.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

		return convertView;
	}

	public void setPopupMenuListener(int popupMenuId, OnClickPopupMenuListener popupMenuListener) {
		mPopupMenuId = popupMenuId;
		mPopupMenuListener = popupMenuListener;
	}

	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}

	private PopupMenu buildPopupMenu(final int position, final View view, final Song song) {
		PopupMenu popup = new PopupMenu(getContext(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(mPopupMenuId, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null)
					mPopupMenuListener.onMenuItemClick(position, item, song, view);
				// Returning false reports the click as not consumed by this listener.
				return false;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				// On dismiss, the anchor view is deselected.
				if(view != null)
					view.setSelected(false);
			}
		});

		return popup;
	}

	/**
	 * Highlights only the row whose song id equals the id the service reports as current.
	 */
	private void colorTitle(TextView mTitle, long id) {
		if (mPlaybackService != null && id == mPlaybackService.getSongID())
			mTitle.setTextColor(mHighlightColor);
	}

	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	static class MaterialViewHolder {
		TextView title, content;
		View menu;
		ImageView icon;
	}
}
