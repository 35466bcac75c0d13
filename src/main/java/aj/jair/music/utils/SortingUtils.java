/*
 * Turns the stored sort choice for albums, songs and artists into an ORDER BY string for
 * MediaStore queries, and tells whether fast scroll suits that order. Each nested class reads its
 * own preference key with "sort_az" as the default, and any unknown value falls to the final else
 * branch.
 */
package aj.jair.music.utils;

import android.content.Context;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

public class SortingUtils {

    /**
     * Reads the "sort_album" preference, which the albums' sort dialog writes.
     */
    public static class SortAlbums {

        /**
         * Fast scroll only for the two alphabetical orders.
         */
        public static boolean isFastScroll(Context context) {
            final String sort = PrefUtils.getString(context, "sort_album", "sort_az");
            return sort.equals("sort_za") || sort.equals("sort_az");
        }

        public static String getSortingOrder(Context context) {
            String col;
            final String sort = PrefUtils.getString(context, "sort_album", "sort_az");

            if (sort.contentEquals("sort_za")) {
                col = Media.ALBUM + " COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_year")) {
                // "maxyear" and "numsongs" are raw column names, not MediaStore constants, and are
                // passed through as written.
                col = "maxyear COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_artist")) {
                col = Media.ARTIST + " COLLATE LOCALIZED ASC";
            } else if (sort.contentEquals("sort_number")) {
                col = "numsongs COLLATE LOCALIZED DESC";
            } else {
                // "sort_az" and unknown values give the bare album column, which SQL sorts
                // ascending by default.
                col = Media.ALBUM;
            }

            return col;
        }

    }

    public static class SortSongs {

        public static boolean isFastScroll(Context context) {
            final String sort = PrefUtils.getString(context, "sort_song", "sort_az");
            return sort.equals("sort_za") || sort.equals("sort_az");
        }

        public static String getSortingOrder(Context context) {
            String col;
            final String sort = PrefUtils.getString(context, "sort_song", "sort_az");

            if (sort.contentEquals("sort_za")) {
                col = Media.TITLE + " COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_year")) {
                col = Media.YEAR + " COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_artist")) {
                col = Media.ARTIST + " COLLATE LOCALIZED ASC";
            } else if (sort.contentEquals("sort_album")) {
                col = Media.ALBUM + " COLLATE LOCALIZED ASC";
            } else if (sort.contentEquals("sort_duration")) {
                col = Media.DURATION + " COLLATE LOCALIZED DESC";
            } else {
                // "sort_az" and unknown values sort by title ascending.
                col = Media.TITLE + " COLLATE LOCALIZED ASC";
            }

            return col;
        }

    }

    public static class SortArtists {

        public static boolean isFastScroll(Context context) {
            final String sort = PrefUtils.getString(context, "sort_artist", "sort_az");
            // True for every value except "sort_number" and "sort_album"; e.g. "sort_az" gives
            // true, "sort_number" gives false.
            return sort.contentEquals("sort_za") ||
                    !sort.contentEquals("sort_number") && !sort.contentEquals("sort_album");
        }

        public static String getSortingOrder(Context context) {
            String col;
            final String sort = PrefUtils.getString(context, "sort_artist", "sort_az");

            if (sort.contentEquals("sort_za")) {
                col = MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_number")) {
                col = MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " COLLATE LOCALIZED DESC";
            } else if (sort.contentEquals("sort_album")) {
                col = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " COLLATE LOCALIZED DESC";
            } else {
                // "sort_az" and unknown values give the bare artist column, ascending by default.
                col = MediaStore.Audio.Artists.ARTIST;
            }

            return col;
        }
    }

}
