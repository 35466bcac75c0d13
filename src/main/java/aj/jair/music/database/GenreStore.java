/*
 * Keeps a one-table SQLite database of id and name pairs, reached through a lazily created shared
 * instance from getInstance. onCreate builds the table from FORMAT_TABLE and the GenreColumns
 * names. addSong replaces any row with the same id inside one transaction, removeGenre deletes by
 * id, and deleteDatabase empties the table but keeps its schema.
 */
package aj.jair.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GenreStore extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "genre.db";
    private static GenreStore sInstance = null;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds the table, so
     * every stored row is lost.
     */
    private static final int VERSION = 1;

    // Content to create database
    private static final String FORMAT_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "%s LONG NOT NULL,"
            + "%s TEXT NOT NULL"
            + ");";

    public GenreStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(
                FORMAT_TABLE,
                GenreColumns.NAME,
                GenreColumns.ID,
                GenreColumns.GENRE_NAME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + GenreColumns.NAME);
        onCreate(db);
    }

    /**
     * Synchronized so two threads can't both see null and build two helpers; keeping the
     * application context means the shared instance holds no reference to a shorter-lived context
     * such as an activity.
     */
    public static synchronized GenreStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GenreStore(context.getApplicationContext());
        }
        return sInstance;
    }

    public void addSong(Long id, String songName, String albumName, Long albumID, String artistName, String path, Integer year) {
        // Every argument must be non-null or the call writes nothing; only id and songName are put
        // into the row.
        if (id != null &&
                songName != null &&
                albumName != null &&
                albumID != null &&
                artistName != null &&
                path != null &&
                year != null &&
                true) {


            final SQLiteDatabase database = this.getWritableDatabase();
            final ContentValues values = new ContentValues();

            database.beginTransaction();
            values.put(GenreColumns.ID, id);
            values.put(GenreColumns.GENRE_NAME, songName);

            // The table declares no key, so deleting rows with this id before the insert is what
            // stops duplicates: two calls with id 7 leave a single row for 7.
            database.delete(GenreColumns.NAME, GenreColumns.ID + " = ?", new String[]{String.valueOf(id)});

            database.insert(GenreColumns.NAME, null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public void deleteDatabase() {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(GenreColumns.NAME, null, null);
    }


    public void removeGenre(Long songID) {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(GenreColumns.NAME, GenreColumns.ID + " = ?", new String[]{String.valueOf(songID)});
    }

    public interface GenreColumns {

        /* table name */
        String NAME = "genre";

        /* column names */
        String ID = "genreid";
        String GENRE_NAME = "genrename";

    }
}
