/*
 * Keeps a SQLite table of songs, each with a title, album, artist, path and blacklist flag, behind
 * a lazily created shared helper. addSong copies values from a Song model and lets SQLite choose
 * the id. setBlacklist changes the flag on the row with a given id, and removeSong and
 * deleteDatabase remove one row or all of them.
 */
package aj.jair.music.database;

import aj.jair.music.model.Song;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongStore extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "song.db";
    private static SongStore sInstance = null;
    /**
     * Raising this drops and recreates the song table in onUpgrade, losing every row and blacklist
     * flag.
     */
    private static final int VERSION = 1;

    // Content to create database
    private static final String FORMAT_TABLE = "CREATE TABLE IF NOT EXISTS %s ("
            + "%s INTEGER PRIMARY KEY,"
            + "%s TEXT NOT NULL,"
            + "%s TEXT,"
            + "%s TEXT,"
            + "%s TEXT NOT NULL,"
            + "%s INT NULL,"
            + "%s INT NULL,"
            + "%s LONG NULL,"
            + "%s INT NOT NULL"
            + ");";

    public SongStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid, so rows
        // inserted without an id get the next rowid automatically.
        db.execSQL(String.format(
                FORMAT_TABLE,
                SongColumns.NAME,
                SongColumns.ID,
                SongColumns.SONG_NAME,
                SongColumns.ALBUM_NAME,
                SongColumns.ARTIST_NAME,
                SongColumns.SONG_PATH,
                SongColumns.SONG_YEAR,
                SongColumns.ALBUM_ART,
                SongColumns.DATE_ADDED,
                SongColumns.IS_BLACKLIST));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SongColumns.NAME);
        onCreate(db);
    }

    public static synchronized SongStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SongStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * No id is put, so each call adds a new row with a fresh rowid even for a song already stored,
     * and year, album art and date added stay NULL. A null title or path breaks their NOT NULL
     * constraint; insert then returns -1 and no row is added.
     */
    public void addSong(Song song, boolean isBL) {
        if (song != null) {

            final SQLiteDatabase database = this.getWritableDatabase();
            final ContentValues values = new ContentValues();

            database.beginTransaction();
            values.put(SongColumns.SONG_NAME, song.getSongTitle());
            values.put(SongColumns.ALBUM_NAME, song.getSongAlbum());
            values.put(SongColumns.ARTIST_NAME, song.getSongArtist());
            values.put(SongColumns.SONG_PATH, song.getSongPath());
            // The boolean is stored as 1 or 0 in the integer column.
            values.put(SongColumns.IS_BLACKLIST, isBL);

            database.insert(SongColumns.NAME, null, values);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Stores the song with its blacklist flag off.
     */
    public void addSong(Song song) {
        addSong(song, false);
    }

    /**
     * Matches by the rowid assigned at insert; an id with no row updates nothing.
     */
    public void setBlacklist(long id, boolean blackList) {
        final SQLiteDatabase database = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(SongColumns.IS_BLACKLIST, blackList);
        database.beginTransaction();
        database.update(SongColumns.NAME, values, SongColumns.ID + " = ?", new String[]{String.valueOf(id)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    public void deleteDatabase() {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(SongColumns.NAME, null, null);
    }


    public void removeSong(Long songID) {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.delete(SongColumns.NAME, SongColumns.ID + " = ?", new String[]{String.valueOf(songID)});
    }

    public interface SongColumns {

        /* table name */
        String NAME = "song";

        /* column names */
        String ID = "songid";
        String SONG_NAME = "songname";
        String ALBUM_NAME = "albumname";
        String ARTIST_NAME = "artistname";
        String SONG_PATH = "path";
        String SONG_YEAR = "year";
        String ALBUM_ART = "albumart";
        String DATE_ADDED = "dateadded";
        String IS_BLACKLIST = "isblacklist";


    }
}
