/*
 * Shows songs as plain tappable rows of title, a second line and a formatted duration, with no
 * artwork or menu. The second line is the artist when the "showArtistName" preference was true at
 * construction, and the album otherwise. Taps report the row's adapter position through an
 * AdapterView.OnItemClickListener. getCharacterForElement gives the fast-scroll letter from the
 * song title.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class ChooseTrackAdapter extends RecyclerView.Adapter<ChooseTrackAdapter.MaterialViewHolder> implements INameableAdapter {

    /**
     * Read once in the constructor with a default of false, so the artist is shown only when the
     * preference is explicitly true.
     */
    private final boolean showArtistName;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * The caller's list is kept by reference, not copied.
     */
    private ArrayList<Song> mSongs;
    private int mTextColor;

    public ChooseTrackAdapter(FragmentActivity activity, ArrayList<Song> songs) {
        mSongs = songs;
        mTextColor = ViewUtils.getTitleTextColor(activity);
        showArtistName = PrefUtils.getBoolean(activity, "showArtistName", false);
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_track_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MaterialViewHolder holder, final int position) {
        final Song song = mSongs.get(position);
        holder.title.setText(song.getSongTitle());
        holder.content.setText(showArtistName ? song.getSongArtist() : song.getSongAlbum());
        holder.title.setTextColor(mTextColor);
        // The duration goes through Utilities.milliSecondsToTimer before display.
        holder.duration.setText(Utilities.milliSecondsToTimer(song.getDuration()));
    }

    @Override public int getItemCount() {
        return mSongs.size();
    }

    /**
     * The listener is read at tap time, so it can be set after rows bind.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            c = mSongs.get(element).getSongTitle().charAt(0);
            if (Character.isDigit(c))
                c = '#';
        } catch (IndexOutOfBoundsException e) {
            c = ' ';
        }
        return c;
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title;
        private final TextView content;
        private final TextView duration;

        public MaterialViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(this);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);
            // The duration text sits in the android.R.id.text1 view of the row layout.
            duration = (TextView) convertView.findViewById(android.R.id.text1);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The parent is null and the id is 0. The position is whatever
                // getAdapterPosition() reports at tap time.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
