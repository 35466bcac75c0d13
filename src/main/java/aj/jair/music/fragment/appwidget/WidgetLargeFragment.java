/*
 * Shows an editable preview of the large app widget, filled with the current queue song and any
 * saved look, and lets the user change the background colour and text colour and invert the
 * control icons. onActivityCreated runs initUI, then initActions, then initDataIntoWidget. Each
 * change is written to preferences as soon as it is made, under this class's keys. Choosing Save
 * refreshes the real widget for the id passed to newInstance, then finishes the host activity with
 * RESULT_OK and that id.
 */
package aj.jair.music.fragment.appwidget;

import aj.jair.music.R;
import aj.jair.music.activity.WidgetDesigner;
import aj.jair.music.appwidgets.AppWidgetLarge;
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

public class WidgetLargeFragment extends WidgetFragment {

    /**
     * Preference keys for the large widget's look; the small widget uses different key strings, so
     * the two are styled independently.
     */
    public static final String WIDGET_BACKGROUND_COLOR = "widgetLargeBackgroundColor";
    public static final String WIDGET_TEXT_COLOR = "widgetLargeTextColor";
    public static final String WIDGET_INVERT_ICONS = "widgetLargeInvertIcons";

    private TextView mSongName;

    private TextView mAlbumName;

    private TextView mArtistName;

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
     * The id is stored under "WIDGET_ID" and read back only when Save is chosen, so creating the
     * fragment without this factory leaves getArguments() null there.
     */
    public static WidgetLargeFragment newInstance(int id) {
        WidgetLargeFragment fragment = new WidgetLargeFragment();
        Bundle args = new Bundle();
        args.putInt("WIDGET_ID", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_designer_large, container, false);
    }

    /**
     * initUI must come first because both later steps dereference the view fields. Because the
     * checkbox listener is set before initDataIntoWidget, a stored true flag makes
     * setChecked(true) fire toggleIcons(true), which tints the icons and writes the same value
     * back.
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
     * getView() is non-null here because onActivityCreated runs after onCreateView has returned
     * the inflated layout.
     */
    private void initUI() {
        mInvertIcons = (AppCompatCheckBox) getView().findViewById(R.id.invertIcons);
        mBackgroundColorButton = (AppCompatButton) getView().findViewById(android.R.id.button1);
        mTextColorButton = (AppCompatButton) getView().findViewById(android.R.id.button2);
        mResetCosmetics = (AppCompatButton) getView().findViewById(android.R.id.button3);
        mBackground = getView().findViewById(R.id.background);

        mSongName = (TextView) getView().findViewById(R.id.app_widget_large_line_one);
        mAlbumName = (TextView) getView().findViewById(R.id.app_widget_large_line_two);
        mArtistName = (TextView) getView().findViewById(R.id.app_widget_large_line_three);
        mAlbumArt = (ImageView) getView().findViewById(R.id.app_widget_large_image);

        mPlayPause = (ImageButton) getView().findViewById(R.id.app_widget_large_play);
        mPrevious = (ImageButton) getView().findViewById(R.id.app_widget_large_previous);
        mNext = (ImageButton) getView().findViewById(R.id.app_widget_large_next);
    }

    private void initDataIntoWidget() {
        // The preview always shows the play icon, whatever the playback state.
        mPlayPause.setImageResource(R.drawable.ic_play);
        mPrevious.setImageResource(R.drawable.ic_skip_previous);
        mNext.setImageResource(R.drawable.ic_skip_next);

        QueueManager manager = QueueManager.getInstance();
        Song currentSong = manager.getCurrentSong();
        // With no current song, the three lines and the artwork keep what the layout defines.
        if (currentSong != null) {
            mSongName.setText(currentSong.getSongTitle());
            mAlbumName.setText(currentSong.getSongAlbum());
            mArtistName.setText(currentSong.getSongArtist());
            mAlbumArt.setImageBitmap(MusicUtils.getArtwork(getActivity(), currentSong.getAlbumID(), false));
        }

        // -127 marks a color that was never saved
        int backgroundColor = PrefUtils.getInt(getActivity(), WIDGET_BACKGROUND_COLOR, -127);
        if (backgroundColor != -127)
            mBackground.setBackgroundColor(backgroundColor);

        // Uses the same sentinel as the background, so a stored colour whose int value is exactly
        // -127 is never applied.
        int textColor = PrefUtils.getInt(getActivity(), WIDGET_TEXT_COLOR, -127);
        if (textColor != -127) {
            mSongName.setTextColor(textColor);
            mAlbumName.setTextColor(textColor);
            mArtistName.setTextColor(textColor);
        }

        boolean invertIcons = PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false);
        mInvertIcons.setChecked(invertIcons);

