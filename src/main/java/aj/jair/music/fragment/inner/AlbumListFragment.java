/*
 * Shows one album's songs under a collapsing header with its cover art, then recolours that
 * header, the status bar and the shuffle button from colours taken from the cover. The album id,
 * name and artist arrive as arguments from newInstance. onActivityCreated then hides the action
 * bar in favour of the collapsing toolbar, binds views found through the activity, starts the
 * cover load and starts a loader. AlbumSongsLoader hands the song list to onLoadFinished, which
 * stores it in mList and builds the adapter. The shuffle button, row clicks and the per-song popup
 * menu all act on that list or its adapter.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.inner.AlbumSongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.glide.palette.PaletteBitmap;
import aj.jair.music.glide.palette.PaletteBitmapTranscoder;
import aj.jair.music.loaders.inner.AlbumSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;
import aj.jair.music.widgets.view.MaterialImageLoading;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.ArrayList;

/**
 * Acts both as the click listener for song rows and as the callbacks for the song loader.
 */
public class AlbumListFragment extends ThemableFragment
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    private AlbumSongsListAdapter mSongsListAdapter;
    private CompleteRecyclerView mCardsList;
    private CollapsingToolbarLayout mCollapsingBar;
    private ImageView mAlbumArt;
    private FloatingActionButton mShuffle;
    private TextView mSongName, mArtistName;
    /**
     * Stays null until the first onLoadFinished; the shuffle button and row clicks read it.
     */
    private ArrayList<Song> mList = null;
    private View mAlbumMeta;
    private Toolbar toolbar;

    /**
     * albumID is unboxed by putLong, so it must not be null. The keys written here are the ones
     * that setID, loadAlbumArt and onCreateLoader read back.
     */
    public static AlbumListFragment newInstance(Long albumID, String albumName,
                                                String artistName, int songNumber,
                                                int songYear) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("album_id", albumID);
        args.putString("album_name", albumName);
        args.putString("artist_name", artistName);
        args.putInt("songNumber", songNumber);
        args.putInt("year", songYear);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up through the activity later, in
        // onActivityCreated, once the hierarchy is attached.
        return inflater.inflate(R.layout.fragment_album_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: setID fills mAlbumArt, mCollapsingBar and mShuffle, which
        // loadAlbumArt uses, and setupActionBar sets toolbar before the palette callback tints it.
        setupActionBar();
        setID();
        loadAlbumArt();
        loadSongsOfAlbum();
    }

    /**
     * Main Function for setting up variables
     */
    private void setID() {
        mCollapsingBar = (CollapsingToolbarLayout) getActivity().findViewById(R.id.collapseLayout);
        mAlbumArt = (ImageView) getActivity().findViewById(android.R.id.icon);
        // Gives the cover the transition name from resources, so a shared-element transition using
        // the same name can match it.
        ViewCompat.setTransitionName(mAlbumArt, getString(R.string.transitionAlbumArt));
        mShuffle = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        mAlbumMeta = getActivity().findViewById(R.id.albumMeta);
        ViewCompat.setElevation(mCollapsingBar,
                getResources().getDimensionPixelSize(R.dimen.actionBarElevation));
        mSongName = (TextView) getActivity().findViewById(R.id.songName);
        mArtistName = (TextView) getActivity().findViewById(R.id.artistName);
        // The icon gets the text colour ViewUtils picks for the secondary colour, matching the
        // fill set on the next line; loadAlbumArt may later replace both from the cover palette.
        ViewUtils.setIconTint(mShuffle, ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
        mShuffle.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));
        mShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays whatever mList holds at click time, which onLoadFinished sets.
                MusicUtils.shuffleAndPlaySong(getActivity(), mList);
            }
        });
        // Album Details
        mSongName.setText(getArguments().getString("album_name"));
        mArtistName.setText(getArguments().getString("artist_name"));
        // These theme-based colours remain when the palette yields neither a dark vibrant nor a
        // muted swatch.
        mSongName.setTextColor(ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor()));
        mArtistName.setTextColor(ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor()));
    }

    /**
     * Function for setting up action bar
     */
    private void setupActionBar() {
        // The activity's action bar is hidden, and the collapsing toolbar is used as a plain view;
        // it is never passed to setSupportActionBar.
        getActionBar().hide();
        toolbar = (Toolbar) getActivity().findViewById(R.id.collapseToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with the reverse shared-element transition, unlike the home menu item,
                // which calls finish().
                getActivity().supportFinishAfterTransition();
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Tinted here with the default title colour; the palette callback may re-tint it with a
        // swatch's body text colour.
        ViewUtils.tintNavigationIcon(toolbar, ViewUtils.getTitleTextColor(getActivity()));
    }

    /**
     * Function for loading album art bitmap
     */

    private void loadAlbumArt() {
        MaterialImageLoading.animate(mAlbumArt)
                .start();
        long albumID = getArguments().getLong("album_id", 0);
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumID);
        // Theme colours are applied first, so the header and button are coloured even if the cover
        // fails to load or yields no usable swatch.
        mCollapsingBar.setContentScrimColor(getPrimaryColor());
        mCollapsingBar.setStatusBarScrimColor(ViewUtils.getStatusBarColor(getPrimaryColor()));
        mShuffle.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));
        // Both caches are skipped, so each visit fetches the art again from the provider. The
        // transcoder pairs the bitmap with a Palette, so the colours arrive together with the
        // image.
        Glide.with(getActivity())
                .load(albumArtUri)
                .asBitmap()
                .transcode(new PaletteBitmapTranscoder(getActivity()), PaletteBitmap.class)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_default_cover)
                .error(R.drawable.ic_default_cover)
                .into(new ImageViewTarget<PaletteBitmap>(mAlbumArt) {
                    @Override
                    protected void setResource(PaletteBitmap resource) {
                        mAlbumArt.setImageBitmap(resource.bitmap);
                        Palette.Swatch vibrantPalette = resource.palette.getVibrantSwatch();
                        Palette.Swatch lightMutePalette = resource.palette.getLightMutedSwatch();
                        Palette.Swatch darkVibrantPalette = resource.palette.getDarkVibrantSwatch();
                        Palette.Swatch mutePalette = resource.palette.getMutedSwatch();
                        // The button takes the vibrant swatch, or else the light muted one; with
                        // neither, it keeps the secondary theme colour set in setID.
                        if (vibrantPalette != null) {
                            mShuffle.setBackgroundTintList(ColorStateList.valueOf(vibrantPalette.getRgb()));
                            ViewUtils.setIconTint(mShuffle, vibrantPalette.getBodyTextColor());
                        } else if (lightMutePalette != null) {
                            mShuffle.setBackgroundTintList(ColorStateList.valueOf(lightMutePalette.getRgb()));
                            ViewUtils.setIconTint(mShuffle, lightMutePalette.getBodyTextColor());
                        }
                        // The header, status bar, meta strip and text take the dark vibrant
                        // swatch, or else the muted one; with neither, the theme colours set
                        // earlier stay.
                        if (darkVibrantPalette != null) {
                            // Light status-bar icons need API 23. Flag 0 keeps light icons over a
                            // dark bar, and LIGHT_STATUS_BAR gives dark icons over a light one.
                            // The bar takes this colour below. setSystemUiVisibility replaces all
                            // flags at once.
                            if (Utilities.hasMarshmallowApi()) {
                                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                        ViewUtils.isColorDark(ViewUtils.getStatusBarColor(darkVibrantPalette.getRgb())) ?
                                                0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            }
                            mCollapsingBar.setContentScrimColor(darkVibrantPalette.getRgb());
                            // The scrim takes the raw swatch colour, while animateStatusBarColor
                            // converts it through ViewUtils.getStatusBarColor, so on Lollipop and
                            // up the two can differ.
                            mCollapsingBar.setStatusBarScrimColor(darkVibrantPalette.getRgb());
                            animateStatusBarColor(darkVibrantPalette.getRgb());
                            mAlbumMeta.setBackgroundColor(darkVibrantPalette.getRgb());
                            mSongName.setTextColor(darkVibrantPalette.getBodyTextColor());
                            // Palette's title and body text colours are meant for use on that
                            // swatch, so they suit the meta background set just above.
                            mArtistName.setTextColor(darkVibrantPalette.getTitleTextColor());
                            ViewUtils.tintNavigationIcon(toolbar, darkVibrantPalette.getBodyTextColor());
                            ViewUtils.setRecentBarColor(getActivity(), darkVibrantPalette.getRgb());
                        } else if (mutePalette != null) {
                            if (Utilities.hasMarshmallowApi()) {
                                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                        ViewUtils.isColorDark(ViewUtils.getStatusBarColor(mutePalette.getRgb())) ?
                                                0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                            }
                            mCollapsingBar.setContentScrimColor(mutePalette.getRgb());
                            mCollapsingBar.setStatusBarScrimColor(mutePalette.getRgb());
                            animateStatusBarColor(mutePalette.getRgb());
                            mAlbumMeta.setBackgroundColor(mutePalette.getRgb());
                            mSongName.setTextColor(mutePalette.getBodyTextColor());
                            mArtistName.setTextColor(mutePalette.getTitleTextColor());
                            ViewUtils.tintNavigationIcon(toolbar, mutePalette.getBodyTextColor());
                            ViewUtils.setRecentBarColor(getActivity(), mutePalette.getRgb());
                        }
                    }
                });
    }

    /**
     * Function to animate status bar during API >= Lollipop and for below runs normal
     *
     * @param color New color to animate
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateStatusBarColor(int color) {
        // On Lollipop and up, the window's own status bar colour is animated. Below that, the tint
        // manager is set straight to the raw colour, with no conversion or animation.
        if (Utilities.hasLollipopApi()) {
            int statusBarColor = ViewUtils.getStatusBarColor(color);
            final Window window = getActivity().getWindow();
            // Skips the animation when the bar already has the target colour, for example when the
            // same swatch colour comes back again.
            if (statusBarColor != window.getStatusBarColor()) {
                // ofArgb interpolates each ARGB channel, so the bar fades smoothly from its
                // current colour to the new one.
                ValueAnimator statusBarColorAnim = ValueAnimator.ofArgb(window.getStatusBarColor(),
                        statusBarColor);
                statusBarColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        window.setStatusBarColor((int) animation.getAnimatedValue());
                    }
                });
                statusBarColorAnim.setDuration(1000);
                statusBarColorAnim.setInterpolator(new FastOutSlowInInterpolator());
                statusBarColorAnim.start();
            }
        } else {
            // Nothing is tinted when the host returns no tint manager.
            if (getTintManager() != null)
                getTintManager().setStatusBarTintColor(color);
        }
    }

    /**
     * Function for setting up loader for the aj.jair.music.loaders.inner.AlbumSongsLoader
     */

    private void loadSongsOfAlbum() {
        mCardsList = (CompleteRecyclerView) getActivity().findViewById(R.id.songs_list);
        // Wired before initLoader, so the list has its empty and progress views in place before
        // any result arrives.
        mCardsList.setEmptyMessage(R.string.no_songs);
        mCardsList.setEmptyIcon(R.drawable.ic_empty_songs);
        mCardsList.setEmptyView(getActivity().findViewById(android.R.id.empty));
        mCardsList.setProgressView(getActivity().findViewById(android.R.id.progress),
                getSecondaryColor());
        // Id 27 identifies this loader in the fragment's LoaderManager. initLoader reuses an
        // existing loader with that id, so after a configuration change its results go straight to
        // onLoadFinished. The argument bundle carries album_id to onCreateLoader.
        getLoaderManager().initLoader(27, getArguments(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host must implement OnSongPlayed, or this cast throws. The whole album list and the
        // clicked index are handed over, so playback starts at that song within the album; every
        // row is then redrawn.
        OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
        onSongPlayed.initPlayback(mList, position);
        mSongsListAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        // Reads album_id from the bundle passed to initLoader, or 0 if it is absent.
        return new AlbumSongsLoader(getActivity(), args.getLong("album_id", 0));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        // Each result replaces the list and builds a fresh adapter, so earlier adapter state, such
        // as rows removed after a delete, does not carry over.
        mList = data;
        mSongsListAdapter = new AlbumSongsListAdapter(getActivity(), mList);
        mSongsListAdapter.setHighlightColor(getSecondaryColor());
        mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
            @Override
            public void onMenuItemClick(int position, MenuItem item, Song song, View view) {
                switch (item.getItemId()) {
                    // The row leaves the adapter only when the dialog reports the deletion, not
                    // when the item is tapped.
                    case R.id.delete:
                        DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
                        deleteDialog.setOnDeleteListener(new OnDeleteListener() {
                            @Override
                            public void onDeleted(Song song) {
                                mSongsListAdapter.remove(song);
                            }
                        });
                        deleteDialog.show(getFragmentManager(), "DeleteDialog");
                        break;
                    case R.id.add_to_playlist:
                        PlaylistDialog.newInstance(song.getSongID()).show(getFragmentManager(), "Playlist");
                        break;
                    case R.id.add_to_queue:
                        QueueManager.getInstance().addToQueue(getActivity(), song);
                        break;
                    case R.id.add_next_queue:
                        // Passing true is used for the add-next item; the two-argument call backs
                        // the plain add-to-queue item.
                        QueueManager.getInstance().addToQueue(getActivity(), song, true);
                        break;
                    case R.id.edit_details:
                        Intent song_editor = new Intent(getActivity(), EditSongDetails.class);
                        // The whole Song goes under the songs extra, so Song has to fit one of
                        // Intent's putExtra overloads.
                        song_editor.putExtra("songs", song);
                        startActivity(song_editor);
                        break;
                    case R.id.send:
                        MusicUtils.sendFile(getActivity(), song.getSongPath());
                        break;
                    case R.id.set_ringtone:
                        MusicUtils.setRingtone(getActivity(), song.getSongID());
                        break;
                }
            }
        });
        mCardsList.setAdapter(mSongsListAdapter);
        // The adapter forwards row clicks to onItemClick.
        mSongsListAdapter.setOnItemClickListener(this);
        mCardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {
    } //We don't need for now

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes at once, without the shared-element return that the toolbar's
            // navigation click uses.
            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
