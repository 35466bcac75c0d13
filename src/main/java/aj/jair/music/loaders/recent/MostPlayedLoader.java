/*
 * Reads the playedhistory table of MostPlayedStore in a background task, highest playcount first,
 * and turns each row into a Song whose song number holds that play count. The last result is
 * cached in mSongs. onStartLoading delivers it at once, then reloads when content changed, nothing
 * is cached yet or the configuration changed. deliverResult passes results on only while the
 * loader is started.
 */
package aj.jair.music.loaders.recent;

import aj.jair.music.database.MostPlayedStore;
import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;

/**
 * Loads the songs of the play history, ordered by play count
 * (highest first). The play count is stored as the song number.
 */

public class MostPlayedLoader extends AsyncTaskLoader<ArrayList<Song>>{

	private static final String TAG = "MostPlayedLoader";
	ArrayList<Song> mSongs;
	Cursor mMusicCursor;
	
	
	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public MostPlayedLoader(Context context) {
		super(context);
		
	}

	@Override
	public ArrayList<Song> loadInBackground() {
		final String[] projection = {
				
				"songname",
				"albumname",
				"artistname",
				"songpath",
				"songid",
				"albumid",
				"songyear",
				"playcount",
		};
		
		// Filled in a local list and kept in mSongs only at the end, so a start during the load
		// never delivers a partial list.
		ArrayList<Song> songs = mSongs;
		try{
		// Columns are read back by position, so the order of the projection array must match the
		// getString/getLong indexes in the loop below.
		mMusicCursor = MostPlayedStore.getInstance(getContext()).getReadableDatabase().query("playedhistory", 
				projection, null, null, null, null, "playcount COLLATE LOCALIZED DESC");
		
		if(mMusicCursor != null){
			songs = new ArrayList<Song>(mMusicCursor.getCount());
			mMusicCursor.moveToFirst();
			
			while(!mMusicCursor.isAfterLast()){
				Song song = new Song();
				song.setSongTitle(mMusicCursor.getString(0));
				song.setSongAlbum(mMusicCursor.getString(1));
				song.setSongArtist(mMusicCursor.getString(2));
				song.setSongPath(mMusicCursor.getString(3));
				song.setSongID(mMusicCursor.getLong(4));
				song.setAlbumID(mMusicCursor.getLong(5));
				song.setSongYear(mMusicCursor.getInt(6));
				// The play count is read as a long and narrowed to int to fit the song number.
				song.setSongNumber((int)mMusicCursor.getLong(7));
				songs.add(song);
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			Log.d(TAG, "Problems loading all songs "+ex.getMessage());
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		
	
		// If the query threw or returned no cursor, songs still holds the previous mSongs (null on
		// the first load), so a failed load keeps the old list.
		mSongs = songs;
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
		
		if(takeContentChanged() || mSongs == null || configChange){
			forceLoad();
		}
		
	}
}
