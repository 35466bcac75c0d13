/*
 * A multi-choice grid adapter for song cards from the cardslib library that also provides an
 * A-to-Z fast-scroll index. mSongs is read by card position, so it has to stay in the same order
 * as the cards. While an action mode runs, onItemCheckedStateChanged keeps two selections: Uris of
 * selected songs whose files exist, used for sharing, and the Song objects, used for delete,
 * playlist and queue actions. Both lists are recreated each time an action mode starts. The
 * playlist dialog is shown with the manager passed to setFragmentManager.
 */
package aj.jair.music.adapters;

import aj.jair.music.R;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.index.StringMatcher;
import aj.jair.music.model.Song;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueHandle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SectionIndexer;
import android.widget.Toast;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayMultiChoiceAdapter;
import it.gmariotti.cardslib.library.view.base.CardViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IndexGridCardArrayAdapter extends CardGridArrayMultiChoiceAdapter implements SectionIndexer {

    private ArrayList<Song> mSongs;
    /**
     * Section 0, "#", stands for titles that start with a digit. Sections 1 to 26 are the letters.
     */
    private final String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private ActionMode mActionMode;
    private ArrayList<Song> mSelected;
    private ArrayList<Uri> files;
    private FragmentManager fragmentManager;

    public IndexGridCardArrayAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }

    public IndexGridCardArrayAdapter(Context mContext, List<Card> mCards, ArrayList<Song> songs) {
        super(mContext, mCards);
        this.mSongs = songs;
    }

    /**
     * Starts at the requested section and walks back toward section 0. For each section it scans
     * the cards in order and returns the first card whose title's first character StringMatcher
     * matches. For example, asking for 'C' when no title starts with C returns the first B title.
     * If nothing matches, the result is 0. Every title must be non-empty, because charAt(0) is
     * read.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < (getCount()); j++) {
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(getItem(j).getTitle().charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(getItem(j).getTitle().charAt(0)),
                            String.valueOf(mSections.charAt(i))))
                        return j;
                }

            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns 27 one-character strings, "#" followed by "A" through "Z".
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }


    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        super.onCreateActionMode(actionMode, menu);
        mActionMode = actionMode;
        actionMode.getMenuInflater().inflate(R.menu.cab_send, menu);
        // Fresh lists each time so selections from a previous action mode do not carry over.
        // onItemCheckedStateChanged writes into these lists.
        files = new ArrayList<>();
        mSelected = new ArrayList<>();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.menu_share:
                MusicUtils.sendFile(getContext(), files);
                break;
            case R.id.menu_delete:
                // The selection must outlive the dialog: discardSelectedItems ends the action mode
                // once the delete is confirmed.
                deleteDialog();
                return false;
            case R.id.add_to_playlist:
                // Collects the selected songs' IDs for the playlist dialog.
                ArrayList<Long> mIds = new ArrayList<>();
                for (Song song : mSelected) {
                    mIds.add(song.getSongID());
                }
                PlaylistDialog.newInstance(mIds).show(getFragmentManager(), "TAG");
                break;
            case R.id.add_to_queue:
                QueueHandle.addSongs(mSelected);
                Toast.makeText(mContext, R.string.added_to_queue, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Every other action item ends the action mode here.
        mActionMode.finish();
        return false;
    }

    /**
     * On OK, deletes the selected songs by ID through MusicUtils, then removes their cards and
     * ends the action mode. "No" only closes the dialog.
     */
    protected void deleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<Long> songList = new ArrayList<>();
                        for (Song song : mSelected) {
                            songList.add(song.getSongID());
                        }
                        MusicUtils.deleteTracks(getContext(), songList);
                        discardSelectedItems();
                    }
                })
                .setNegativeButton(android.R.string.no, null);    // no need to do anything if they say "No".
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Removes each selected card from the adapter, then ends the action mode that
     * onActionItemClicked left open for the delete.
     */
    private void discardSelectedItems(){
        ArrayList<Card> cardList = getSelectedCards();
        for (Card card:cardList){
            remove(card);
        }
        mActionMode.finish();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked, CardViewWrapper cardViewWrapper, Card card) {
        // A checked song always joins mSelected, but its Uri is added only if the file exists on
        // disk. So files can hold fewer entries than mSelected.
        if (checked) {
            File f = new File(mSongs.get(position).getSongPath());
            if (f.exists())
                files.add(Uri.fromFile(f));
            mSelected.add(mSongs.get(position));
        } else {
            // On uncheck, the Uri is removed when compareTo reports it equal. The Song is removed
            // only when it is the same object, not by equals.
            File f = new File(mSongs.get(position).getSongPath());
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).compareTo(Uri.fromFile(f)) == 0)
                    files.remove(i);
            }
            Song song = mSongs.get(position);
            for (int i = 0; i < mSelected.size(); i++) {
                if (mSelected.get(i) == song)
                    mSelected.remove(i);
            }
        }
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
