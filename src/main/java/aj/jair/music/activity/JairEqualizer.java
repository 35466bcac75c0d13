/*
 * An activity that attaches an Android Equalizer to the music service's media player session and
 * shows five seek bars, one per band, each with a center-frequency label and min and max dB
 * labels. onCreate binds the views in setID before setupEqualizer, which creates the effect, fills
 * the preset spinner and sets up each bar's range and listener. State is shared through
 * preferences: "useEqualizer" switches the effect and enables the controls, "presetValue" stores
 * the spinner index, and "isCustomPreset" with "customBand0" to "customBand4" holds user-set band
 * levels in millibels. Dragging a bar moves the spinner to Custom, and picking a built-in preset
 * clears the saved custom levels.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class JairEqualizer extends ThemableActivity implements AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "JairEqualizer";
    /**
     * Always five slots, filled by setID. Every loop over mAdjustBars.length passes indices 0 to 4
     * to the Equalizer as band numbers.
     */
    private SeekBar[] mAdjustBars = new SeekBar[5];
    private TextView[] mFrequencyLabels = new TextView[5];
    private TextView[] mMinDbLevel = new TextView[5];
    private TextView[] mMaxDbLevel = new TextView[5];
    private Equalizer mEqualizer;
    private Spinner mPresetSpinner;
    private ArrayAdapter<String> mPresetAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.equalizer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
        // Must run before setupEqualizer, because the loaders write labels, ranges and listeners
        // into the view arrays filled here.
        setID();
        setupEqualizer();

    }

    private void setupEqualizer() {

        try {

            // Priority 0, bound to the service player's audio session. If anything in this chain
            // throws, the catch only logs and mEqualizer may stay null; onItemSelected and
            // onCreateOptionsMenu check for that.
            mEqualizer = new Equalizer(0,
                    Utilities.getMusicService().get().getMediaPlayer().getAudioSessionId());
            mEqualizer.setEnabled(PrefUtils.getBoolean(getBaseContext(), "useEqualizer", false));
            // loadPresets sets the spinner selection before loadDefaultFrequencies attaches the
            // bar listeners.
            loadPresets();
            loadCenterFrequency();
            loadDefaultFrequencies();

        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't attach Equalizer to Media Player issue = " + e.getMessage());
        }

    }

    private void loadDefaultFrequencies() {

        // Band levels are in millibels. For example, with a range of -1500 to 1500 the labels read
        // "-15 dB" and "15 dB" (integer division truncates), the bar max is 3000, and a band at
        // 300 shows progress 1800.
        final short minEQLevel = mEqualizer.getBandLevelRange()[0];
        short maxEQLevel = mEqualizer.getBandLevelRange()[1];

        for (short i = 0; i < mAdjustBars.length; i++) {

            // A final copy of the loop index so the anonymous listener can capture this bar's
            // band.
            final short band = i;
            mMinDbLevel[i].setText((minEQLevel / 100) + " dB");
            mMaxDbLevel[i].setText((maxEQLevel / 100) + " dB");
            mAdjustBars[i].setMax(maxEQLevel - minEQLevel);
            mAdjustBars[i].setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
            mAdjustBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {

                    // Only drags by the user are saved. setProgress calls from code, here and in
                    // onItemSelected, arrive with user false and leave the stored custom levels
                    // alone.
                    if (user) {
                        // On the switch to Custom the other bands keep the levels they have now,
                        // such as a preset's; once Custom, each drag saves its own band.
                        if (!PrefUtils.getBoolean(getBaseContext(), "isCustomPreset", false))
                            for (short i = 0; i < mAdjustBars.length; i++)
                                PrefUtils.setInt(getBaseContext(), "customBand" + i, mEqualizer.getBandLevel(i));
                        PrefUtils.setBoolean(getBaseContext(), "isCustomPreset", true);
                        // Progress is turned back into millibels. With a minimum of -1500,
                        // progress 1800 gives 300.
                        PrefUtils.setInt(getBaseContext(), "customBand" + band, minEQLevel + progress);
                        mEqualizer.setBandLevel(band, (short) (minEQLevel + progress));
                        // Selects the last entry, Custom. onItemSelected then applies the saved
                        // customBand levels, which is why every band was saved before this call.
                        mPresetSpinner.setSelection((mPresetAdapter.getCount() - 1));
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        }
    }

    private void loadCenterFrequency() {

        for (short i = 0; i < mAdjustBars.length; i++) {

            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. For example, 60000
            // gives "60" with the hertz string, and 3600000 gives 3600 Hz, shown as "3" with the
            // kilohertz string because the division truncates.
            int frequency = (mEqualizer.getCenterFreq(i) / 1000);
            String frequencyText;

            if (frequency < 1000) {
                frequencyText = frequency + " " + getString(R.string.simple_hertz);
            } else {
                frequencyText = (frequency / 1000) + " " + getString(R.string.simple_kiloHertz);
            }

            mFrequencyLabels[i].setText(frequencyText);
        }

    }

    private void setupActionBar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));

    }

    /**
     * Binds the five rows of bar, frequency label and min and max labels, colors the bars, and
     * disables every bar and the spinner when "useEqualizer" is off. That matches the state the
     * menu switch would set.
     */
    private void setID() {

        mAdjustBars[0] = (SeekBar) findViewById(R.id.adjustBar1);
        mAdjustBars[1] = (SeekBar) findViewById(R.id.adjustBar2);
        mAdjustBars[2] = (SeekBar) findViewById(R.id.adjustBar3);
        mAdjustBars[3] = (SeekBar) findViewById(R.id.adjustBar4);
        mAdjustBars[4] = (SeekBar) findViewById(R.id.adjustBar5);

        mFrequencyLabels[0] = (TextView) findViewById(R.id.frequencyBand1);
        mFrequencyLabels[1] = (TextView) findViewById(R.id.frequencyBand2);
        mFrequencyLabels[2] = (TextView) findViewById(R.id.frequencyBand3);
        mFrequencyLabels[3] = (TextView) findViewById(R.id.frequencyBand4);
        mFrequencyLabels[4] = (TextView) findViewById(R.id.frequencyBand5);

        mMinDbLevel[0] = (TextView) findViewById(R.id.soundLevelMin1);
        mMinDbLevel[1] = (TextView) findViewById(R.id.soundLevelMin2);
        mMinDbLevel[2] = (TextView) findViewById(R.id.soundLevelMin3);
        mMinDbLevel[3] = (TextView) findViewById(R.id.soundLevelMin4);
        mMinDbLevel[4] = (TextView) findViewById(R.id.soundLevelMin5);

        mMaxDbLevel[0] = (TextView) findViewById(R.id.soundLevelMax1);
        mMaxDbLevel[1] = (TextView) findViewById(R.id.soundLevelMax2);
        mMaxDbLevel[2] = (TextView) findViewById(R.id.soundLevelMax3);
        mMaxDbLevel[3] = (TextView) findViewById(R.id.soundLevelMax4);
        mMaxDbLevel[4] = (TextView) findViewById(R.id.soundLevelMax5);

        mPresetSpinner = (Spinner) findViewById(R.id.presetSpinner);
        mPresetSpinner.setOnItemSelectedListener(this);

        setSeekBarColor(getSecondaryColor());
        boolean useEqualizer = PrefUtils.getBoolean(getBaseContext(), "useEqualizer", false);

        if (!useEqualizer) {
            for (SeekBar seekBar : mAdjustBars) {
                seekBar.setEnabled(false);
            }
            mPresetSpinner.setEnabled(false);
        }
    }

    /**
     * On Lollipop and later the whole progress drawable is tinted. On older versions the drawable
     * is cast to LayerDrawable and only its progress layer, cast to ScaleDrawable, gets an SRC_IN
     * color filter. Either cast throws if the bar's drawable has another structure.
     */
    private void setSeekBarColor(int color) {

        boolean hasLollipopApi = Utilities.hasLollipopApi();
        for (SeekBar seekBar : mAdjustBars) {
            if (hasLollipopApi) {
                Drawable drawable = seekBar.getProgressDrawable();
                drawable.setTint(color);
            } else {
                //Support for API <21
                LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
                ScaleDrawable progressDrawable = (ScaleDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
                progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

        }

    }

    /**
     * Preset names are added in the equalizer's own order, so a spinner index below the last one
     * is also that preset's number. The appended "Custom" entry is always at getCount() - 1. The
     * saved index is restored, defaulting to 0.
     */
    private void loadPresets() {

        ArrayList<String> mPresetNames = new ArrayList<String>();

        for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
            mPresetNames.add(mEqualizer.getPresetName(i));
        }

        mPresetNames.add("Custom");

        mPresetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mPresetNames);
        mPresetSpinner.setAdapter(mPresetAdapter);
        mPresetSpinner.setSelection(PrefUtils.getInt(getBaseContext(), "presetValue", 0));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.equalizer_item, menu);
        SwitchCompat mEqualizerSwitch = (SwitchCompat) menu.findItem(R.id.equalizerSwitch).getActionView();
        // Widens the switch's right padding by the activity margin dimension.
        mEqualizerSwitch.setPadding(mEqualizerSwitch.getPaddingLeft(), mEqualizerSwitch.getPaddingTop(),
                mEqualizerSwitch.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)
                , mEqualizerSwitch.getPaddingBottom());

        // The switch listener is set up only when the equalizer was created, so a failed setup
        // leaves the switch inert.
        if (mEqualizerSwitch != null && mEqualizer != null) {

            boolean useEqualizer = PrefUtils.getBoolean(getBaseContext(), "useEqualizer", false);
            mEqualizerSwitch.setChecked(useEqualizer);
            mEqualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Toggling applies the effect, saves the choice and enables or disables all
                    // bars and the spinner together, the same state setID builds at startup.
                    mEqualizer.setEnabled(isChecked);
                    PrefUtils.setBoolean(getBaseContext(), "useEqualizer", isChecked);

                    for (SeekBar mAdjustBar : mAdjustBars) {
                        mAdjustBar.setEnabled(isChecked);
                    }

                    mPresetSpinner.setEnabled(isChecked);
                }

            });

        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home finishes the activity, and the item is still passed on to the superclass.
            case android.R.id.home: {
                finish();
                break;
            } default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

        if (mEqualizer != null) {
            // Any index before the last entry is a built-in preset. Applying it clears the custom
            // flag and deletes every saved customBand value.
            if (index < (mPresetAdapter.getCount() - 1)) {

                mEqualizer.usePreset((short) index);
                PrefUtils.setBoolean(getBaseContext(), "isCustomPreset", false);

                for (short i = 0; i < mAdjustBars.length; i++) {
                    PrefUtils.removeField(getBaseContext(), "customBand" + i);
                }

            } else {

                for (short i = 0; i < mAdjustBars.length; i++) {
                    // Custom reapplies the saved levels. A band with no saved value gets 0 mB,
                    // which is flat.
                    mEqualizer.setBandLevel(i, (short) PrefUtils.getInt(getBaseContext(), "customBand" + i, 0));
                }
            }

            // Moves the bars to the levels the equalizer now reports, whichever branch ran. These
            // calls arrive with user false, so nothing is saved here.
            short minEQ = mEqualizer.getBandLevelRange()[0];
            for (short i = 0; i < mAdjustBars.length; i++) {
                mAdjustBars[i].setProgress(mEqualizer.getBandLevel(i) - minEQ);
            }

            PrefUtils.setInt(getBaseContext(), "presetValue", index);
        }

    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
