/*
 * Shows an editable preview of the small app widget, with the current song's title, album and
 * artwork and any saved look, and lets the user change the background and text colours and invert
 * the control icons. onActivityCreated binds the views, attaches the listeners and then loads the
 * data, in that order. Each change goes to preferences at once under this class's keys. The Save
 * menu item refreshes the real small widget for the id given to newInstance and closes the host
 * activity with RESULT_OK.
 */
package aj.jair.music.fragment.appwidget;

import aj.jair.music.R;
import aj.jair.music.activity.WidgetDesigner;
import aj.jair.music.appwidgets.AppWidgetSmall;
import aj.jair.music.fragment.base.WidgetFragment;
import aj.jair.music.model.Song;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;

public class WidgetSmallFragment extends WidgetFragment {

    /**
     * Keys for the small widget's stored look; they differ from the large widget's keys, so the
     * two are configured separately.
     */
    public static final String WIDGET_BACKGROUND_COLOR = "widgetSmallBackgroundColor";
    public static final String WIDGET_TEXT_COLOR = "widgetSmallTextColor";
    public static final String WIDGET_INVERT_ICONS = "widgetSmallInvertIcons";
    /**
     * Argument key for the app-widget id, used both when storing it in newInstance and when
     * reading it back on Save.
     */
    public static final String WIDGET_ID = "WIDGET_ID";

    private TextView mSongName;

    private TextView mAlbumName;

    private TextView mDivider;

    private ImageView mAlbumArt;

    private ImageButton mNext;

    private ImageButton mPrevious;

    private ImageButton mPlayPause;

    private AppCompatButton mBackgroundColorButton;

    private AppCompatButton mTextColorButton;

    private AppCompatButton mResetCosmetics;

    private View mBackground;

    private AppCompatCheckBox mInvertIcons;


    /**
     * The id is read only on Save, so a fragment created without this factory has no arguments and
     * fails there.
     */
    public static WidgetSmallFragment newInstance(int id) {
        WidgetSmallFragment fragment = new WidgetSmallFragment();
        Bundle args = new Bundle();
        args.putInt(WIDGET_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_designer_small, container, false);
    }

    /**
     * The view lookups must come before the other two steps. With the listener already attached,
     * loading a stored true flag fires toggleIcons(true), which tints the icons and rewrites the
     * flag unchanged.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        initUI();
        initActions();
        initDataIntoWidget();
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated small-widget layout.
     */
    private void initUI() {
        mInvertIcons = (AppCompatCheckBox) getView().findViewById(R.id.invertIcons);
        mBackgroundColorButton = (AppCompatButton) getView().findViewById(android.R.id.button1);
        mTextColorButton = (AppCompatButton) getView().findViewById(android.R.id.button2);
        mResetCosmetics = (AppCompatButton) getView().findViewById(android.R.id.button3);
        mBackground = getView().findViewById(R.id.background);

        mSongName = (TextView) getView().findViewById(R.id.app_widget_small_line_one);
        mAlbumName = (TextView) getView().findViewById(R.id.app_widget_small_line_two);
        // The separator is a TextView so that it takes the text colour along with the title and
        // album lines.
        mDivider = (TextView) getView().findViewById(R.id.app_widget_small_text_separator);
        mAlbumArt = (ImageView) getView().findViewById(R.id.app_widget_small_image);

        mPlayPause = (ImageButton) getView().findViewById(R.id.app_widget_small_play);
        mPrevious = (ImageButton) getView().findViewById(R.id.app_widget_small_previous);
        mNext = (ImageButton) getView().findViewById(R.id.app_widget_small_next);
    }


