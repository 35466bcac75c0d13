/*
 * Shows the songs of one album. It sets the layout and a fade transition, then places an
 * AlbumListFragment in base_layout, built from the intent's album extras. The back key first
 * collapses an expanded now-playing panel.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.fragment.inner.AlbumListFragment;
import aj.jair.music.utils.Utilities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Transition;

/**
 * List songs activity. Shows the songs of an album, described by the album id,
 * album name, artist name, song count and year passed as intent extras.
 */
public class ListSongs extends PlayableActivity {

    /**
     * called when activity is created
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and status bar setters run before super.onCreate, so their values are already
        // set when PlayableActivity's creation runs; the transitions and the fragment come after
        // it.
        setLayoutResource(R.layout.albums_playing_panel);
        setTranslucentStatusBar(true);
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        setupView();
    }

    /**
     * initiate activity transitions
     */
    private void initActivityTransitions() {
        // Before Lollipop no transition is set. The status bar, navigation bar and now-playing bar
        // are excluded so they stay in place while the content fades on enter and return.
        if (Utilities.hasLollipopApi()) {
            Transition transition = new Fade();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            transition.excludeTarget(android.R.id.navigationBarBackground, true);
            transition.excludeTarget(R.id.nowPlayingBar, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }

    /**
     * setup view
     */
    private void setupView() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            // Missing extras fall back to 0 for the id, song count and year, and to null for the
            // two names.
            Fragment baseFragment = AlbumListFragment.newInstance(
                    getIntent().getLongExtra("album_id", 0),
                    getIntent().getStringExtra("album_name"),
                    getIntent().getStringExtra("artist_name"),
                    getIntent().getIntExtra("songNumber", 0),
                    getIntent().getIntExtra("year", 0));
            fragmentTransaction.replace(R.id.base_layout, baseFragment);
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (isPanelExpanded())
            collapsePanel();
        else
            super.onBackPressed();
    }
}
