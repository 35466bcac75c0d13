/*
 * Searches music entries in the media store for songs whose title contains the query. It scans all
 * IS_MUSIC rows in TITLE_KEY order and builds a Song with title, album, artist, path, IDs,
 * modification date and year for each match. A ForceLoadContentObserver on the external media URI
 * makes media changes force a reload; it is registered on the first start and unregistered on
 * reset. onStartLoading hands over the cached mSongs first, then reloads when content changed,
 * nothing is cached or the configuration changed.
 */
package aj.jair.music.loaders.search;

import aj.jair.music.model.Song;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class SearchSongsLoader extends AsyncTaskLoader<ArrayList<Song>>{
	
	private static final String TAG = "SearchSongsLoader";
	ArrayList<Song> mSongs;
	private final String mSearchQuery;
	
	private ForceLoadContentObserver mContentObserver;
	
	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public SearchSongsLoader(Context context, String searchQuery) {
		super(context);
		
		mSearchQuery = searchQuery;
		
	}

	@Override
	public ArrayList<Song> loadInBackground() {
		// A null or empty query leaves mSongs untouched and returns it, so the first call with
		// such a query returns null.
		if(!TextUtils.isEmpty(mSearchQuery)){
		// Filled in a local list and kept in mSongs only at the end, so a start during the load
		// never delivers a partial list.
		ArrayList<Song> songs = new ArrayList<Song>();
		
		final String[] projection = {
				
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DATE_MODIFIED,
				MediaStore.Audio.Media.YEAR,
		};
		
		//permit only music entries
		final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		
		Cursor mMusicCursor = null;
		
		try{
			
		mMusicCursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, 
				selection, null, MediaStore.Audio.Media.TITLE_KEY);
		
		if(mMusicCursor != null){mMusicCursor.moveToFirst();
			
			while(!mMusicCursor.isAfterLast()){
				// toLowerCase() uses the default locale and the query is compared as given, so for
				// example "Love" never matches but "love" matches "Lovely Day"; a null title
				// throws and ends the scan.
				String title = mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase();
				if(title.contains(mSearchQuery)){
				Song song = new Song();
				song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
				song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
				// _ID and ALBUM_ID are read with getInt, so the IDs are narrowed to int before
				// being stored.
				song.setSongID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
				song.setAlbumID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
				song.setDateModified(mMusicCursor.getLong(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)));
				song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)));
				songs.add(song);
				}
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			
				ex.printStackTrace();
				Log.d(TAG, "Problems loading all songs "+ex.getMessage());
			
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		// Set after the finally block, so songs matched before an exception are kept and returned.
		mSongs = songs;
		}
		
	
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
		// Loading is stopped before the observer is unregistered and the field cleared, so a later
		// onStartLoading registers a new one.
		onStopLoading();
		
		if(mContentObserver != null){
			getContext().getContentResolver().unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
		
	}
}
