/*
 * Runs in one of two modes, picked by the SCREEN extra in the intent. With no extra it shows the
 * settings list, and each tap starts another instance of itself with the tapped position. With the
 * extra it hides the list and puts the matching preference fragment into R.id.container. In both
 * modes the toolbar takes the primary colour, and its back arrow finishes the activity.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.pref.fragment.About;
import aj.jair.music.pref.fragment.BlackList;
import aj.jair.music.pref.fragment.Credits;
import aj.jair.music.pref.fragment.Library;
import aj.jair.music.pref.fragment.MusicControls;
import aj.jair.music.utils.ViewUtils;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the entries of R.array.settings_screens. A tapped screen opens in a new SettingsActivity
 * that hosts only that PreferenceFragment, so Back returns to the list.
 */
public class SettingsActivity extends ThemableActivity implements AdapterView.OnItemClickListener {

    /**
     * Position in R.array.settings_screens of the screen to host; without it the list is shown.
     */
    private static final String SCREEN = "screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getPrimaryColor reads ThemeManager, which ThemableActivity's onCreate fills, so this
        // must stay after super.onCreate.
        toolbar.setBackgroundColor(getPrimaryColor());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        ViewUtils.colorToolbar(this, toolbar, getPrimaryColor());
        setSupportActionBar(toolbar);

        String[] screens = getResources().getStringArray(R.array.settings_screens);
        ListView list = (ListView) findViewById(android.R.id.list);
        // -1 marks list mode, since positions passed by onItemClick start at 0.
        int screen = getIntent().getIntExtra(SCREEN, -1);
        if (screen == -1) {
            setTitle(R.string.title_activity_settings);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, screens));
            list.setOnItemClickListener(this);
        } else {
            // The title is the tapped entry's label, so the array's order must match the cases in
            // getScreen.
            setTitle(screens[screen]);
            list.setVisibility(View.GONE);
            // After a configuration change the fragment manager puts the screen back itself.
            if (savedInstanceState == null)
                getFragmentManager().beginTransaction().replace(R.id.container, getScreen(screen)).commit();
        }
    }

    private Fragment getScreen(int screen) {
        // Positions 0 to 3 map to Library, MusicControls, BlackList and Credits, and any other
        // position, such as 4, falls through to About.
        switch (screen) {
            case 0:
                return new Library();
            case 1:
                return new MusicControls();
            case 2:
                return new BlackList();
            case 3:
                return new Credits();
            default:
                return new About();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is the same index that onCreate later uses for both screens[screen]
        // and getScreen.
        startActivity(new Intent(this, SettingsActivity.class).putExtra(SCREEN, position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the arrow set on the toolbar above. Finishing a screen instance returns to the
        // list instance that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
