/*
 * Hosts two swipeable pages for one artist: index 0 lists the artist's songs and index 1 lists the
 * artist's albums. They sit in a ViewPager joined to a SlidingTabLayout. loadPages removes the
 * toolbar's elevation and gives it to the tab strip, and onDestroy gives it back to the toolbar.
 * ArtistPager builds each page from this fragment's own arguments, so both pages show the same
 * artist.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.widgets.tab.SlidingTabLayout;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArtistListFragment extends ThemableFragment {

    /**
     * The same two argument keys are read again by ArtistPager.getItem and passed on to each page.
     */
    public static ArtistListFragment newInstance(Long artistID, String artistName) {
        ArtistListFragment fragment = new ArtistListFragment();
        Bundle args = new Bundle();
        args.putLong("artist_id", artistID);
        args.putString("artist_name", artistName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPages();
        // The action bar title is set from the "artist_name" argument.
        getActionBar().setTitle(getArguments().getString("artist_name"));
    }

    private void loadPages() {
        // The toolbar is flattened while the tabs are shown, and the same elevation dimension is
        // put on the tab strip at the end of this method.
        ViewCompat.setElevation(getToolbar(), 0);
        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        ArtistPager mPagerAdapter = new ArtistPager(getChildFragmentManager());
        // The pager and tabs are looked up through the activity's view hierarchy, not through
        // getView().
        ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        slidingTabLayout.setBackgroundColor(getPrimaryColor());
        slidingTabLayout.setSelectedIndicatorColors(getSecondaryColor());
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(mPager);
        ViewCompat.setElevation(slidingTabLayout, getResources().getDimension(R.dimen.actionBarElevation));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This restores the elevation that loadPages removed, using the same actionBarElevation
        // dimension.
        ViewCompat.setElevation(getToolbar(), getResources().getDimension(R.dimen.actionBarElevation));
    }

    private class ArtistPager extends FragmentPagerAdapter {

        public ArtistPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            // Any position other than 0 or 1 returns a null title.
            switch (position) {
                case 0:
                    title = getString(R.string.songs_title);
                    break;
                case 1:
                    title = getString(R.string.album_title);
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            // This count must match the cases handled in getPageTitle and getItem.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            // Any index outside the switch falls back to the song list. getArguments() here
            // belongs to the outer fragment, and a missing id becomes 0.
            Fragment fragment = ArtistSongListFragment.newInstance(getArguments().getLong("artist_id", 0),
                    getArguments().getString("artist_name"));
            switch (i) {
                case 0:
                    fragment = ArtistSongListFragment.newInstance(getArguments().getLong("artist_id", 0),
                            getArguments().getString("artist_name"));
                    break;
                case 1:
                    fragment = ArtistAlbumListFragment.newInstance(getArguments().getLong("artist_id", 0),
                            getArguments().getString("artist_name"));
                    break;
            }
            return fragment;
        }
    }
}
