package aj.jair.music.loaders.recent;

import aj.jair.music.database.RecentStore;
import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;

/**
 * This loader takes information from the album history table,
 * most recently played albums first. The album's song count
 * is stored as the song number.
 */
public class RecentlyPlayedLoader  extends AsyncTaskLoader<ArrayList<Song>>{
	
	private static final String TAG = "AlbumLoader";
	ArrayList<Song> mSongs;
	private Cursor mMusicCursor;
	
	
	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public RecentlyPlayedLoader(Context context) {
		
		super(context);
		
	}


	@Override
	public ArrayList<Song> loadInBackground() {
		
		final String[] projection = {
				"albumid",
				"itemname",
				"artistname",
				"albumyear",
				"timeplayed",
				"albumsongcount",
		};
		
		// Filled in a local list and kept in mSongs only at the end, so a start during the load
		// never delivers a partial list.
		ArrayList<Song> songs = mSongs;
		try{
		mMusicCursor = RecentStore.getInstance( getContext()).
	     		 getReadableDatabase().query("albumhistory", projection, null, null, null, null, "timeplayed COLLATE LOCALIZED DESC");
		if(mMusicCursor != null) {
			mMusicCursor.moveToFirst();
			// Sized to the row count, so the list does not regrow while filling.
			songs = new ArrayList<Song>(mMusicCursor.getCount());
			while(!mMusicCursor.isAfterLast()) {
				
				// Each Song stands for one album; title, path and song ID stay unset.
				Song song = new Song();
				song.setSongAlbum(mMusicCursor.getString(1));
				song.setSongArtist(mMusicCursor.getString(2));
				song.setAlbumID(mMusicCursor.getLong(0));
				song.setSongNumber(mMusicCursor.getInt(5));
				song.setSongYear(mMusicCursor.getInt(3));
				
				songs.add(song);
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			Log.d(TAG, "Problem loading recent played = "+ex.getMessage());
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		
	
		mSongs = songs;
		// Null if the first load fails; a later failure returns the previous list unchanged.
		return mSongs;
	}
	

	
	@Override
	public void deliverResult(ArrayList<Song> data) {
		if(isStarted()){
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		if(mSongs != null){
			deliverResult(mSongs);
		}
		
		final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
		
		// No observer is registered here, so new plays show only after a flagged change, a
		// configuration change, or when nothing is cached.
		if(takeContentChanged() || mSongs == null || configChange){
			forceLoad();
		}
		
	}
}
