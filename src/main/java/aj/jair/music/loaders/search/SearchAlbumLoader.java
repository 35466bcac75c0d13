/*
 * Searches the media store's album table for albums whose name contains the given query, filtering
 * in Java over every album row rather than in the SQL selection. Each match becomes a Song
 * carrying album name, artist, album ID, track count (as song number) and last year. A content
 * observer on the albums URI forces a reload on media changes; it is registered on the first start
 * and removed on reset. onStartLoading delivers the cached mSongs first, then reloads when content
 * changed, nothing is cached or the configuration changed.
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
import java.util.Locale;

public class SearchAlbumLoader extends AsyncTaskLoader<ArrayList<Song>>{
	
	private static final String TAG = "SearchAlbumLoader";
	ArrayList<Song> mSongs;
	private final String mSearchQuery;
	
	private ForceLoadContentObserver mContentObserver;
	
	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public SearchAlbumLoader(Context context, String searchQuery) {
		super(context);
		
		mSearchQuery = searchQuery;
	}
	
	@Override
	public ArrayList<Song> loadInBackground() {
		// An empty or null query skips the search and returns mSongs as it is, which is null until
		// a search has run.
		if(!TextUtils.isEmpty(mSearchQuery)){
		// Filled here and kept in mSongs only at the end, so a start during the search never
		// delivers a partial list.
		ArrayList<Song> songs = new ArrayList<Song>();
		
		final String[] projection = {
				
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.NUMBER_OF_SONGS,
				MediaStore.Audio.Albums.LAST_YEAR,
				
		};
		
		Cursor mMusicCursor = null;
		
		try{
			
		// No selection is passed, so every album comes back sorted by name and the match test
		// below decides what is kept.
		mMusicCursor = getContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, 
				null, MediaStore.Audio.Albums.ALBUM);
		
		if(mMusicCursor != null){
			mMusicCursor.moveToFirst();
			
			while(!mMusicCursor.isAfterLast()){
				
				// Names are lowercased in the default locale but the query is not, so only a
				// lowercase query can match. An album without a name matches nothing.
				String albumMatch = mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
				// Example: with the query "blue", an album named "Kind of Blue" lowers to "kind of
				// blue" and matches; the cursor still advances for rows that do not match.
				if(albumMatch != null && albumMatch.toLowerCase(Locale.getDefault()).contains(mSearchQuery)){
					 
					Song song = new Song();
					song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
					song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)));
					song.setAlbumID(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
					song.setSongNumber(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
					song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndex(MediaStore.Audio.Albums.LAST_YEAR)));
			
				
				songs.add(song);
				
				}
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			
				ex.printStackTrace();
				Log.d(TAG, "Problem loading album search results "+ex.getMessage());
			
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		// Reached after the finally block even when an exception stopped the scan, so albums
		// matched before the failure are still kept.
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
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, true, mContentObserver);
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
