/*
 * Lists artist search results in a RecyclerView using a row layout with no icon, showing each
 * artist's name and album count. On each bind, the first occurrence of mQuery in the name is
 * colored with mHighlightColor, and a new overflow PopupMenu is built from mPopupMenuId. Row
 * clicks reach an AdapterView.OnItemClickListener and menu choices reach an
 * OnClickPopupMenuListener, each with the adapter position read at click time. The menu listener
 * gets a null song because these rows hold artists. Call setQuery, setHighlightColor and
 * setPopupMenuListener before rows bind.
 */
package aj.jair.music.adapters.search;

import aj.jair.music.R;
import aj.jair.music.model.Artist;
import aj.jair.music.receiver.OnClickPopupMenuListener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class SearchArtistListAdapter extends RecyclerView.Adapter<SearchArtistListAdapter.MaterialViewHolder> implements INameableAdapter {
    private final Context mContext;
    private ArrayList<Artist> mArtists;
    private int mPopupMenuId;
    private OnClickPopupMenuListener mPopupMenuListener;
    private int mHighlightColor;
    private String mQuery;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public SearchArtistListAdapter(Context context, ArrayList<Artist> artists) {
        this.mContext = context;
        this.mArtists = artists;
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MaterialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.noicon_row_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder holder, final int position) {
        final Artist artist = mArtists.get(position);
        holder.title.setText(artist.getArtistName());
        // Highlighting runs right after setText so the span lands on this bind's text, and a
        // recycled row never keeps the previous artist's span.
        highlightTheText((Spannable) holder.title.getText());
        // Counts above 1 use album_title, and every other count, including 0, uses album_singular;
        // for example, 3 albums gives "3 " followed by the album_title string.
        String content = artist.getAlbumCount() + " " + mContext.getString(artist.getAlbumCount() > 1 ? R.string.album_title :
                R.string.album_singular);
        holder.content.setText(content);
        final PopupMenu popupMenu = buildPopupMenu(holder, holder.menu);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArtists.size();
    }

    public void add(Artist item, int position) {
        mArtists.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Artist item) {
        // indexOf finds the row to notify, so the artist must be in the list; an index of -1 makes
        // remove throw.
        int position = mArtists.indexOf(item);
        mArtists.remove(position);
        notifyItemRemoved(position);
    }

    public void setPopupMenuListener(int menuId, OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = menuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.mHighlightColor = highlightColor;
    }

    public void setQuery(String query) {
        this.mQuery = query;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Gives the index letter for the scroll bar: the first character of the artist name, or '#'
     * when that character is a digit, or ' ' when element is out of range or the name is empty.
     */
    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            c = mArtists.get(element).getArtistName().charAt(0);
            if (Character.isDigit(c))
                c = '#';
        } catch (IndexOutOfBoundsException e) {
            c = ' ';
        }
        return c;
    }

    /**
     * Only lowercase query text can match, because the name is lowercased and mQuery is not. With
     * no match, startPos is -1, setSpan throws, and the catch only logs, leaving the name without
     * a highlight.
     */
    protected void highlightTheText(Spannable wordToSpan) {
        String lowerCaseWordToSpan = wordToSpan.toString().toLowerCase();
        int startPos = lowerCaseWordToSpan.indexOf(mQuery);
        try {
            wordToSpan.setSpan(new ForegroundColorSpan(mHighlightColor), startPos, startPos + mQuery.length(), Spannable.SPAN_INTERMEDIATE);
        } catch (Exception e) {
            Log.d("AJ", "Result highlighting failed due to position failure");
        }
    }

    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, View view) {
        final PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The song argument is null because these rows hold artists, so menu listeners get
                // no Song from this adapter.
                if (mPopupMenuListener != null)
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, null, view);
                return false;
            }
        });
        return popup;
    }

    public class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title, content;
        private final View menu;

        public MaterialViewHolder(View rowView) {
            super(rowView);
            // The whole row is the click target; the overflow menu view gets its own listener at
            // bind time.
            rowView.setOnClickListener(this);

            title = (TextView) rowView.findViewById(android.R.id.title);
            content = (TextView) rowView.findViewById(android.R.id.content);
            menu = rowView.findViewById(R.id.card_header_button_overflow);
        }


        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
        }
    }
}
