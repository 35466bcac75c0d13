/*
 * Shows search results for one query in three swipeable tabs: songs, albums and artists.
 * newInstance stores the query in the fragment arguments, and onActivityCreated reads it back and
 * calls loadPages. loadPages attaches a SearchPager to the activity's pager, styles the tab strip
 * with the theme colours and links the strip to the pager. The selected tab index is saved to
 * preferences on each page change and restored when the pages load, so the last tab opened comes
 * back on the next search.
 */
package aj.jair.music.fragment.search;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ViewUtils;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchTabFragment extends ThemableFragment implements ViewPager.OnPageChangeListener {

    private String mQuery;

    /**
     * Preference key for the index of the last selected tab, written by onPageSelected and read by
     * loadPages.
     */
    public static final String PAGE = "page";

    public static SearchTabFragment newInstance(String query) {
        SearchTabFragment fragment = new SearchTabFragment();

        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The query must be read before loadPages builds the adapter, because getItem hands mQuery
        // to each child fragment it creates.
        mQuery = getArguments().getString("query");
        loadPages();
    }

    protected void loadPages() {
        SearchPager mPagerAdapter = new SearchPager(getChildFragmentManager());
        // The pager and tab strip are looked up in the activity's view, not this fragment's own
        // layout, so the hosting activity must contain views with these ids.
        ViewPager mPager = ((ViewPager) getActivity().findViewById(R.id.pager));
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);
        // Restores the saved tab, falling back to index 0 (songs) when nothing has been stored
        // yet.
        mPager.setCurrentItem(PrefUtils.getInt(getActivity(), PAGE, 0));

        TabLayout mTabLayout = (TabLayout) getActivity().findViewById(android.R.id.tabs);
        // Unselected tabs get the subtitle colour and the selected tab the title colour, both
        // computed against the primary colour that also fills the strip below.
        mTabLayout.setTabTextColors(ViewUtils.getSubtitleTextColor(getActivity(), getPrimaryColor()), ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor()));
        mTabLayout.setBackgroundColor(getPrimaryColor());
        mTabLayout.setupWithViewPager(mPager);
        mTabLayout.setSelectedTabIndicatorColor(getSecondaryColor());

        // Toolbar and tab strip get the same elevation, so they sit at one level.
        ViewCompat.setElevation(getToolbar(), getResources().getDimensionPixelSize(R.dimen.actionBarElevation));
        ViewCompat.setElevation(mTabLayout, getResources().getDimensionPixelSize(R.dimen.actionBarElevation));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Saves the index at once, so the next loadPages reopens on this tab.
        PrefUtils.setInt(getActivity(), PAGE, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Supplies the three result tabs: index 0 is songs, 1 is albums and 2 is artists. getPageTitle
     * and getItem use the same order.
     */
    private class SearchPager extends FragmentPagerAdapter {

        public SearchPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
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
            }
            return title;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getPageTitle and getItem.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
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
            }
            return fragment;
        }
    }
}
