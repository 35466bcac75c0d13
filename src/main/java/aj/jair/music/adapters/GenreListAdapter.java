/*
 * Binds each Genre to a songs_row_layout row showing its name, its song count and a round letter
 * badge. A tap on the row reaches the item-click listener with the holder's current adapter
 * position. A tap on the overflow button shows a popup built at bind time from the menu id given
 * to setPopupMenuListener, which reports the bound position. Both listeners are optional fields
 * that the inner view holder and the popups read when a click happens.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.model.Genre;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.TextDrawable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

/**
 * Lists genres with a letter badge and their number of songs; the scrollbar letter comes from the
 * genre name.
 */
public class GenreListAdapter extends RecyclerView.Adapter<GenreListAdapter.MaterialViewHolder> implements INameableAdapter {

    /**
     * Stays null until set, and taps on rows are ignored while it is null.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    private Context mContext;
    /**
     * The list is kept as passed, and getItemCount and every bind read it directly.
     */
    private ArrayList<Genre> mGenres;
    /**
     * It is read in buildPopupMenu on each bind, so it must be set before rows are bound; a later
     * change affects only rows bound after it.
     */
    private int mPopupMenuId;

    public GenreListAdapter(Context context, ArrayList<Genre> genres) {
        mContext = context;
        mGenres = genres;
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_row_layout, parent, false);
        return new MaterialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder materialViewHolder, final int position) {
        final Genre genre = mGenres.get(position);

        materialViewHolder.title.setText(genre.getGenreName());
        // The count is passed twice: once to pick the plural form, once to fill the placeholder.
        materialViewHolder.content.setText(mContext.getResources().getQuantityString(R.plurals.noOfSongs,
                genre.getNoOfSongs(), genre.getNoOfSongs()));

        // A new popup is made on every bind and keeps the position the row had at that moment.
        final PopupMenu popupMenu = buildPopupMenu(position, materialViewHolder.menu);
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        // A null name throws NullPointerException and an empty name throws
        // StringIndexOutOfBoundsException; either one falls back to the default round cover.
        try {
            // The badge uses the genre's first letter with a colour picked anew on each bind.
            TextDrawable drawable = TextDrawable.builder()
                    .buildRound(String.valueOf(genre.getGenreName().charAt(0)),
                            ViewUtils.randomColor(mContext));
            materialViewHolder.icon.setImageDrawable(drawable);
        } catch (NullPointerException | StringIndexOutOfBoundsException e) {
            materialViewHolder.icon.setImageResource(R.drawable.ic_default_cover_round);
        }
    }

    @Override
    public int getItemCount() {
        return mGenres.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setPopupMenuListener(int popupMenuId,
                                     OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = popupMenuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    /**
     * First letter of the genre name, digits grouped under '#'; an empty name or an out-of-range
     * index gives a blank.
     */
    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            // "Rock" gives 'R' and "80s Pop" gives '#'. An empty name throws
            // StringIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException,
            // so it also ends up as a blank.
            c = mGenres.get(element).getGenreName().charAt(0);
            if (Character.isDigit(c))
                c = '#';
        } catch (IndexOutOfBoundsException e) {
            c = ' ';
        }
        return c;
    }

    /**
     * The listener gets no song; the caller reads the genre by position.
     */
    private PopupMenu buildPopupMenu(final int position, final View view) {
        final PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null) {
                    mPopupMenuListener.onMenuItemClick(position, item, null, view);
                }
                // Returning false leaves the click not marked as handled.
                return false;
            }
        });
        return popup;
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;

        private final TextView title;
        private final TextView content;

        private final View menu;

        public MaterialViewHolder(View convertView) {
            super(convertView);
            // The whole row is the click target, while the overflow button has its own listener
            // set in onBindViewHolder.
            convertView.setOnClickListener(this);

            icon = (ImageView) convertView.findViewById(android.R.id.icon);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);

            menu = convertView.findViewById(R.id.card_header_button_overflow);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The parent and id are passed as null and 0, so a listener must use only the
                // position.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