    private void initDataIntoWidget() {
        // Whatever is playing, the preview always shows the play icon.
        mPlayPause.setImageResource(R.drawable.ic_play);
        mPrevious.setImageResource(R.drawable.ic_skip_previous);
        mNext.setImageResource(R.drawable.ic_skip_next);

        QueueManager manager = QueueManager.getInstance();
        Song currentSong = manager.getCurrentSong();
        // With no current song, the text and artwork stay as the layout defines them.
        if (currentSong != null) {
            mSongName.setText(currentSong.getSongTitle());
            mAlbumName.setText(currentSong.getSongAlbum());
            mAlbumArt.setImageBitmap(MusicUtils.getArtwork(getActivity(), currentSong.getAlbumID(), false));
        }

        // -127 marks a color that was never saved
        int backgroundColor = PrefUtils.getInt(getActivity(), WIDGET_BACKGROUND_COLOR, -127);
        if (backgroundColor != -127)
            mBackground.setBackgroundColor(backgroundColor);

        int textColor = PrefUtils.getInt(getActivity(), WIDGET_TEXT_COLOR, -127);
        if (textColor != -127) {
            mSongName.setTextColor(textColor);
            mAlbumName.setTextColor(textColor);
            mDivider.setTextColor(textColor);
        }

        boolean invertIcons = PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false);
        mInvertIcons.setChecked(invertIcons);

        // When the flag is false, nothing is tinted and the plain drawables just set remain.
        if (invertIcons) {
            ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, true);
            ViewUtils.setIconTintForWidget(getActivity(), mPrevious, true);
            ViewUtils.setIconTintForWidget(getActivity(), mNext, true);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initActions() {
        // The flag is persisted the moment the box changes, independently of Save.
        mInvertIcons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleIcons(isChecked);
            }
        });
        MDTintHelper.setTint(mInvertIcons, getSecondaryColor());
        mBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity cast to WidgetDesigner receives the chosen colour, so any other
                // host throws ClassCastException. The dialog opens on the stored background value.
                new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_BACKGROUND_COLOR))
                        .dynamicButtonColor(true)
                        .show(getActivity());
            }
        });
        mTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the background button, using the text-colour title and key.
                new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetTextColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_TEXT_COLOR))
                        .dynamicButtonColor(true)
                        .show(getActivity());
            }
        });
        mResetCosmetics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the keys are removed, the read yields false. Unticking a ticked box fires
                // toggleIcons(false), so the flag is stored again as false.
                clearCosmetics();
                mInvertIcons.setChecked(PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false));
            }
        });
    }

    /**
     * Applies the same tint state to play, previous and next, then saves it under the small
     * widget's key.
     */
    public void toggleIcons(boolean check) {
        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, check);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, check);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, check);
        PrefUtils.setBoolean(getActivity(), WIDGET_INVERT_ICONS, check);
    }

    /**
     * The colour shows in the preview at once and is kept for the next load.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setBackgroundColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_BACKGROUND_COLOR, color);
    }

    /**
     * One colour is applied to the title, the album and the separator, and one value is stored.
     */
    @Override
    public void setTitleTextColor(int color) {
        mSongName.setTextColor(color);
        mAlbumName.setTextColor(color);
        mDivider.setTextColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_TEXT_COLOR, color);
    }

    /**
     * Sets the preview back to fixed default colours and untinted icons, then removes all three
     * stored keys so the next load uses layout defaults.
     */
    public void clearCosmetics() {
        mBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cardview_dark_background));
        mSongName.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        mAlbumName.setTextColor(ContextCompat.getColor(getActivity(), R.color.mtSecondaryColorLight));
        mDivider.setTextColor(ContextCompat.getColor(getActivity(), R.color.mtSecondaryColorLight));

        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, false);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, false);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, false);

        PrefUtils.removeField(getActivity(), WIDGET_INVERT_ICONS);
        PrefUtils.removeField(getActivity(), WIDGET_BACKGROUND_COLOR);
        PrefUtils.removeField(getActivity(), WIDGET_TEXT_COLOR);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the configuration menu holding the Save item; setHasOptionsMenu in
        // onActivityCreated enables this callback.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.widget_configutation_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save: {
                // For example, newInstance(7) leads to widget 7 being refreshed and 7 returned as
                // EXTRA_APPWIDGET_ID.
                int mAppWidgetId = getArguments().getInt(WIDGET_ID);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The widget takes the saved look now, not at the next song change.
                AppWidgetSmall.getInstance().onUpdate(getActivity(), AppWidgetManager.getInstance(getActivity()), new int[]{mAppWidgetId});
                // The widget configuration flow reads RESULT_OK with the widget id; the designer
                // closes straight after.
                getActivity().setResult(Activity.RESULT_OK, resultValue);
                getActivity().finish();
            }
            break;
            default:
                break;
        }
        // Every item, Save included, still returns the base class result.
        return super.onOptionsItemSelected(item);
    }
}
