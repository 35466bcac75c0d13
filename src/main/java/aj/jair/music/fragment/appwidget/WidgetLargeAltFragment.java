/*
 * Lets the user preview and change the look of the large alternate home-screen widget inside the
 * widget designer. onActivityCreated binds the views, attaches the listeners and then fills the
 * preview from the current song and the stored preferences. Every change is applied to the preview
 * and written to preferences at once, so saving only hands the widget id back as RESULT_OK and
 * redraws the widget. The colour dialogs use the WidgetDesigner activity as their host, and
 * setBackgroundColor and setTitleTextColor apply and store a chosen colour.
 */
package aj.jair.music.fragment.appwidget;

import aj.jair.music.R;
import aj.jair.music.activity.WidgetDesigner;
import aj.jair.music.appwidgets.AppWidgetLargeAlternate;
import aj.jair.music.fragment.base.WidgetFragment;
import aj.jair.music.model.Song;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.RepeatUtils;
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

public class WidgetLargeAltFragment extends WidgetFragment {

    /**
     * Preference keys for this widget's text colour, background colour and icon inversion; public,
     * so other classes can read the same keys.
     */
    public static final String WIDGET_TEXT_COLOR = "widgetLargeAltTextColor";
    public static final String WIDGET_BACKGROUND_COLOR = "widgetLargeAltBackgroundColor";
    public static final String WIDGET_INVERT_ICONS = "widgetLargeAltInvertIcons";

    private ImageView mAlbumArt;
    private TextView mSongName, mAlbumName, mArtistName;
    private ImageButton mPrevious, mPlayPause, mNext, mShuffle, mRepeat;
    private View mBackground;
    private AppCompatCheckBox mInvertIcons;
    private AppCompatButton mBackgroundColorButton, mTextColorButton, mResetCosmetics;

    /**
     * The widget id is kept in the arguments under WIDGET_ID and read back when the user saves.
     */
    public static WidgetLargeAltFragment newInstance(int mAppWidgetId) {
        WidgetLargeAltFragment widgetLargeAltFragment = new WidgetLargeAltFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("WIDGET_ID", mAppWidgetId);
        widgetLargeAltFragment.setArguments(bundle);
        return widgetLargeAltFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_designer_large_alt, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The order matters: initActions attaches the checkbox listener before initDataIntoWidget
        // calls setChecked, so restoring a stored true fires toggleIcons, which tints all five
        // buttons and writes the same value back.
        initUI();
        initActions();
        initDataIntoWidget();
    }

    private void initUI() {
        mInvertIcons = (AppCompatCheckBox) getView().findViewById(R.id.invertIcons);
        mBackgroundColorButton = (AppCompatButton) getView().findViewById(android.R.id.button1);
        mTextColorButton = (AppCompatButton) getView().findViewById(android.R.id.button2);
        mResetCosmetics = (AppCompatButton) getView().findViewById(android.R.id.button3);
        mBackground = getView().findViewById(R.id.background);
        mSongName = (TextView) getView().findViewById(R.id.app_widget_large_alternate_line_one);
        mAlbumName = (TextView) getView().findViewById(R.id.app_widget_large_alternate_line_two);
        mArtistName = (TextView) getView().findViewById(R.id.app_widget_large_alternate_line_three);
        mAlbumArt = (ImageView) getView().findViewById(R.id.app_widget_large_alternate_image);
        mPlayPause = (ImageButton) getView().findViewById(R.id.app_widget_large_alternate_play);
        mPrevious = (ImageButton) getView().findViewById(R.id.app_widget_large_alternate_previous);
        mNext = (ImageButton) getView().findViewById(R.id.app_widget_large_alternate_next);
        mShuffle = (ImageButton) getView().findViewById(R.id.app_widget_large_alternate_shuffle);
        mRepeat = (ImageButton) getView().findViewById(R.id.app_widget_large_alternate_repeat);
    }

    private void initDataIntoWidget() {
        // The preview always starts with the play icon, whatever the player is doing.
        mPlayPause.setImageResource(R.drawable.ic_play);
        mPrevious.setImageResource(R.drawable.ic_skip_previous);
        mNext.setImageResource(R.drawable.ic_skip_next);

        boolean widgetInvertIcons = PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false);
        mInvertIcons.setChecked(widgetInvertIcons);
        QueueManager queueManager = QueueManager.getInstance();
        Song mCurrentSong = queueManager.getCurrentSong();
        // With no current song, the text, artwork, shuffle and repeat icons keep their layout
        // defaults.
        if (mCurrentSong != null) {
            mSongName.setText(mCurrentSong.getSongTitle());
            mAlbumName.setText(mCurrentSong.getSongAlbum());
            mArtistName.setText(mCurrentSong.getSongArtist());
            mAlbumArt.setImageBitmap(MusicUtils.getArtwork(getActivity(), mCurrentSong.getAlbumID(), false));

            mShuffle.setImageResource(queueManager.isShuffle() ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_disabled);
            int mRepeatState = RepeatUtils.getState(getActivity());
            // A repeat state other than these three leaves the repeat icon unchanged.
            switch (mRepeatState) {
                case RepeatUtils.STATE_NONE:
                    mRepeat.setImageResource(R.drawable.ic_repeat_off);
                    break;
                case RepeatUtils.STATE_REPEAT_ONE:
                    mRepeat.setImageResource(R.drawable.ic_repeat_one);
                    break;
                case RepeatUtils.STATE_REPEAT:
                    mRepeat.setImageResource(R.drawable.ic_repeat);
                    break;
            }

            // Shuffle and repeat get a tint here with either setting, but only when a song is
            // playing.
            ViewUtils.setIconTintForWidget(getActivity(), mShuffle, widgetInvertIcons);
            ViewUtils.setIconTintForWidget(getActivity(), mRepeat, widgetInvertIcons);
        }

