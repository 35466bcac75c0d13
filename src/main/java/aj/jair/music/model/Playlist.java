package aj.jair.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Playlist data passed between components through a Parcel. The track count is set with
 * setTotalTrack and read with getNoOfTracks.
 */
public class Playlist implements Parcelable {

    private long mPlaylistID;
    private String mPlaylistName;
    private String mPlaylistPath;
    private int mTotalTrack;

    public Playlist() {}

    /**
     * The write order must exactly match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mPlaylistID);
        dest.writeString(mPlaylistName);
        dest.writeString(mPlaylistPath);
        dest.writeInt(mTotalTrack);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getPlaylistID() {
        return mPlaylistID;
    }

    public void setPlaylistID(long playlistID) {
        mPlaylistID = playlistID;
    }

    public String getPlaylistName() {
        return mPlaylistName;
    }

    public void setPlaylistName(String playlistName) {
        mPlaylistName = playlistName;
    }

    public void setPlaylistPath(String playlistPath) {
        mPlaylistPath = playlistPath;
    }

    public int getNoOfTracks() {
        return mTotalTrack;
    }

    public void setTotalTrack(int totalTrack) {
        mTotalTrack = totalTrack;
    }

    /**
     * Reads in the same order as writeToParcel: long, string, string, int.
     */
    private Playlist(Parcel parcelIn) {
        mPlaylistID = parcelIn.readLong();
        mPlaylistName = parcelIn.readString();
        mPlaylistPath = parcelIn.readString();
        mTotalTrack = parcelIn.readInt();
    }

    public final static Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
