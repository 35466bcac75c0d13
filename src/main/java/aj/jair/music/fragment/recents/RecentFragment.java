/*
 * Shows a three-tab pager of recent-music views inside the pager and tab strip that live in the
 * activity's own layout. onActivityCreated turns on the options menu and then calls loadPages.
 * loadPages attaches an adapter built on the child fragment manager, chooses the starting tab,
 * registers this fragment as the page listener, and colours the tab strip and links it to the
 * pager. The current tab index is kept in mSelectedTab, updated as pages are selected and written
 * to the saved state, so a recreated fragment reopens on the same tab. The tab strip is made
 * visible in loadPages and hidden again in onDestroyView.
 */
package aj.jair.music.fragment.recents;

import aj.jair.music.R;
import aj.jair.music.activity.Search;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.utils.PrefUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class RecentFragment extends ThemableBaseFragment implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = "RecentFragment";
    /**
     * Bundle key that onSaveInstanceState writes the tab index under and loadPages reads it back
     * from.
     */
    private static final String SELECTED_TAB = "SELECTED_TAB";
    private TabLayout mTabLayout;
    /**
     * Index of the shown tab, from 0 to 2; it stays 0 until loadPages sets it.
     */
    private int mSelectedTab = 0;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked for this fragment, so the search
        // item would not appear.
        setHasOptionsMenu(true);

        loadPages(savedInstanceState);
    }

    protected void loadPages(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Loading Recent tabs");

        // The child fragment manager makes the page fragments nested in this fragment and owned by
        // it, not by the activity.
        QuickAdapter mPagerAdapter = new QuickAdapter(getChildFragmentManager());

        // The pager is looked up in the activity's view tree, not in the inflated fragment_recent
        // layout, so this needs the activity's content in place; running from onActivityCreated
        // guarantees that.
        ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        // A tab saved in the instance state takes priority. On a first start there is no bundle,
        // so the tab comes from the stored preference.
        // Kept in mSelectedTab too: onPageSelected is not called for this first tab.
        mSelectedTab = savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TAB)
                ? savedInstanceState.getInt(SELECTED_TAB, 0)
                : PrefUtils.getDefaultRecentTab(getActivity());
        mPager.setCurrentItem(mSelectedTab);
        mPager.addOnPageChangeListener(this);

        mTabLayout = (TabLayout) getActivity().findViewById(android.R.id.tabs);
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setBackgroundColor(getPrimaryColor());
        // setupWithViewPager creates one tab per adapter page and labels each one with
        // getPageTitle, so the three tabs follow QuickAdapter.
        mTabLayout.setupWithViewPager(mPager);
        mTabLayout.setSelectedTabIndicatorColor(getSecondaryColor());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recent_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only search is handled here; every item, handled or not, is still passed to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getTitle() {
        return (R.string.recent_title);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Recorded only so onSaveInstanceState can write it under SELECTED_TAB. The first tab is
        // recorded in loadPages.
        mSelectedTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // For example, after a swipe to the third tab this stores 2, so a rotation reopens that
        // tab instead of the preference default.
        outState.putInt(SELECTED_TAB, mSelectedTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The tab strip belongs to the activity and outlives this view, so it is only hidden here;
        // loadPages shows it again when the view is rebuilt.
        mTabLayout.setVisibility(View.GONE);
    }

    /**
     * Maps pager positions 0, 1 and 2 to the recently added, recently played and most played
     * pages, for both their labels and their fragments.
     */
    private class QuickAdapter extends FragmentPagerAdapter {

        public QuickAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.recent_added);
                    break;
                case 1:
                    title = getString(R.string.recent_played);
                    break;
                case 2:
                    title = getString(R.string.mostPlayed);
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            // The pager asks only for positions below this count, so the three switch cases in
            // getPageTitle and getItem cover every position it requests.
            return 3;
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when no fragment for that position is
            // already attached in the child manager, so each call must return a new instance.
            ThemableFragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new RecentlyAddedFragment();
                    break;
                case 1:
                    fragment = new RecentlyPlayedFragment();
                    break;
                case 2:
                    fragment = new MostPlayedFragment();
                    break;
            }
            return fragment;
        }

    }
}
