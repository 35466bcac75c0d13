/*
 * Plain mutable holder for a genre's MediaStore id, name and song count. Fields stay 0 or null
 * until the setters fill them.
 */
package aj.jair.music.model;

/**
 * One MediaStore genre with the number of songs it holds.
 */
public class Genre {

    private long mGenreID;
    private String mGenreName;
    private int mNoOfSongs;

    public Genre() {}

    public long getGenreID() {
        return mGenreID;
    }

    public void setGenreID(long genreID) {
        mGenreID = genreID;
    }

    public String getGenreName() {
        return mGenreName;
    }

    public void setGenreName(String genreName) {
        mGenreName = genreName;
    }

    /**
     * Returns only the stored value; nothing here counts songs.
     */
    public int getNoOfSongs() {
        return mNoOfSongs;
    }

    public void setNoOfSongs(int noOfSongs) {
        mNoOfSongs = noOfSongs;
    }
}
