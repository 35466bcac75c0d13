/*
 * Hosts one inner list fragment, chosen by the Intent's "mode" extra: artist, genre and playlist
 * lists get an ID and a name from their own extras, and favorites gets none. Back first collapses
 * the player panel provided by the base activity, and only then leaves.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.fragment.inner.ArtistListFragment;
import aj.jair.music.fragment.inner.FavoriteListFragment;
import aj.jair.music.fragment.inner.GenreListFragment;
import aj.jair.music.fragment.inner.PlaylistListFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class InnerList extends PlayableActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout resource is set before super.onCreate, so it is already in place when the
        // base class's onCreate runs.
        setLayoutResource(R.layout.innerlist_playing_panel);
        super.onCreate(savedInstanceState);
        setupView();
    }
    
    private void setupView()
    {
        // If the "mode" extra is absent, contentEquals throws on null. The catch below then leaves
        // the activity without a list fragment.
        String mMode = this.getIntent().getStringExtra("mode");
        
        try
        {   
            // Return requested list
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment baseFragment = null;

            if(mMode.contentEquals("artist"))
            {
                // A missing ID extra defaults to 0. The name extra is passed as given, possibly
                // null.
                baseFragment = ArtistListFragment.newInstance(getIntent().getLongExtra("artist_id", 0), getIntent().getStringExtra("artist_name"));
            }else if(mMode.contentEquals("genre"))
            {
                baseFragment = GenreListFragment.newInstance(getIntent().getLongExtra("genre_id", 0), getIntent().getStringExtra("genre_name"));
            }else if(mMode.contentEquals("playlist"))
            {
                baseFragment = PlaylistListFragment.newInstance(getIntent().getLongExtra("playlist_id", 0), getIntent().getStringExtra("playlist_name"));
            }else if(mMode.contentEquals("favorite"))
            {
                baseFragment = FavoriteListFragment.newInstance();
            }

            fragmentTransaction.replace(R.id.base_layout, baseFragment);
            fragmentTransaction.commit();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // After finishing, control falls through to the default case and then to super, so
                // the base class still sees the home item.
                finish();
            default:
        }

        return super.onOptionsItemSelected(item);
    }
    
  
    @Override
    public void onBackPressed()
    {
        // An expanded panel is collapsed instead of closing the activity, so a second back press
        // is needed to leave.
        if(this.isPanelExpanded())
        {
            collapsePanel();
        }else
        {
            super.onBackPressed();
        }
    }

}
