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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists an artist's songs with title and album. Rows are read from mSongs, not from ArrayAdapter's
 * own storage.
 */
public class ArtistSongsListAdapter extends ArrayAdapter<Song> {

	private Context mContext;
    /**
     * Highest position animated so far; -1 lets row 0 animate.
     */
    private int mLastPosition = -1;

    private ArrayList<Song> mSongs;

	private LayoutInflater mInflater;

	private OnClickPopupMenuListener mPopupMenuListener;
	private int mPopupMenuId;

	private int mTextColor;
	private int mHighlightColor;
	private final boolean useNowAnimation;
	private final MusicPlaybackService mPlaybackService;

	public ArtistSongsListAdapter(FragmentActivity context, ArrayList<Song> songs, boolean isDarkTheme) {
		// ArrayAdapter's internal list stays empty; getCount and getItem read mSongs.
		super(context, 0);

		mContext = context;
		mSongs = songs;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextColor = mContext.getResources().getColor(isDarkTheme ? android.R.color.white : android.R.color.black);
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

	@Override
	public void insert(Song object, int index) {
		// Changes only mSongs and sends no notification, so the caller must call
		// notifyDataSetChanged.
		mSongs.add(index, object);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#remove(java.lang.Object)
	 */
	@Override
	public void remove(Song object) {
		// The row leaves mSongs first, so the change notification that super.remove sends comes
		// with the new count.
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
			convertView = mInflater.inflate(R.layout.noicon_row_layout, null);

			// Creates a ViewHolder and store references to the children views we want to bind data to.
			materialViewHolder = new MaterialViewHolder();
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
        materialViewHolder.content.setText(song.getSongAlbum());
        // Reset every bind so a recycled row drops a highlight left from another song.
        materialViewHolder.title.setTextColor(mTextColor);

        colorTitle(materialViewHolder.title, song.getSongID());

        // Rebuilt on every bind so the listener matches this row's current position and song.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu, song);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        if (useNowAnimation) {
            // Rows animate only the first time they appear further down than any row shown before.
            if (position > mLastPosition) {
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom);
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
		PopupMenu popup = new PopupMenu(mContext, view);
		// Needs mPopupMenuId set through setPopupMenuListener before rows are built.
		popup.inflate(mPopupMenuId);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mPopupMenuListener != null)
					mPopupMenuListener.onMenuItemClick(position, item, song, view);
				// The click is reported as not consumed.
				return false;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				if(view != null)
					view.setSelected(false);
			}
		});

		return popup;
	}

	/**
	 * Only applies the highlight; the base color is set first in getView.
	 */
	private void colorTitle(TextView mTitle, long id) {
		if (mPlaybackService != null && id == mPlaybackService.getSongID())
			mTitle.setTextColor(mHighlightColor);
	}

	static class MaterialViewHolder {
		TextView title, content;
		View menu;
	}
}
