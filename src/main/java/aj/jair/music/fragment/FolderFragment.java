/*
 * Lets the user browse the device's folders one at a time, listing folders and audio files, and
 * starts playback or queue and playlist actions from that list. loadFolder turns a path into a
 * canonical breadcrumb, makes it active in the breadcrumb bar and restarts loader 1 with the path
 * in a bundle. FileLoader lists the folder in the background, sorted folders first, and
 * onLoadFinished builds a new adapter and popup menu handler over that list. mFiles is shared by
 * the click handlers, which index it by adapter position. Song details come from MediaStore
 * through GenerateSongFromFile, which getSong runs and waits on. setID must run before any
 * loadFolder call, because loadFolder uses the list view and the breadcrumb bar.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.Search;
import aj.jair.music.adapters.FoldersListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.folder.AudioFileFilter;
import aj.jair.music.folder.FoldersFirstComparator;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.BreadCrumbLayout;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Item clicks, loader callbacks and breadcrumb selections all end in loadFolder or in playback, so
 * this one class is the listener for all three.
 */
public class FolderFragment extends ThemableBaseFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<File>>,
        BreadCrumbLayout.SelectionCallback {
	private static final String TAG = "FolderFragment";
	private CompleteRecyclerView mList;
    private BreadCrumbLayout mBreadCrumb;
	/**
	 * Passed to startActivityForResult in addExternalStorage and checked in onActivityResult, so
	 * that only the folder-picker result is handled there.
	 */
	private static final int ADD_DOCUMENT_TREE_REQUEST = 74;
	
	private FoldersListAdapter mFoldersListAdapter;
	/**
	 * The listing last delivered by the loader, which is the same list the adapter was built from,
	 * so an adapter position is an index into it; it is replaced on every finished load.
	 */
	private List<File> mFiles;
	
	/**
	 * The start folder is stored under "song_path", the key read again in onActivityCreated and by
	 * the navigateHome menu item; loadFolder uses the same key for the loader bundle.
	 */
	public static FolderFragment newInstance(String currentPath) {
		FolderFragment folderFragment = new FolderFragment();
		Bundle bundle = new Bundle();
		bundle.putString("song_path", currentPath);
		folderFragment.setArguments(bundle);
		return folderFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_songs, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setID();
		// false keeps the start folder out of the breadcrumb history; only crumb taps and folder
		// clicks add history.
		loadFolder(getArguments().getString("song_path"), false);
	}
	
	private void setID() {
		mList = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
		
		//To show errors, if any
		mList.setEmptyView(getView().findViewById(android.R.id.empty));
		mList.setEmptyMessage(R.string.no_songs);
		mList.setEmptyIcon(R.drawable.ic_empty_songs);
		mList.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
		
		//Setting the layout for the whole view
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// The breadcrumb bar lives in the activity's layout, not in this fragment's view, so it is
		// shown and coloured here and hidden again in onDestroyView.
		mBreadCrumb = (BreadCrumbLayout) getActivity().findViewById(R.id.bread_crumbs);
		mBreadCrumb.setColorActive(ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor()));
		mBreadCrumb.setColorDefault(ViewUtils.getSubtitleTextColor(getActivity(), getPrimaryColor()));
		mBreadCrumb.setVisibility(View.VISIBLE);
		mBreadCrumb.setBackgroundColor(getPrimaryColor());
		mBreadCrumb.setCallback(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_items, menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.search :
				startActivity(new Intent(getActivity(), Search.class));
				break;
			
			case R.id.navigateUp:
				onBackKey();
				break;
			
			case R.id.navigateHome:
				loadFolder(getArguments().getString("song_path"), false);
				break;
			
			case R.id.defaultDirectory:
				// Stores the absolute path of the active crumb, which is the folder currently
				// shown.
				PrefUtils.setDefaultDirectory(getActivity(), mBreadCrumb.getCrumb(mBreadCrumb.getActiveIndex()).getFile().getAbsolutePath());
				break;
		}
		// Every item, handled or not, is also passed on to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	//Returns the secondary storage location given by the environment
	private File getSDCard() {
		return new File(System.getenv("SECONDARY_STORAGE"));
	}
	
	//Method to add external storage card
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addExternalStorage() {
		try {
			//Creating an intent for ACTION_OPEN_DOCUMENT_TREE
			Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
			startActivityForResult(intent, ADD_DOCUMENT_TREE_REQUEST);
		}
		catch(ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "Your device does not support Lollipop's external storage APIs. Tap and hold the shortcut to hide it.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if(requestCode==ADD_DOCUMENT_TREE_REQUEST && resultCode==Activity.RESULT_OK) {
			ContentResolver cr = getActivity().getContentResolver();
			Uri treeUri = resultData.getData();
			// Read and write access to the chosen tree is kept across restarts; cancelled results
			// and other request codes are ignored.
			cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            // Directories open with a canonical path, so that crumbs compare by their real
            // location, and they are added to history.
            loadFolder(new BreadCrumbLayout.Crumb(getCanonicalFile(file)), true);
        } else {
            ArrayList<Song> songs = new ArrayList<>();
            // Index of the clicked file among the files only (folders are not in the song list)
            int songPosition = 0;
            // Example: with the list [dirA, a.mp3, dirB, b.mp3], clicking b.mp3 (position 3) gives
            // songs [a, b] and songPosition 1, because the size is read before b is added.
            for(File iFile : mFiles) {
                if(iFile.isFile()) {
                    if(iFile == file)
                        songPosition = songs.size();
                    Song song = getSong(iFile.getAbsolutePath());
                    songs.add(song);
                }
            }
            // The host activity must implement OnSongPlayed, or this cast throws a
            // ClassCastException.
            OnSongPlayed onSongPlayed = (OnSongPlayed)getActivity();
            onSongPlayed.initPlayback(songs, songPosition);
        }
	}
	
	@Override
	public Loader<List<File>> onCreateLoader(int id, Bundle args) {
		// The id is not read; the path comes from the bundle built in loadFolder.
		return new FileLoader(getActivity(), args.getString("song_path"));
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
		// null arrives when neither listing in FileLoader succeeded, for example when the path is
		// not a readable directory; the empty view then shows the no-songs message.
		if(data == null)
			mList.startEmptyView();
		else {
			mFiles = data;
			mFoldersListAdapter = new FoldersListAdapter(getActivity(), data);
			mFoldersListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
				@Override
				public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
					// Files act on a single song. Folders act on the audio files directly inside
					// them, and only for the playlist and queue items.
					File file = mFiles.get(position);
					if(file.isFile()) {
						Song fileSong = getSong(file.getAbsolutePath());
						switch(item.getItemId()) {
						
							case R.id.add_to_playlist :
								PlaylistDialog.newInstance(fileSong.getSongID())
                                        .show(getFragmentManager(), "FolderFragment");
								break;
                            case R.id.add_next_queue :
                                // The variant with the boolean serves the "add next" item; the
                                // plain call below serves "add to queue".
                                QueueManager.getInstance().addToQueue(getActivity(), fileSong, true);
                                break;
							case R.id.add_to_queue :
								QueueManager.getInstance().addToQueue(getActivity(), fileSong);
								break;

						
							case R.id.set_ringtone :
								MusicUtils.setRingtone(getActivity(), fileSong.getSongID());
								break;
						
							case R.id.edit_details :
								Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
								song_editor.putExtra("songs", fileSong);
								startActivity(song_editor);
								break;
						
							case R.id.delete :
								DeleteDialog deleteDialog = DeleteDialog.newInstance(fileSong);
								deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                                    @Override
                                    public void onDeleted(Song song) {
                                        // After the dialog reports a deletion, the entry whose
                                        // path matches the deleted song is removed from the
                                        // adapter and the list redraws.
                                        File file = new File(song.getSongPath());
                                        mFoldersListAdapter.remove(file);
										mFoldersListAdapter.notifyDataSetChanged();
                                    }
                                });
                                deleteDialog.show(getFragmentManager(), "DeleteDialog");
								break;
						
							case R.id.send:
								MusicUtils.sendFile(getActivity(), fileSong.getSongPath());
								break;
						}
					}
					else {
						// This is the same filter the loader uses. Only the plain files it returns
						// are collected; subfolders are skipped, so there is no recursion.
						AudioFileFilter audioFileFilter = new AudioFileFilter(true);
						File[] files = file.listFiles(audioFileFilter);
						//listFiles returns null for a folder that can't be listed: nothing to act on
						if(files == null)
							return;
						ArrayList<Song> songs = new ArrayList<>();
						for(File innerFile : files) {
							if(innerFile.isFile()) {
								songs.add(getSong(innerFile.getAbsolutePath()));
							}
						}
						// If a folder holds no audio files, no action runs.
						if(!songs.isEmpty()) {
							switch(item.getItemId()) {
								case R.id.add_to_playlist:
									long[] songIds = new long[songs.size()];
									for(int j=0; j<songs.size(); j++) {
										songIds[j] = songs.get(j).getSongID();
									}
									PlaylistDialog.newInstance(songIds)
											.show(getFragmentManager(), "FolderFragment");
									break;
								case R.id.add_to_queue:
									QueueManager.getInstance().addToQueue(getActivity(), songs);
									break;
								case R.id.add_next_queue:
									QueueManager.getInstance().addToQueue(getActivity(), songs, true);
									break;
							}
						}
					}
				}
			});
			mFoldersListAdapter.setOnItemClickListener(this);
			mList.setAdapter(mFoldersListAdapter);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<File>> loader) {
		// Drops the adapter so the list no longer shows data from a loader that has been reset.
		mList.setAdapter(null);
	}
	
	@Override
	public void onCrumbSelection(BreadCrumbLayout.Crumb crumb, int index) {
	    // Tapping a crumb reloads that folder and records it in history.
	    loadFolder(crumb, true);
    }

    public void loadFolder(String path, boolean addToHistory) {
        loadFolder(new BreadCrumbLayout.Crumb(getCanonicalFile(new File(path))), addToHistory);
    }

    public void loadFolder(BreadCrumbLayout.Crumb crumb, boolean addToHistory) {
	    // A null crumb is ignored, so the current folder stays loaded.
	    if(crumb == null) return;
        // The scroll position is saved on the crumb that is still active, before setActiveOrAdd
        // makes the new crumb active.
        saveScrolledState();
	    mList.startProgress();
        mBreadCrumb.setActiveOrAdd(crumb, false);
        if(addToHistory)
            mBreadCrumb.addHistory(crumb);
        Bundle bundle = new Bundle();
        bundle.putString("song_path", crumb.getFile().getAbsolutePath());
        // Restarting under the fixed id 1 replaces any load still running, so onLoadFinished only
        // receives the folder asked for most recently.
        getLoaderManager().restartLoader(1, bundle, FolderFragment.this);
    }

    /**
     * Returns false only when the active folder has no parent, that is, at the filesystem root.
     */
    public boolean isBackAllowed() {
        BreadCrumbLayout.Crumb crumb = mBreadCrumb.getCrumb(mBreadCrumb.getActiveIndex());
        File parentFile = crumb.getFile().getParentFile();
        return parentFile != null;
    }

    public void onBackKey() {
        BreadCrumbLayout.Crumb crumb = mBreadCrumb.getCrumb(mBreadCrumb.getActiveIndex());
        File parentFile = crumb.getFile().getParentFile();
        if(parentFile != null) {
            // Moving up does not add to history, the same as navigateHome.
            loadFolder(new BreadCrumbLayout.Crumb(getCanonicalFile(parentFile)), false);
        }
    }

    /**
     * If canonicalisation throws IOException, the file is returned unchanged, so callers always
     * get a non-null File for a non-null input.
     */
    private File getCanonicalFile(File file) {
        File canonicalFile = file;
        try {
            canonicalFile = file.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return canonicalFile;
    }

    private void saveScrolledState() {
        try {
            // Any failure, such as no active crumb, is only logged. Otherwise the first visible
            // row is stored on the active crumb.
            BreadCrumbLayout.Crumb item = mBreadCrumb.getCrumb(mBreadCrumb.getActiveIndex());
            if(item != null)
                item.setScrollPosition(
                        ((LinearLayoutManager)mList.getLayoutManager()).findFirstVisibleItemPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position of the current folder when the fragment is paused.
        saveScrolledState();
    }

    @Override
	public int getTitle() {
		return R.string.folder_title;
	}
	
	@Override
	public void onDestroyView() {
		// Hidden before the view is torn down, because the bar belongs to the activity and would
		// otherwise stay on screen after leaving this fragment.
		mBreadCrumb.setVisibility(View.GONE);
		super.onDestroyView();
	}
	
	//Method to get a particular Song from its file path
	private Song getSong(String absoluteSongPath) {
		// get() blocks the calling thread until the task finishes. The result is null only if the
		// wait is interrupted or the task throws.
		Song song;
		GenerateSongFromFile generateSong = new GenerateSongFromFile();
		try {
			song = generateSong.execute(absoluteSongPath).get();
		}
		catch(InterruptedException | ExecutionException e) {
			e.printStackTrace();
			song = null;
		}
		return song;
	}
	
	// AsyncTask class to obtain details of a particular Song from its path
	private class GenerateSongFromFile extends AsyncTask<String, Void, Song> {
		@Override
        protected Song doInBackground(String... params) {
			Log.d(TAG, "Retrieving data of that song");
			String path = params[0];
			Song song = new Song();
			String[] projection = new String[]{
			        MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.YEAR
			};
			// Getting the cursor pointing to the results and checking and extracting the required song's details
			Cursor mMusicCursor = null;
			try {
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				mMusicCursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
				if (mMusicCursor != null) {
					mMusicCursor.moveToFirst();
					while(!mMusicCursor.isAfterLast()) {
						if(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)).contentEquals(path)) {
							song.setSongID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
							song.setSongTitle(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
							song.setSongPath(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
							song.setSongAlbum(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
							song.setSongArtist(mMusicCursor.getString(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
							song.setAlbumID(mMusicCursor.getLong(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
							song.setSongYear(mMusicCursor.getInt(mMusicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
						}
						mMusicCursor.moveToNext();
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if(mMusicCursor != null) {
					mMusicCursor.close();
				}
				File file = new File(path);
				if(file.exists()) {
					// For example, "My.Song.mp3" gives the title "My".
					song.setSongTitle(file.getName().split(Pattern.quote("."))[0]);
					song.setSongPath(path);
				}
			}
			return song;
		}
	}
	
	/**
	 * Keeps the last listing in mFiles, so that a restart of loading can hand it back at once
	 * before reloading.
	 */
	static class FileLoader extends AsyncTaskLoader<List<File>> {
		private String mPath;
		private List<File> mFiles;

		public FileLoader(final Context context, String absolutePath) {
			super(context);
			mPath = absolutePath;
			Log.d(TAG, "FileLoader: " + mPath);
		}
		
		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			if(mFiles != null) {
				// If we currently have a result available, deliver it immediately.
				deliverResult(mFiles);
			}
			if(takeContentChanged() || mFiles == null) {
				// If the data has changed since the last time it was loaded   or is not currently available, start a load.
				forceLoad();
			}
		}
		
		/**
		 * This is where the bulk of our work is done.  This function is called in a background thread and should generate a new set of data to be published by the loader.
		 */
		@Override
		public List<File> loadInBackground() {
			// If the filtered listing throws, including when listFiles returns null because
			// Arrays.asList rejects a null array, an unfiltered listing is tried. If both throw,
			// mFiles keeps its previous value, which is null in a new loader.
			Log.d(TAG, "loadInBackground() called with: ");
			// Getting the list of files from the path passed to the loader
			try {
				File base = new File(mPath);
				AudioFileFilter audioFileFilter = new AudioFileFilter(true);
				File[] items = base.listFiles(audioFileFilter);
				mFiles = new ArrayList<>(Arrays.asList(items));
				Collections.sort(mFiles, new FoldersFirstComparator());
			}
			// The filtered listing failed, so fall back to listing every file
			catch (Exception e) {
				try{
					File base = new File(mPath);
					File[] items = base.listFiles();
					mFiles = new ArrayList<>(Arrays.asList(items));
					Collections.sort(mFiles, new FoldersFirstComparator());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Returning the obtained list of files
			return mFiles;
		}
		
		/**
		 * Called when there is new data to deliver to the client.  The super class will take care of delivering it; the implementation here just adds a little more logic.
		 */
		@Override
		public void deliverResult(List<File> data) {
			// Results that arrive after a reset are dropped without being cached.
			if(isReset()) {
				return;
			}
			List<File> oldData = mFiles;
			mFiles = data;
			// While stopped, the result is only cached in mFiles, and onStartLoading delivers it
			// on the next start.
			if(isStarted()) {
				super.deliverResult(data);
			}
			//At this point we can release the resources associated with 'oldData' if needed; now that the new result is delivered we know that it is no longer in use.
			if(oldData != null && oldData != data) {
				oldData.clear();
			}
		}
		
		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}
		
		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			// Ensuring the loader is stopped.
			onStopLoading();
			// With the cache cleared, the next onStartLoading forces a new load instead of handing
			// back a stale list.
			if(mFiles != null) {
				mFiles = null;
			}
		}
	}

}