        // -127 marks a colour that was never stored, as in the widget itself, so a stored opaque
        // white (-1 as an int) is applied too.
        int widgetBackgroundColor = PrefUtils.getInt(getActivity(), WIDGET_BACKGROUND_COLOR, -127);
        if (widgetBackgroundColor != -127)
            mBackground.setBackgroundColor(widgetBackgroundColor);

        int widgetTextColor = PrefUtils.getInt(getActivity(), WIDGET_TEXT_COLOR, -127);
        if (widgetTextColor != -127) {
            mSongName.setTextColor(widgetTextColor);
            mAlbumName.setTextColor(widgetTextColor);
            mArtistName.setTextColor(widgetTextColor);
        }

        // Play, previous and next are tinted only when inverting; otherwise they keep their
        // default look.
        if (widgetInvertIcons) {
            ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, true);
            ViewUtils.setIconTintForWidget(getActivity(), mPrevious, true);
            ViewUtils.setIconTintForWidget(getActivity(), mNext, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initActions() {
        mInvertIcons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleIcons(isChecked);
            }
        });
        // The checkbox takes the app's secondary colour.
        MDTintHelper.setTint(mInvertIcons, getSecondaryColor());

        // Both colour buttons build the same dialog, differing only in the title and in the
        // preference key used for the preselected colour.
        mBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_BACKGROUND_COLOR)).
                        dynamicButtonColor(true)).show(getActivity());
            }
        });

        mTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetTextColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_TEXT_COLOR)).
                        dynamicButtonColor(true)).show(getActivity());
            }
        });

        mResetCosmetics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearCosmetics has just removed the key, so this read returns false and unchecks
                // the box; if it had been checked, the listener runs toggleIcons(false), which
                // stores false again.
                clearCosmetics();
                mInvertIcons.setChecked(PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false));
            }
        });
    }

    /**
     * Applies the tint choice to all five buttons and stores it at once, with no separate commit
     * step.
     */
    public void toggleIcons(boolean toggle) {
        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, toggle);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, toggle);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, toggle);
        ViewUtils.setIconTintForWidget(getActivity(), mShuffle, toggle);
        ViewUtils.setIconTintForWidget(getActivity(), mRepeat, toggle);
        PrefUtils.setBoolean(getActivity(), WIDGET_INVERT_ICONS, toggle);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is stored at once; only the reset button takes it back.
        mBackground.setBackgroundColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_BACKGROUND_COLOR, color);
    }

    @Override
    public void setTitleTextColor(int color) {
        mSongName.setTextColor(color);
        mAlbumName.setTextColor(color);
        mArtistName.setTextColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_TEXT_COLOR, color);
    }

    /**
     * Puts the preview back to fixed colours: dark card background, white title, secondary colour
     * for album and artist, and untinted icons. Removing the three keys makes later reads fall
     * back to their defaults, -127 for colours and false for inversion, so the stored look matches
     * the preview.
     */
    public void clearCosmetics() {
        mBackground.setBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.cardview_dark_background));
        mSongName.setTextColor(ContextCompat.getColor(getActivity(),
                android.R.color.white));
        mAlbumName.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.mtSecondaryColorLight));
        mArtistName.setTextColor(ContextCompat.getColor(getActivity(),
                R.color.mtSecondaryColorLight));

        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, false);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, false);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, false);
        ViewUtils.setIconTintForWidget(getActivity(), mShuffle, false);
        ViewUtils.setIconTintForWidget(getActivity(), mRepeat, false);

        PrefUtils.removeField(getActivity(), WIDGET_INVERT_ICONS);
        PrefUtils.removeField(getActivity(), WIDGET_BACKGROUND_COLOR);
        PrefUtils.removeField(getActivity(), WIDGET_TEXT_COLOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.widget_configutation_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // A missing WIDGET_ID argument reads as 0.
                int widgetId = getArguments().getInt("WIDGET_ID");
                Intent resultValue = new Intent();
                // The result carries EXTRA_APPWIDGET_ID, as Android's widget configuration flow
                // expects from a configure activity.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The widget takes the saved look now, not at the next song change.
                AppWidgetLargeAlternate.getInstance().onUpdate(getActivity(), AppWidgetManager.getInstance(getActivity()), new int[]{widgetId});
                getActivity().setResult(Activity.RESULT_OK, resultValue);
                getActivity().finish();
                break;
        }
        // The save item still returns the superclass result after finish() is called.
        return super.onOptionsItemSelected(item);
    }
}
