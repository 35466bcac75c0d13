/*
 * Holds one artist's ID, name and album and track counts, and can be flattened into an Android
 * Parcel and rebuilt from it so it can pass between components. The writing and reading sides must
 * stay in the same field order.
 */
package aj.jair.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Artist implements Parcelable{

    private long ID;
    /**
     * Defaults to an empty string, so a new Artist has a non-null name until set otherwise.
     */
    private String mArtistTitle = "";
    private int mNumberAlbum;
    private int mNumberTrack;

    public Artist() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order long, string, int, int must match the private Parcel constructor; adding a
        // field means changing both places.
        dest.writeLong(ID);
        dest.writeString(mArtistTitle);
        dest.writeInt(mNumberAlbum);
        dest.writeInt(mNumberTrack);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public void setID(long id) {
        this.ID = id;
    }

    public void setArtistName(String artistTitle) {
        mArtistTitle = artistTitle;
    }

    public long getID() {
        return ID;
    }

    public String getArtistName() {
        return  mArtistTitle;
    }

    public int getAlbumCount() {
        return mNumberAlbum;
    }

    public void setAlbumCount(int numberAlbum) {
        mNumberAlbum = numberAlbum;
    }

    public int getTrackCount() {
        return mNumberTrack;
    }

    public void setTrackCount(int numberTrack) {
        mNumberTrack = numberTrack;
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them.
     */
    private Artist(Parcel parcelIn) {
        ID = parcelIn.readLong();
        mArtistTitle = parcelIn.readString();
        mNumberAlbum = parcelIn.readInt();
        mNumberTrack = parcelIn.readInt();
    }

    /**
     * Android finds this field by name to rebuild Artist objects and arrays from a Parcel.
     */
    public final static Creator<Artist> CREATOR = new Creator<Artist>(){
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

}
