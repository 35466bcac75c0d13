/*
 * Queries the device media store for music entries (IS_MUSIC not zero), newest DATE_ADDED first
 * and capped at 100 rows, and maps each row to a Song in a background task. A
 * ForceLoadContentObserver watches the external audio URI and its descendants, so media changes
 * trigger a reload; it is registered on the first start and removed on reset. onStartLoading hands
 * over the cached mSongs at once, then reloads when content changed, nothing is cached or the
 * configuration changed. deliverResult drops results while the loader is not started.
 */
package aj.jair.music.loaders.recent;

import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Returns a list of 100 most recently added songs
 * 
 */
public class RecentlyAddedLoader extends AsyncTaskLoader<ArrayList<Song>>{
	
	private static final String TAG = "RecentlyAddedLoader";
	ArrayList<Song> mSongs;
	Cursor mMusicCursor;
	
	private ForceLoadContentObserver mContentObserver;
	
	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public RecentlyAddedLoader(Context context) {
		super(context);
		
	}
	
	@Override
	public ArrayList<Song> loadInBackground() {
		// A fresh list each run, so a failed query yields an empty list rather than null or stale
		// rows. It is filled here and kept in mSongs only at the end, so a start during the load
		// never delivers a partial list.
		ArrayList<Song> songs = new ArrayList<Song>();
		
		final String[] projection = {
				
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATE_MODIFIED,
		};
		
		final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		
		try{
			
		// LIMIT 100 travels inside the sort-order argument, so the ordering and the 100-row cap
		// are set in one string.
		mMusicCursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, 
				selection, null, MediaStore.Audio.Media.DATE_ADDED+" COLLATE LOCALIZED DESC LIMIT 100");
		
		
		if(mMusicCursor != null){
			
			mMusicCursor.moveToFirst();
			
			while(!mMusicCursor.isAfterLast()){
				Song song = new Song();
				// Columns are looked up by name on every row, so the projection order does not
				// matter here; ALBUM_ID and _ID are read with getInt, narrowing them to int.
				song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
				song.setAlbumID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
				song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
				song.setSongID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
				song.setDateModified(mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
				song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
				songs.add(song);
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			
				ex.printStackTrace();
			
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		
		mSongs = songs;
		return mSongs;
	}
		@Override
	public void deliverResult(ArrayList<Song> data) {
		// A result that arrives while the loader is stopped is not passed on; mSongs still holds
		// it and the next onStartLoading delivers it.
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
		
		// The null check registers the observer only once across repeated starts; onReset clears
		// it so a later start registers again.
		if(mContentObserver == null){
			mContentObserver = new ForceLoadContentObserver();
			
			getContext().getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
		}
		final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
		
		if(takeContentChanged() || mSongs == null || configChange){
			forceLoad();
		}
		
	}
	
	@Override
	protected void onReset() {
		
		super.onReset();
		onStopLoading();
		
		if(mContentObserver != null){
			getContext().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		
	}
}
