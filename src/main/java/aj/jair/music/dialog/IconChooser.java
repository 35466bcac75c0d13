/*
 * Shows a dialog listing five launcher icon choices and, when one is picked, switches which
 * component of the app's own package is enabled. onCreateDialog builds the list from fixed names
 * with IDs 0 to 4, passing each the ID stored under the selectedIcon preference. onItemClick
 * toggles the tapped entry, enables the component for its ID and, when that ID differs from the
 * stored one, disables the old component and saves the new ID. Both changes use DONT_KILL_APP, so
 * the running app is not stopped by them.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.adapters.IconChooserAdapter;
import aj.jair.music.model.Icon;
import aj.jair.music.utils.PrefUtils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class IconChooser extends DialogFragment implements ListView.OnItemClickListener {

    public final String LOG_TAG = "IconChooser";
    private IconChooserAdapter mIconChooserAdapter;

    public IconChooser() {
    }

    public static IconChooser newInstance() {
        return new IconChooser();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "IconChooser Dialog");
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.iconChooserTitle)
                .customView(R.layout.dialog_icon_chooser, false)
                .build();
        ListView mListView = (ListView) dialog.getCustomView().findViewById(android.R.id.list);
        ArrayList<Icon> icons = new ArrayList<Icon>();
        // Defaults to 0, the Default entry, when nothing has been saved yet.
        int selectedIcon = PrefUtils.getInt(getActivity(), "selectedIcon", 0);
        icons.add(new Icon("Default", 0, selectedIcon));
        icons.add(new Icon("Jair Grey Cyan", 1, selectedIcon));
        icons.add(new Icon("Jair Black Yellow", 2, selectedIcon));
        icons.add(new Icon("Jair Purple Orange", 3, selectedIcon));
        icons.add(new Icon("Jair Red Orange", 4, selectedIcon));
        mIconChooserAdapter = new IconChooserAdapter(getActivity(), icons);
        mListView.setAdapter(mIconChooserAdapter);
        mListView.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Icon item = (Icon) parent.getItemAtPosition(position);
        String packageName = getActivity().getPackageName();
        // Tapping flips the entry's selected flag; if that leaves it unselected, nothing else
        // happens and the dialog stays open.
        item.setSelectedIcon(!item.isSelectedIcon());
        mIconChooserAdapter.notifyDataSetChanged();
        if (item.isSelectedIcon()) {
            String componentName = ".Main-Default";
            // IDs 1 to 4 map to their own suffixes, while 0 and any other ID keep .Main-Default.
            // The suffix is appended to the package name, so package p with ID 2 gives p.Main-BY.
            switch (item.getIconID()) {
                case 1:
                    componentName = ".Main-BC";
                    break;
                case 2:
                    componentName = ".Main-BY";
                    break;
                case 3:
                    componentName = ".Main-PO";
                    break;
                case 4:
                    componentName = ".Main-RO";
                    break;
            }
            // The new component is enabled before the old one is disabled, so at no step are both
            // off.
            getActivity().getPackageManager().setComponentEnabledSetting(
                    new ComponentName(packageName, packageName + componentName),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Log.d(LOG_TAG, "Enabled component = " + componentName);
            // Still holds the ID saved by the last change, since the preference is only written
            // further down.
            int previousIcon = PrefUtils.getInt(getActivity(), "selectedIcon", 0);
            // Picking the entry that is already stored skips the disable and the save, leaving
            // that component enabled and the preference unchanged.
            if (item.getIconID() != previousIcon) {
                //previous one should be changed to disabled
                String previousComponent = ".Main-Default";
                // Same ID-to-suffix mapping as above, applied to the stored ID.
                switch (previousIcon) {
                    case 1:
                        previousComponent = ".Main-BC";
                        break;
                    case 2:
                        previousComponent = ".Main-BY";
                        break;
                    case 3:
                        previousComponent = ".Main-PO";
                        break;
                    case 4:
                        previousComponent = ".Main-RO";
                        break;
                }
                Log.d(LOG_TAG, "Disabled component = " + previousComponent);
                getActivity().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(packageName, packageName + previousComponent),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                PrefUtils.setInt(getActivity(), "selectedIcon", item.getIconID());
            }
            // Dismissed only after a selection, whether or not it changed anything.
            dismiss();
        }
    }
}
