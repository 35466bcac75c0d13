/*
 * Lists playlists in a RecyclerView, with a name, a track count and an icon in each row. The row
 * at index 0 gets a fixed red heart and no overflow menu. Every other row gets a round letter icon
 * and a popup menu, and picks from that menu go to the caller's listener. The playlist list is
 * shared with the caller and changed in place by add and remove.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.model.Playlist;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.TextDrawable;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.MaterialViewHolder> {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    private Context mContext;
    private ArrayList<Playlist> mPlaylist;
    private int mPopupMenuId;

    public PlaylistListAdapter(Context context, ArrayList<Playlist> playlist) {
        mContext = context;
        mPlaylist = playlist;
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.songs_row_layout, parent, false);
        return new MaterialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder materialViewHolder, final int position) {
        final Playlist currentPlaylist = mPlaylist.get(position);

        materialViewHolder.title.setText(currentPlaylist.getPlaylistName());
        final Resources resources = mContext.getResources();
        // The track count both picks the plural form and fills in the number; for example, 1
        // selects the singular string and 5 selects the plural one with 5 in it.
        materialViewHolder.content.setText(resources.getQuantityString(R.plurals.noOfSongs,
                currentPlaylist.getNoOfTracks(), currentPlaylist.getNoOfTracks()));

        // The first entry is the favourites playlist: fixed icon and no menu
        if (position == 0) {
            // INVISIBLE keeps the button's space, so this row lines up with the others.
            materialViewHolder.menu.setVisibility(View.INVISIBLE);
            materialViewHolder.icon.setImageResource(R.drawable.ic_favorite);
            // Favourites are chosen by index alone, so whatever playlist sits at index 0 gets this
            // look.
            materialViewHolder.icon.setColorFilter(ContextCompat.getColor(mContext, R.color.materialRed));
        } else {
            // Each branch resets what the other sets, because a holder recycled from row 0 would
            // still have a hidden menu and a red tint.
            materialViewHolder.menu.setVisibility(View.VISIBLE);
            final PopupMenu popupMenu = buildPopupMenu(materialViewHolder, materialViewHolder.menu);
            materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            try {
                // Removes the red tint that a recycled favourites row may have left.
                materialViewHolder.icon.clearColorFilter();
                // A name such as "Road Trip" gives a round icon showing "R" on a color from
                // ViewUtils.randomColor.
                TextDrawable drawable = TextDrawable.builder()
                        .buildRound(String.valueOf(currentPlaylist.getPlaylistName().charAt(0)),
                                ViewUtils.randomColor(mContext));
                materialViewHolder.icon.setImageDrawable(drawable);
            } catch (NullPointerException | StringIndexOutOfBoundsException e) {
                materialViewHolder.icon.setImageResource(R.drawable.ic_default_cover_round);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPlaylist.size();
    }

    /**
     * The position must be within 0..size; inserting at 0 moves the new playlist into the
     * favourites slot on screen.
     */
    public void add(Playlist item, int position) {
        mPlaylist.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The item must be present; its index is used both to remove it and to notify the
     * RecyclerView.
     */
    public void remove(Playlist item) {
        int position = mPlaylist.indexOf(item);
        mPlaylist.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setPopupMenuListener(int popupMenuId,
                                     OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = popupMenuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    private PopupMenu buildPopupMenu(final MaterialViewHolder holder, final View view) {
        final PopupMenu popup = new PopupMenu(mContext, view);
        popup.inflate(mPopupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null) {
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, null, view);
                }
                return false;
            }
        });
        // Clears the anchor's selected state when the menu closes, whether by a pick or by
        // dismissal.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (view != null) {
                    view.setSelected(false);
                }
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
            convertView.setOnClickListener(this);

            icon = (ImageView) convertView.findViewById(android.R.id.icon);
            title = (TextView) convertView.findViewById(android.R.id.title);
            content = (TextView) convertView.findViewById(android.R.id.content);

            menu = convertView.findViewById(R.id.card_header_button_overflow);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
