/*
 * Shows the app's information screen and handles its support actions. onCreate inflates the
 * preferences and setUI fills in the title with the installed version name and an icon chosen by
 * the saved "selectedIcon" index. Clicks are sent by preference key to a changelog dialog, a FAQ
 * dialog and an email flow that dumps the device log to a file and attaches it. pInfo, cached by
 * setUI, is read later by the email subject and device details, so those depend on setUI having
 * found the package.
 */
package aj.jair.music.pref.fragment;

import aj.jair.music.R;
import aj.jair.music.dialog.DialogCreator;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Fragment for displaying Information about app.
 */
public class About extends PreferenceFragment {

    /**
     * Stays null if the package lookup in setUI fails.
     */
    private PackageInfo pInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);
        setUI();
    }

    private void setUI() {

        try {

            // Flags of 0 request only basic package data, which includes the version name and code
            // used here.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            Preference app = findPreference("app");

            app.setTitle(getString(R.string.app_name) + " v" + pInfo.versionName);

            // The icon index comes from the "selectedIcon" preference, defaulting to 0 when it was
            // never saved.
            app.setIcon(new BitmapDrawable(getResources(), Utilities.getJairIcon(getActivity(), PrefUtils.getInt(getActivity(), "selectedIcon", 0))));

        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, @NonNull Preference pref) {

        // The return value is fixed at false whatever key was clicked.
        super.onPreferenceTreeClick(prefScreen, pref);

        if (pref.getKey().equals("email_support")) {
            showEmailSupportDialog();
        } else if (pref.getKey().equals("changelog")) {

            new DialogCreator(getActivity()).show();

        } else if (pref.getKey().equals("feedback")) {
            sendFeedback();
        } else if (pref.getKey().equals("faq_support")) {
            createFAQDialog(getActivity()).show();
        }
        return false;
    }

    private void sendFeedback() {
    }

    private void showEmailSupportDialog() {
        File outputFile;
        // The file sits at the root of external storage, and the writer opens it in append mode,
        // so each call adds to the same file.
        outputFile = new File(Environment.getExternalStorageDirectory() + "/logcat.txt");
        try {
            // "logcat -d" dumps the current log buffer and exits, which lets the read loop reach
            // end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            FileWriter fileWriter = new FileWriter(outputFile, true);

            try {
                while ((line = bufferedReader.readLine()) != null) {

                    fileWriter.append(line);

                }
            } finally {
                // The finally block releases the writer and reader and ends the process even when
                // a read throws.
                fileWriter.close();
                bufferedReader.close();
                process.destroy();
            }

            Log.d("AJ", "O = " + outputFile.getAbsolutePath());
        } catch (IOException e) {

            e.printStackTrace();
        }

        // The email is built whether or not log capture succeeded; the log is attached only if the
        // file exists.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@music-app.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " v" + pInfo.versionName);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My bug is \n\n" + getDeviceDetails());
        if (outputFile.exists()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        }
        // Wrapping in a chooser lets the user pick which mail app sends the message.
        startActivity(Intent.createChooser(emailIntent, "Send mail"));

    }

    private String getDeviceDetails() {

        // Builds a block of app version name and code plus Android release, SDK level and device
        // build fields for the email body.
        return "- - - - - - - - - - - - -\n" + "App Version: " + pInfo.versionName + "(" + pInfo.versionCode + ")"
                + "\nAndroid Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"
                + "\nBuild version: " + Build.DISPLAY
                + "\nBrand: " + Build.BRAND
                + "\nDevice Codename: " + Build.DEVICE
                + "\nModel: " + Build.MODEL;
    }

    /**
     * The FAQ page is a bundled asset shown in a WebView; OK only dismisses, while the neutral
     * button starts the same email flow as the email_support item.
     */
    private AlertDialog createFAQDialog(Context context) {
        final WebView webView = new WebView(context);
        webView.loadUrl("file:///android_asset/faq.html");
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setTitle("FAQ")
                        .setView(webView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton(R.string.email_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showEmailSupportDialog();
                            }
                        });
        return builder.create();

    }

}