        // Only the true case needs tinting; false leaves the plain icons just set from drawables.
        if (invertIcons) {
            ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, true);
            ViewUtils.setIconTintForWidget(getActivity(), mPrevious, true);
            ViewUtils.setIconTintForWidget(getActivity(), mNext, true);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initActions() {

        // Ticking the box saves the flag at once through toggleIcons, before Save is chosen.
        mInvertIcons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleIcons(isChecked);
            }
        });
        // The checkbox is tinted with the secondary colour taken from the base fragment.
        MDTintHelper.setTint(mInvertIcons, getSecondaryColor());
        mBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity is cast to WidgetDesigner to act as the dialog's callback, so
                // hosting this fragment elsewhere throws ClassCastException on click. The
                // preselected colour comes from the stored value under the background key.
                new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_BACKGROUND_COLOR))
                        .dynamicButtonColor(true)
                        .show(getActivity());
            }
        });
        mTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the background button, but with the text-colour title and key.
                new ColorChooserDialog.Builder((WidgetDesigner) getActivity(), R.string.widgetTextColor)
                        .preselect(PrefUtils.getWidgetDefaultColor(getActivity(), WIDGET_TEXT_COLOR))
                        .dynamicButtonColor(true)
                        .show(getActivity());
            }
        });

        mResetCosmetics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearCosmetics removes the flag, so the read returns false. If the box was
                // ticked, unticking fires toggleIcons(false), which stores false again after the
                // removal.
                clearCosmetics();
                mInvertIcons.setChecked(PrefUtils.getBoolean(getActivity(), WIDGET_INVERT_ICONS, false));
            }
        });
    }

    /**
     * Tints all three control buttons the same way and then persists the flag; it is called both
     * from the checkbox and directly.
     */
    public void toggleIcons(boolean check) {
        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, check);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, check);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, check);
        PrefUtils.setBoolean(getActivity(), WIDGET_INVERT_ICONS, check);
    }

    /**
     * Updates the preview and stores the colour; a later initDataIntoWidget reapplies it.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setBackgroundColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_BACKGROUND_COLOR, color);
    }

    /**
     * All three text lines share one colour and one stored value.
     */
    @Override
    public void setTitleTextColor(int color) {
        mSongName.setTextColor(color);
        mAlbumName.setTextColor(color);
        mArtistName.setTextColor(color);
        PrefUtils.setInt(getActivity(), WIDGET_TEXT_COLOR, color);
    }

    /**
     * Restores fixed default colours and untinted icons in the preview, then deletes the three
     * keys so later loads take the unsaved path and show layout colours.
     */
    public void clearCosmetics() {
        mBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cardview_dark_background));
        mSongName.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        mAlbumName.setTextColor(ContextCompat.getColor(getActivity(), R.color.mtSecondaryColorLight));
        mArtistName.setTextColor(ContextCompat.getColor(getActivity(), R.color.mtSecondaryColorLight));

        ViewUtils.setIconTintForWidget(getActivity(), mPlayPause, false);
        ViewUtils.setIconTintForWidget(getActivity(), mPrevious, false);
        ViewUtils.setIconTintForWidget(getActivity(), mNext, false);

        PrefUtils.removeField(getActivity(), WIDGET_INVERT_ICONS);
        PrefUtils.removeField(getActivity(), WIDGET_BACKGROUND_COLOR);
        PrefUtils.removeField(getActivity(), WIDGET_TEXT_COLOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the configuration menu, which holds the Save item, to the options menu enabled by
        // setHasOptionsMenu.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.widget_configutation_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save: {
                // For example, a fragment made with newInstance(42) puts 42 in the result intent
                // and refreshes only widget 42.
                int mAppWidgetId = getArguments().getInt("WIDGET_ID");
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // The widget takes the saved look now, not at the next song change.
                AppWidgetLarge.getInstance().onUpdate(getActivity(), AppWidgetManager.getInstance(getActivity()), new int[]{mAppWidgetId});
                // RESULT_OK with the widget id is the result the widget configuration flow
                // expects; finishing right after closes the designer.
                getActivity().setResult(Activity.RESULT_OK, resultValue);
                getActivity().finish();
            }
            break;
            default:
                break;
        }
        // The base result is returned even after Save has been handled.
        return super.onOptionsItemSelected(item);
    }
}
