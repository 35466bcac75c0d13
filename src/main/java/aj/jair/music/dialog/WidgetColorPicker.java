/*
 * Builds a Material dialog holding a color wheel with saturation-value and opacity bars, opened at
 * the color stored under the given preference key, or white when none is stored. Pressing OK saves
 * the wheel's color to that key and then passes the same color to the listener set through
 * setOnColorSelectedListener; cancel leaves the preference unchanged.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ThemeUtils;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Picks a colour and stores it under the preference key passed as colorKey.
 */
public class WidgetColorPicker extends DialogFragment {
    /**
     * Assigned in onCreateDialog and read by the OK callback, which can only run once the dialog
     * is built and shown.
     */
    private ColorPicker picker;
    private ColorPicker.OnColorSelectedListener onColorSelectedListener;

    /**
     * Both values travel in the fragment arguments, so onCreateDialog reads them back from there,
     * also after the fragment is recreated.
     */
    public static WidgetColorPicker newInstance(CharSequence title, String colorKey) {
        WidgetColorPicker widgetColorPicker = new WidgetColorPicker();
        Bundle bundle = new Bundle();
        bundle.putString("WIDGET_COLOR_AREA", colorKey);
        bundle.putCharSequence("title", title);
        widgetColorPicker.setArguments(bundle);
        return widgetColorPicker;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String colorKey = getArguments().getString("WIDGET_COLOR_AREA");

        final ThemeUtils themeUtils = new ThemeUtils(getActivity());

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(getArguments().getCharSequence("title"))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .positiveColor(themeUtils.getSecondaryColor())
                .negativeColor(themeUtils.getSecondaryColor())
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        PrefUtils.setInt(getActivity(), colorKey, picker.getColor());
                        onColorSelectedListener.onColorSelected(picker.getColor());
                    }
                })
                .customView(R.layout.widget_color_chooser, true).build();

        View v = dialog.getCustomView();

        picker = (ColorPicker) v.findViewById(R.id.colorPicker);
        SVBar svBar = (SVBar) v.findViewById(R.id.SVbar);
        OpacityBar opacityBar = (OpacityBar) v.findViewById(R.id.opacityBar);

        // Linking the bars lets them adjust the wheel's color, including its alpha through the
        // opacity bar.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setColor(PrefUtils.getInt(getActivity(), colorKey, Color.WHITE));
        // Marks the starting color as the old one, so the picker can show it beside the color
        // being chosen.
        picker.setOldCenterColor(picker.getColor());

        return dialog;

    }

    /**
     * Must be set before the user presses OK, since onPositive calls it without checking for null.
     */
    public void setOnColorSelectedListener(ColorPicker.OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }
}
