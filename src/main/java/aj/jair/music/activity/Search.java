package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.fragment.search.SearchTabFragment;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

/**
 * Search screen with the now-playing panel. A search field sits in the toolbar; each change of the
 * query, an empty one included, replaces the songs, albums and artists tabs of SearchTabFragment.
 * A query passed as the intent's SearchManager.QUERY extra is searched at once.
 */
public class Search extends PlayableActivity implements SearchView.OnQueryTextListener {

    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which inflates it.
        setLayoutResource(R.layout.search_playing_panel);
        super.onCreate(savedInstanceState);
        setupSearchView();
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // After recreation the fragment manager restores the tabs of the last query.
        if (savedInstanceState == null && query != null) {
            mSearchView.setQuery(query, true);
        }
    }

    private void setupSearchView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        mSearchView = new SearchView(actionBar.getThemedContext());
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setQueryHint(getString(R.string.search_hint));
        mSearchView.setOnQueryTextListener(this);
        actionBar.setCustomView(mSearchView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hides the keyboard so the results show.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The search loaders match lower-cased names against the query as given.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.base_layout, SearchTabFragment.newInstance(newText.toLowerCase()))
                .commit();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel, and leaves only when it is collapsed.
        if (isPanelExpanded())
            collapsePanel();
        else
            super.onBackPressed();
    }
}
