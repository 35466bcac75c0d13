package aj.jair.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for favorites.db. Each favourite song id has one row with the song's details; the
 * Favourites playlist counts these rows.
 */
public class FavoritesStore extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "favorites.db";
    private static FavoritesStore sInstance = null;
    private static final int VERSION = 1;

    // Content to create database
    private static final String FORMAT_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "%s LONG NOT NULL,"
            + "%s TEXT,"
            + "%s TEXT,"
            + "%s TEXT"
            + ");";

    public FavoritesStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(
                FORMAT_TABLE,
                FavoriteColumns.NAME,
                FavoriteColumns.ID,
                FavoriteColumns.SONG_NAME,
                FavoriteColumns.ALBUM_NAME,
                FavoriteColumns.ARTIST_NAME));
    }

    /**
     * Any version change drops the table, so all favourites are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + FavoriteColumns.NAME);
        onCreate(db);
    }

    public static synchronized FavoritesStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FavoritesStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * songid has no unique constraint, so an old row of the same song is deleted before the
     * insert; adding a favourite twice keeps one row.
     */
    public void addSong(long songID, String songName, String albumName, String artistName) {
        final SQLiteDatabase database = getWritableDatabase();
        final ContentValues values = new ContentValues(4);
        values.put(FavoriteColumns.ID, songID);
        values.put(FavoriteColumns.SONG_NAME, songName);
        values.put(FavoriteColumns.ALBUM_NAME, albumName);
        values.put(FavoriteColumns.ARTIST_NAME, artistName);

        database.beginTransaction();
        database.delete(FavoriteColumns.NAME, FavoriteColumns.ID + " = ?", new String[]{String.valueOf(songID)});
        database.insert(FavoriteColumns.NAME, null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns the song id when the song is a favourite, null when it is not.
     */
    public Long getSongId(long songID) {
        Long id = null;
        final Cursor cursor = getReadableDatabase().query(FavoriteColumns.NAME,
                new String[]{FavoriteColumns.ID},
                FavoriteColumns.ID + " = ?",
                new String[]{String.valueOf(songID)},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public void removeItem(long songID) {
        final SQLiteDatabase database = getWritableDatabase();
        database.delete(FavoriteColumns.NAME, FavoriteColumns.ID + " = ?", new String[]{String.valueOf(songID)});
    }

    public interface FavoriteColumns {

        /* table name */
        String NAME = "favorites";

        /* column names */
        String ID = "songid";
        String SONG_NAME = "songname";
        String ALBUM_NAME = "albumname";
        String ARTIST_NAME = "artistname";
    }
}
