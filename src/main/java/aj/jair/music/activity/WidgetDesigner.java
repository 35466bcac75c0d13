package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.appwidgets.AppWidgetLargeAlternate;
import aj.jair.music.appwidgets.AppWidgetSmall;
import aj.jair.music.fragment.appwidget.WidgetLargeAltFragment;
import aj.jair.music.fragment.appwidget.WidgetLargeFragment;
import aj.jair.music.fragment.appwidget.WidgetSmallFragment;
import aj.jair.music.fragment.base.WidgetFragment;
import aj.jair.music.utils.ThemeManager;
import aj.jair.music.utils.ThemeUtils;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.color.ColorChooserDialog;

/**
 * Configure screen of the app widgets. The widget host starts it with the new widget's id, whose
 * provider picks the designer page; the page's Save returns that id with RESULT_OK. Colours
 * chosen in the page's ColorChooserDialog come back here and are passed on to the page.
 */
public class WidgetDesigner extends AppCompatActivity implements ColorChooserDialog.ColorCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages read the theme colours from ThemeManager, which no other screen may have
        // filled yet when the host starts this one.
        ThemeUtils themeUtils = new ThemeUtils(this);
        ThemeManager.getInstance().setPrimaryColor(themeUtils.getPrimaryColor());
        ThemeManager.getInstance().setSecondaryColor(themeUtils.getSecondaryColor());
        setContentView(R.layout.activity_widget_designer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(themeUtils.getPrimaryColor());
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            String provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)
                    .provider.getClassName();
            WidgetFragment page;
            if (provider.equals(AppWidgetSmall.class.getName()))
                page = WidgetSmallFragment.newInstance(widgetId);
            else if (provider.equals(AppWidgetLargeAlternate.class.getName()))
                page = WidgetLargeAltFragment.newInstance(widgetId);
            else
                page = WidgetLargeFragment.newInstance(widgetId);
            getSupportFragmentManager().beginTransaction().replace(R.id.base_layout, page).commit();
        }
    }

    /**
     * The dialog's title tells which colour was asked for: the pages open it with widgetColor for
     * the background and widgetTextColor for the text.
     */
    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, int selectedColor) {
        WidgetFragment page = (WidgetFragment) getSupportFragmentManager()
                .findFragmentById(R.id.base_layout);
        if (dialog.getTitle() == R.string.widgetColor)
            page.setBackgroundColor(selectedColor);
        else
            page.setTitleTextColor(selectedColor);
    }

    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {
        // Nothing to undo: a colour is applied only when one is selected.
    }
}
