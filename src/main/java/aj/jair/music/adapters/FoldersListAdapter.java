/*
 * Shows a list of files and folders in a RecyclerView, with one row per File in the caller's list,
 * and the adapter reads and changes that list in place. Binding a row fills in the name, a size or
 * folder label and an icon, then builds a new popup menu for the row's overflow button. Row taps
 * and menu picks go to listeners that the caller sets. Both listeners are read when the event
 * fires, so they can be set after the adapter is attached. The scrollbar asks for a letter for
 * each row through getCharacterForElement.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.glide.cover.AudioCover;
import aj.jair.music.glide.cover.AudioCoverSignature;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.view.CircularTransformation;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.io.File;
import java.util.List;

public class FoldersListAdapter extends RecyclerView.Adapter<FoldersListAdapter.MaterialViewHolder>
        implements INameableAdapter {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnClickPopupMenuListener mPopupMenuListener;

    private int mLastPosition = -1;
    private Context mContext;
    /**
     * Backing list shared with the caller; remove changes it directly and tells the RecyclerView
     * which row went away.
     */
    private List<File> mFiles;
    private int mPopupMenuId;
    /**
     * The title color is computed once in the constructor and applied on every bind, so a later
     * theme change only shows up in a new adapter.
     */
    private int mTextColor;
    private final boolean useNowAnimation;

    public FoldersListAdapter(Context context, List<File> files) {
        mContext = context;
        mFiles = files;
        mTextColor = ViewUtils.getTitleTextColor(context);
        useNowAnimation = PrefUtils.getBoolean(context,
                "useNowAnimation", true);
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row_layout, parent, false);
        return new MaterialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder materialViewHolder, final int position) {
        final File file = mFiles.get(position);

        materialViewHolder.title.setTextColor(mTextColor);
        materialViewHolder.title.setText(file.getName());

        // Folders show a fixed label and files show their length in readable form; for example, a
        // 2048-byte file passes 2048 to readableFileSize.
        String text = file.isDirectory() ? mContext.getString(R.string.directoryTitle)
                : Utilities.readableFileSize(file.length());
        materialViewHolder.content.setText(text);

        loadArtwork(materialViewHolder.icon, file);

        // Directories get the album menu, files the menu set by the caller
        final PopupMenu popupMenu = buildPopupMenu(
                file.isFile() ? mPopupMenuId : R.menu.album_popup,
                materialViewHolder, materialViewHolder.menu);

        // The click listener is replaced on each bind, so a recycled row opens the menu built for
        // its current file, not the one from its previous file.
        materialViewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    /**
     * Folders get a static icon. Audio files get a cover loaded through Glide and cut to a circle,
     * with the note icon shown while loading or on error. Disk caching is off, and the cache
     * signature is built from the file's path.
     */
    private void loadArtwork(ImageView icon, File file) {
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.ic_row_folder);
        } else {
            Glide.with(mContext)
                    .load(new AudioCover(file.getPath()))
                    .placeholder(R.drawable.ic_row_audiotrack)
                    .error(R.drawable.ic_row_audiotrack)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .bitmapTransform(new CircularTransformation(mContext))
                    .signature(new AudioCoverSignature(file.getPath()))
                    .into(icon);
        }
        // The tint is set after both branches, so folder icons and audio icons both get the title
        // color.
        ViewUtils.setIconTint(icon, ViewUtils.getTitleTextColor(mContext));
    }

    /**
     * An item that is not in the list is ignored. The index is taken before removal because
     * notifyItemRemoved needs the row's old position. List.remove(Object) drops the first equal
     * entry, which is the same one indexOf found.
     */
    public void remove(File item) {
        if (mFiles.contains(item)) {
            int position = mFiles.indexOf(item);
            mFiles.remove(item);
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setPopupMenuListener(
            int popupMenuId, OnClickPopupMenuListener popupMenuListener) {
        this.mPopupMenuId = popupMenuId;
        this.mPopupMenuListener = popupMenuListener;
    }

    /**
     * A new menu is built on every bind. The position is the row's when an item is picked, and
     * the item argument is always null here. The listener is read at click time, so it can be set
     * after binding.
     */
    private PopupMenu buildPopupMenu(int popupMenuId, final MaterialViewHolder holder, final View view) {
        final PopupMenu popup = new PopupMenu(
                mContext, view);
        popup.inflate(popupMenuId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPopupMenuListener != null) {
                    mPopupMenuListener.onMenuItemClick(holder.getAdapterPosition(), item, null, view);
                }
                return false;
            }
        });
        return popup;
    }

    @Override
    public Character getCharacterForElement(int element) {
        Character c;
        try {
            // An empty name makes charAt throw StringIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException, so it also lands in the catch. A name like "01 Intro.mp3"
            // yields '0', which becomes '#', so all names that start with a digit share one
            // bucket.
            c = mFiles.get(element).getName().charAt(0);
            if (Character.isDigit(c))
                c = '#';
        } catch (IndexOutOfBoundsException e) {
            // An index past the end of the list gives a blank letter.
            c = ' ';
        }
        return c;
    }

    /**
     * Holds the row's views, found once when the holder is created; the whole row is the click
     * target.
     */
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
                // The parent is passed as null and the id as 0. getAdapterPosition gives the row's
                // current place, which can be RecyclerView.NO_POSITION while the row is being
                // removed.
                mOnItemClickListener.onItemClick(null, v, getAdapterPosition(), 0);
            }
        }
    }
}
