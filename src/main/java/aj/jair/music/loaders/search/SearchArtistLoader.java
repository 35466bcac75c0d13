/*
 * Searches the media store's artist table for artists whose name contains the query. It scans
 * every artist row in ARTIST_KEY order and builds an Artist with ID, name, album count and track
 * count for each match. Unlike the song and album searches it registers no content observer, so
 * onStartLoading reloads only when content is flagged as changed, nothing is cached or the
 * configuration changed.
 */
package aj.jair.music.loaders.search;

import aj.jair.music.model.Artist;
import aj.jair.music.utils.ConfigChanges;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SearchArtistLoader extends AsyncTaskLoader<ArrayList<Artist>>{
	
	private static final String TAG = "SearchArtistLoader";
	private ArrayList<Artist> mArtists;
	private final String mSearchQuery;
	private Cursor mMusicCursor;
	

	final ConfigChanges mConfigChanges = new ConfigChanges();
	
	public SearchArtistLoader(Context context, String searchQuery) {
		super(context);
		
		mSearchQuery = searchQuery;
	}
	
	@Override
	public ArrayList<Artist> loadInBackground() {
		// With an empty or null query nothing is searched and mArtists is returned unchanged, null
		// before any search.
		if(!TextUtils.isEmpty(mSearchQuery)){
		// Filled in a local list and kept in mArtists only at the end, so a start during the load
		// never delivers a partial list.
		ArrayList<Artist> artists = new ArrayList<Artist>();
		
		final String[] projection = {
				
				MediaStore.Audio.Artists._ID,
				MediaStore.Audio.Artists.ARTIST,
				MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
				MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
				
		};
		
		
		try{
			
		mMusicCursor = getContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, 
				null, MediaStore.Audio.Artists.ARTIST_KEY);
		
		if(mMusicCursor != null){
			mMusicCursor.moveToFirst();
			
			while(!mMusicCursor.isAfterLast()){
				// getColumnIndexOrThrow throws if a column is missing; that exception, or calling
				// toLowerCase on a null artist name, ends the scan in the catch block.
				String artMatch = mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow
			        	 (MediaStore.Audio.Artists.ARTIST)).toLowerCase(Locale.getDefault());
				
				if(artMatch.contains(mSearchQuery)){
				 
				Artist art = new Artist();
				art.setID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow
						(MediaStore.Audio.Artists._ID)));
				art.setArtistName(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow
						(MediaStore.Audio.Artists.ARTIST)));
				art.setAlbumCount(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow
						(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
				art.setTrackCount(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow
						(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
				artists.add(art);
				}
				mMusicCursor.moveToNext();
			}
		}
		}catch (Exception ex) {
			
				ex.printStackTrace();
			
		}finally{
		
		if (mMusicCursor != null) {
			mMusicCursor.close();
		}}
		// Assigned after the finally block, so artists matched before an exception are still
		// returned.
		mArtists = artists;
		}
		
	
		return mArtists;
	}
		@Override
	public void deliverResult(ArrayList<Artist> data) {
		// Results arriving while stopped are dropped here but stay cached in mArtists for the next
		// start.
		if(isStarted()){
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		if(mArtists != null){
			deliverResult(mArtists);
		}
		
		
		final boolean configChange = mConfigChanges.applyNewConfig(getContext().getResources());
		
		if(takeContentChanged() || mArtists == null || configChange){
			forceLoad();
		}
		
	}
}
