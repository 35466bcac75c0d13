/*
 * Shows search results for one query as three swipeable tabs: songs, albums and artists.
 * newInstance stores the query in the arguments bundle, and onActivityCreated reads it into mQuery
 * before calling loadPages, so the query is set before the pager asks SearchPager for any page.
 * loadPages finds the pager and tab strip in the host activity's views, not this fragment's own
 * view. It sets the toolbar elevation to zero so the tabs carry the shadow, and onDestroy puts the
 * toolbar elevation back.
 */
package aj.jair.music.fragment.search;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.widgets.tab.SlidingTabLayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchFragment extends ThemableFragment {

    private static final String LOG_TAG = "SearchFragment";
    /**
     * Set in onActivityCreated and read by SearchPager, which passes it to each result page it
     * creates.
     */
    private String mQuery;

    private SearchPager mPagerAdapter;
    private ViewPager mPager;

    /**
     * Creates a new Instance of the SearchFragment
     * 
     * @param query - the query for the search
     * @return the new fragment
     */
    public static SearchFragment newInstance(final String query) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments returns null unless setArguments was called, so this fragment must be
        // created through newInstance.
        mQuery = getArguments().getString("query");

        loadPages();
    }

    /**
     * Load everything
     */
    protected void loadPages() {

        Log.d(LOG_TAG, "Loading searches");
        // Flattens the toolbar so it joins the tab strip, which takes the elevation instead;
        // onDestroy undoes this.
        ViewCompat.setElevation(getToolbar(), 0);
        // init + get viewpager
        mPagerAdapter = new SearchPager(getChildFragmentManager());
        // The lookup goes through the activity, so the pager and tabs must already be attached to
        // the activity's view hierarchy when onActivityCreated runs.
        mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        SlidingTabLayout tabs = (SlidingTabLayout) getActivity().findViewById(R.id.sliding_tabs);
        tabs.setBackgroundColor(getPrimaryColor());
        tabs.setSelectedIndicatorColors(getSecondaryColor());
        tabs.setDistributeEvenly(true);

        // connect viewpager and tabs
        tabs.setViewPager(mPager);
        // The tab strip gets the same elevation that onDestroy later gives back to the toolbar.
        ViewCompat.setElevation(tabs, getResources().getDimension(R.dimen.actionBarElevation));
    }

    /**
     * Restore the toolbar elevation on exit
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewCompat.setElevation(getToolbar(), getResources()
                .getDimension(R.dimen.actionBarElevation));
    }

    /*
     * Page adapter for the search
     */
    private class SearchPager extends FragmentPagerAdapter {
        /**
         * Constructor
         *
         * @param fm {@link android.support.v4.app.FragmentManager}
         */
        public SearchPager(final FragmentManager fm) {
            super(fm);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // The count must match the cases handled in getPageTitle and getItem, so the valid
            // positions are 0 to 2.
            return 3;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CharSequence getPageTitle(final int position) {
            // A position outside 0 to 2 falls to the default case and returns a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.songs_title);
                    break;
                case 1:
                    title = getString(R.string.album_title);
                    break;
                case 2:
                    title = getString(R.string.artist_title);
                    break;
                default:
                    break;
            }
            return title;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Fragment getItem(final int position) {
            // Starts with a songs page, so a position outside 0 to 2 still returns a fragment and
            // not null.
            Fragment fragment = SearchSongsFragment.newInstance(mQuery);

            switch (position) {
                case 0:
                    fragment = SearchSongsFragment.newInstance(mQuery);
                    break;
                case 1:
                    fragment = SearchAlbumsFragment.newInstance(mQuery);
                    break;
                case 2:
                    fragment = SearchArtistsFragment.newInstance(mQuery);
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }
}
