/*
 * Holds one song's metadata and can be written to an Android Parcel and rebuilt from it, so it can
 * pass between components. writeToParcel and the private Parcel constructor must keep the same
 * field order, and the public constructor starts every string empty and every number at zero.
 */
package aj.jair.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {

    private long mID;
    private String mTitle;
    private String mAlbum;
    private String mArtist;
    private String mPath;
    private long mAlbumID;
    private long mDateModified;
    private long mDuration;
    private int mYear;
    private int mTrackNumber;

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // Field order is long, four strings, three longs, two ints; the Parcel constructor reads
        // in this order, so both must change together.
        destination.writeLong(mID);
        destination.writeString(mTitle);
        destination.writeString(mAlbum);
        destination.writeString(mArtist);
        destination.writeString(mPath);
        destination.writeLong(mAlbumID);
        destination.writeLong(mDateModified);
        destination.writeLong(mDuration);
        destination.writeInt(mYear);
        destination.writeInt(mTrackNumber);
    }

    public void setSongID(long SongID) {
        this.mID = SongID;
    }

    /**
     * Sets the track number field; the song number and the track number are the same value.
     */
    public void setSongNumber(int mNumber) {
        this.mTrackNumber = mNumber;
    }

    public void setAlbumID(long mSongAlbumID) {
        this.mAlbumID = mSongAlbumID;
    }

    public void setSongTitle(String mSongTitle) {
        this.mTitle = mSongTitle;
    }

    public void setSongAlbum(String mSongAlbum) {
        this.mAlbum = mSongAlbum;
    }

    public void setSongArtist(String mSongArtist) {
        this.mArtist = mSongArtist;
    }

    public void setSongPath(String mSongPath) {
        this.mPath = mSongPath;
    }

    public void setSongYear(int mSongYear) {
        this.mYear = mSongYear;
    }

    public long getSongID() {
        return this.mID;
    }

    public int getSongNumber() {
        return this.mTrackNumber;
    }

    public long getAlbumID() {
        return mAlbumID;
    }

    public String getSongTitle() {
        return this.mTitle;
    }

    public String getSongAlbum() {
        return this.mAlbum;
    }

    public String getSongArtist() {
        return this.mArtist;
    }

    public String getSongPath() {
        return mPath;
    }

    public int getSongYear() {
        return mYear;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public void setDateModified(long mDateModified) {
        this.mDateModified = mDateModified;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes; a mismatch would put values into the wrong
     * fields without any error.
     */
    private Song (Parcel parcelIn) {
        mID = parcelIn.readLong();
        mTitle = parcelIn.readString();
        mAlbum = parcelIn.readString();
        mArtist = parcelIn.readString();
        mPath = parcelIn.readString();
        mAlbumID = parcelIn.readLong();
        mDateModified = parcelIn.readLong();
        mDuration = parcelIn.readLong();
        mYear = parcelIn.readInt();
        mTrackNumber = parcelIn.readInt();
    }

    /**
     * Starts strings as empty rather than null, so getters on a fresh Song return "" until set.
     */
    public Song() {
        mID = 0;
        mTitle = "";
        mAlbum = "";
        mArtist = "";
        mPath = "";
        mAlbumID = 0;
        mDateModified = 0;
        mDuration = 0;
        mYear = 0;
        mTrackNumber = 0;
    }

    /**
     * Android finds this field by name to rebuild Song objects and arrays from a Parcel.
     */
    public final static Creator<Song> CREATOR = new Creator<Song>(){
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

}
