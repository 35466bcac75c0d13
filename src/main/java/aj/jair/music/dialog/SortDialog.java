/*
 * Shows a single-choice sort menu for songs, albums or artists and saves the chosen style as a
 * preference. The factory stores the mode; onCreateDialog reads it, and setupMode fills the
 * labels, the preselected row read back from preferences, and the preference key. On a tap,
 * getValue turns the row index into a style string stored under that key, then the listener set
 * through setOnSortListener is told to re-sort. getValue and the three getSort readers are inverse
 * mappings, so each must keep the same row order as the labels in setupMode.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.receiver.OnSortListener;
import aj.jair.music.utils.PrefUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class SortDialog extends DialogFragment {

    /*
        0 = Songs
        1 = Albums
        2 = Artists
     */
    public static final int SORT_SONG = 0;
    public static final int SORT_ALBUM = 1;
    public static final int SORT_ARTIST = 2;

    private static final String MODE = "sort_mode";

    /**
     * Style values written to and read from preferences; the same strings serve all three modes,
     * and which row each maps to depends on the mode.
     */
    public static final String SORT_STYLE_AZ = "sort_az";
    public static final String SORT_STYLE_ZA = "sort_za";
    public static final String SORT_STYLE_YEAR = "sort_year";
    public static final String SORT_STYLE_DURATION = "sort_duration";
    public static final String SORT_STYLE_ARTIST = "sort_artist";
    public static final String SORT_STYLE_ALBUM = "sort_album";
    public static final String SORT_STYLE_NUMBER = "sort_number";

    /**
     * Preference keys, one per mode, under which the chosen style is stored.
     */
    public static final String SORT_SONG_KEY = "sort_song";
    public static final String SORT_ALBUM_KEY = "sort_album";
    public static final String SORT_ARTIST_KEY = "sort_artist";

    /**
     * Must be set through setOnSortListener before the user picks an entry, because onSelection
     * calls it directly.
     */
    private OnSortListener onSortListener;

    /**
     * Filled by setupMode: the row labels, the preselected row (-1 until set), and the preference
     * key the choice is saved under.
     */
    private CharSequence[] mEntries;
    private int mSelectedEntry = -1;
    private String mSortKey;

    public static SortDialog newInstance(int sort_mode) {

        SortDialog fragment = new SortDialog();

        Bundle args = new Bundle();

        args.putInt(MODE, sort_mode);

        fragment.setArguments(args);

        return fragment;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A missing mode argument falls back to songs.
        final int mode = this.getArguments().getInt(MODE, SORT_SONG);

        // Must run before the builder so the items, preselected row and key are ready.
        setupMode(mode);

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.sort_title)
                .negativeText(android.R.string.cancel)
                .items(mEntries)
                .itemsCallbackSingleChoice(mSelectedEntry, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Example: in album mode a tap on row 4 stores sort_number under the
                        // sort_album key.
                        PrefUtils.setString(getActivity(), mSortKey, getValue(mode, i));
                        onSortListener.onContentSort();
                        materialDialog.dismiss();
                        return false;
                    }
                })
                .show();

    }

    /**
     * Maps a row index to a style for the given mode; any index or mode outside the known ranges
     * falls back to A–Z.
     */
    private String getValue(int sort_mode, int index) {

        switch (sort_mode) {
            case SORT_SONG:
                switch (index) {
                    case 0:
                        return SORT_STYLE_AZ;
                    case 1:
                        return SORT_STYLE_ZA;
                    case 2:
                        return SORT_STYLE_YEAR;
                    case 3:
                        return SORT_STYLE_ARTIST;
                    case 4:
                        return SORT_STYLE_ALBUM;
                    case 5:
                        return SORT_STYLE_DURATION;
                    default:
                        return SORT_STYLE_AZ;
                }
            case SORT_ALBUM:
                switch (index) {
                    case 0:
                        return SORT_STYLE_AZ;
                    case 1:
                        return SORT_STYLE_ZA;
                    case 2:
                        return SORT_STYLE_YEAR;
                    case 3:
                        return SORT_STYLE_ARTIST;
                    case 4:
                        return SORT_STYLE_NUMBER;
                    default:
                        return SORT_STYLE_AZ;
                }
            // Artist rows differ from the others: index 2 is by number and 3 is by album, matching
            // the labels set up for this mode.
            case SORT_ARTIST:
                switch (index) {
                    case 0:
                        return SORT_STYLE_AZ;
                    case 1:
                        return SORT_STYLE_ZA;
                    case 2:
                        return SORT_STYLE_NUMBER;
                    case 3:
                        return SORT_STYLE_ALBUM;
                    default:
                        return SORT_STYLE_AZ;
                }
            default:
                return SORT_STYLE_AZ;
        }

    }

    /**
     * An unknown mode matches no case, leaving mEntries null, the selection at -1 and no key.
     */
    private void setupMode(int mode) {
        switch (mode) {
            case SORT_SONG:
                mEntries = new CharSequence[] {
                        getString(R.string.sort_az), getString(R.string.sort_za), getString(R.string.sort_year),
                        getString(R.string.artist_title), getString(R.string.album_title), getString(R.string.sort_duration)
                };
                mSelectedEntry = getSortSong(getActivity());
                mSortKey = SORT_SONG_KEY;
                break;
            case SORT_ALBUM:
                mEntries = new CharSequence[] {
                        getString(R.string.sort_az), getString(R.string.sort_za), getString(R.string.sort_year),
                        getString(R.string.artist_title), getString(R.string.sort_number)
                };
                mSelectedEntry = getSortAlbum(getActivity());
                mSortKey = SORT_ALBUM_KEY;
                break;
            case SORT_ARTIST:
                mEntries = new CharSequence[] {
                        getString(R.string.sort_az), getString(R.string.sort_za), getString(R.string.sort_number),
                        getString(R.string.sort_albums)
                };
                mSelectedEntry = getSortArtist(getActivity());
                // This literal equals SORT_ARTIST_KEY.
                mSortKey = "sort_artist";
                break;
        }
    }

    public void setOnSortListener(OnSortListener listener) {
        this.onSortListener = listener;
    }

    /**
     * Inverse of getValue for songs: a missing preference defaults to sort_az, and any
     * unrecognised value also gives row 0; for example a stored sort_duration gives row 5.
     */
    private int getSortSong(Context mContext) {
        int pos = 0;
        String style = PrefUtils.getString(mContext, "sort_song", "sort_az");
        if (!style.contentEquals(SORT_STYLE_AZ)) {
            if (style.contentEquals(SORT_STYLE_ZA)) {
                pos = 1;
            } else if (style.contentEquals(SORT_STYLE_YEAR)) {
                pos = 2;
            } else if (style.contentEquals(SORT_STYLE_ARTIST)) {
                pos = 3;
            } else if (style.contentEquals(SORT_STYLE_ALBUM)) {
                pos = 4;
            } else if (style.contentEquals(SORT_STYLE_DURATION)) {
                pos = 5;
            }
        }
        return pos;
    }

    /**
     * Same scheme for albums with five rows; a stored sort_number gives row 4, while sort_duration
     * is not recognised here and gives row 0.
     */
    private int getSortAlbum(Context mContext) {
        int pos = 0;
        String style = PrefUtils.getString(mContext, SORT_ALBUM_KEY, "sort_az");
        if (!style.contentEquals(SORT_STYLE_AZ)) {
            if (style.contentEquals(SORT_STYLE_ZA)) {
                pos = 1;
            } else if (style.contentEquals(SORT_STYLE_YEAR)) {
                pos = 2;
            } else if (style.contentEquals(SORT_STYLE_ARTIST)) {
                pos = 3;
            } else if (style.contentEquals(SORT_STYLE_NUMBER)) {
                pos = 4;
            }
        }
        return pos;
    }

    /**
     * Same scheme for artists with four rows; a stored sort_album gives row 3 and sort_year falls
     * back to row 0.
     */
    private int getSortArtist(Context mContext) {
        int pos = 0;
        String style = PrefUtils.getString(mContext, "sort_artist", "sort_az");
        if (!style.contentEquals("sort_az")) {
            if (style.contentEquals(SORT_STYLE_ZA)) {
                pos = 1;
            } else if (style.contentEquals(SORT_STYLE_NUMBER)) {
                pos = 2;
            } else if (style.contentEquals(SORT_STYLE_ALBUM)) {
                pos = 3;
            }
        }
        return pos;
    }

}
