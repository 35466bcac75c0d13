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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists an album's tracks with number, title and artist. Rows are read from mSongs, not from
 * ArrayAdapter's own storage.
 */
public class AlbumSongsListAdapter extends ArrayAdapter<Song> {

	/**
	 * Highest position animated so far; -1 lets row 0 animate on first display.
	 */
	private int mLastPosition = -1;

	private ArrayList<Song> mSongs;

	private LayoutInflater mInflater;

	private OnClickPopupMenuListener mPopupMenuListener;
	private int mPopupMenuId;

	private int mTextColor;
	private int mHighlightColor;
	private final MusicPlaybackService mPlaybackService;
	private final boolean useNowAnimation;

	public AlbumSongsListAdapter(FragmentActivity context, ArrayList<Song> songs, boolean isDarkTheme) {
		// No resource and no list are passed, so ArrayAdapter's internal list stays empty and all
		// reads go through the overridden methods.
		super(context, 0);

		mSongs = songs;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextColor = context.getResources().getColor(isDarkTheme ? android.R.color.white : android.R.color.black);
		useNowAnimation = PrefUtils.getBoolean(context, "useNowAnimation", true);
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
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#remove(java.lang.Object)
	 */
	@Override
	public void remove(Song object) {
		// The row is removed from mSongs first; super.remove then finds nothing in the empty
		// internal list but still sends the change notification with the new count.
		mSongs.remove(object);
		super.remove(object);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
		final MaterialViewHolder materialViewHolder;

		// When convertView is not null, we can reuse it directly, there is no need to reinflate it. We only inflate a
		// new View when the convertView supplied by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.albumlist_row_layout, null);

			// Creates a ViewHolder and store references to the children views we want to bind data to.
			materialViewHolder = new MaterialViewHolder();
            materialViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
            materialViewHolder.content = (TextView) convertView.findViewById(android.R.id.content);
            materialViewHolder.number = (TextView) convertView.findViewById(R.id.number);
            materialViewHolder.menu = convertView.findViewById(R.id.card_header_button_overflow);

			convertView.setTag(materialViewHolder);
		} else {
			// Get the ViewHolder back to get fast access to TextView.
			materialViewHolder = (MaterialViewHolder) convertView.getTag();
		}

		final Song song = getItem(position);

		// Bind the data efficiently with the holder.
        materialViewHolder.title.setText(song.getSongTitle());
        materialViewHolder.content.setText(song.getSongArtist());
        // Reset to the base color on every bind, because a recycled row may still carry the
        // highlight from another song.
        materialViewHolder.title.setTextColor(mTextColor);

        int trackNumber = song.getSongNumber();

        // Only the last three digits are kept above 1000, e.g. 2005 shows as 5; exactly 1000 is
        // left as is.
        if (trackNumber > 1000) {
            trackNumber = trackNumber % 1000;
        }

        // Zero or negative track numbers show the separator string instead of a number.
        materialViewHolder.number.setText(trackNumber > 0 ? Integer.toString(trackNumber) : getContext().getString(R.string.app_widget_text_separator));

        colorTitle(materialViewHolder.title, song.getSongID());

        // A fresh popup is built on every bind so its listener captures this row's position and
        // song, not those of the row's previous use.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

		if (useNowAnimation) {
			// Only rows past the furthest one already shown animate, so scrolling back up does not
			// replay the animation.
			if (position > mLastPosition) {
				final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.up_from_bottom);
				convertView.startAnimation(animation);
				mLastPosition = position;
			}
		}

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
		// mPopupMenuId must be set through setPopupMenuListener before the first getView.
		inflater.inflate(mPopupMenuId, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null)
					mPopupMenuListener.onMenuItemClick(position, item, song, view);
				// The click is reported as not consumed.
				return false;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				// Clears the overflow button's selected state once the menu closes.
				if (view != null)
					view.setSelected(false);
			}
		});

		return popup;
	}

	/**
	 * Only ever applies the highlight; getView sets the base color beforehand.
	 */
	private void colorTitle(TextView mTitle, long id) {
		if (mPlaybackService != null && id == mPlaybackService.getSongID())
			mTitle.setTextColor(mHighlightColor);
	}

    static class MaterialViewHolder {
        TextView title, number, content;
        View menu;
    }
}
