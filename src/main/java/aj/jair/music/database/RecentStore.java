package aj.jair.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for albumhistory.db. Each played album has one row with its details and the time it was
 * last played; the recently played list reads it newest first.
 */
public class RecentStore extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "albumhistory.db";
    private static RecentStore sInstance = null;
    private static final int VERSION = 1;

    // Content to create database
    private static final String FORMAT_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "%s LONG NOT NULL,"
            + "%s TEXT,"
            + "%s TEXT,"
            + "%s INT,"
            + "%s LONG NOT NULL,"
            + "%s INT"
            + ");";

    public RecentStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(
                FORMAT_TABLE,
                RecentStoreColumns.NAME,
                RecentStoreColumns.ID,
                RecentStoreColumns.ALBUM_NAME,
                RecentStoreColumns.ARTIST_NAME,
                RecentStoreColumns.ALBUM_YEAR,
                RecentStoreColumns.TIME_PLAYED,
                RecentStoreColumns.ALBUM_SONG_COUNT));
    }

    /**
     * Any version change drops the table, so the album history is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + RecentStoreColumns.NAME);
        onCreate(db);
    }

    public static synchronized RecentStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecentStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Stamps the album with the current time. An album already in the history has its old row
     * deleted first, so playing it again moves it to the top instead of listing it twice.
     */
    public void addAlbum(long albumID, String albumName, String artistName, int year, int songCount) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(6);
        values.put(RecentStoreColumns.ID, albumID);
        values.put(RecentStoreColumns.ALBUM_NAME, albumName);
        values.put(RecentStoreColumns.ARTIST_NAME, artistName);
        values.put(RecentStoreColumns.ALBUM_YEAR, year);
        values.put(RecentStoreColumns.TIME_PLAYED, System.currentTimeMillis());
        values.put(RecentStoreColumns.ALBUM_SONG_COUNT, songCount);

        database.beginTransaction();
        database.delete(RecentStoreColumns.NAME, RecentStoreColumns.ID + " = ?", new String[]{String.valueOf(albumID)});
        database.insert(RecentStoreColumns.NAME, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void removeItem(long albumID) {
        final SQLiteDatabase database = getWritableDatabase();
        database.delete(RecentStoreColumns.NAME, RecentStoreColumns.ID + " = ?", new String[]{String.valueOf(albumID)});
    }

    public interface RecentStoreColumns {

        /* table name */
        String NAME = "albumhistory";

        /* column names */
        String ID = "albumid";
        String ALBUM_NAME = "itemname";
        String ARTIST_NAME = "artistname";
        String ALBUM_YEAR = "albumyear";
        String TIME_PLAYED = "timeplayed";
        String ALBUM_SONG_COUNT = "albumsongcount";
    }
}
