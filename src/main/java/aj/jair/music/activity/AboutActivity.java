/*
 * Shows the about screen: a themed toolbar, then a set of tinted text rows and credit entries, and
 * this activity handles the clicks on all of them. onCreate inflates the layout before bindUI
 * looks up each view, so every id used there must exist in the layout or the following call hits a
 * null view. onClick routes a tapped view by its id. Most rows open a web page through openLink
 * and a few show dialogs. The email row runs sendSupportEmail, which dumps the device log to
 * external storage and opens a mail chooser with that file attached and device details in the
 * body.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.dialog.AssetDialog;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Serves as the single click listener for every tappable row, so a new row needs both a
 * setOnClickListener call in bindUI and a case in onClick, or its taps fall through to the default
 * toast.
 */
public class AboutActivity extends ThemableActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must follow setContentView, because bindUI's findViewById calls only find views once the
        // layout is inflated.
        bindUI();
    }

    private void bindUI() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getPrimaryColor());
        // The back arrow set here arrives as android.R.id.home, which onOptionsItemSelected
        // handles by finishing.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        ViewUtils.colorToolbar(this,toolbar,getPrimaryColor());
        setSupportActionBar(toolbar);
        TextView version = (TextView) this.findViewById(R.id.about_version);
        TextView changelog = (TextView) this.findViewById(R.id.about_changelog);
        TextView licences = (TextView) this.findViewById(R.id.about_licenses);
        TextView rate = (TextView) this.findViewById(R.id.about_rate);
        TextView mail = (TextView) this.findViewById(R.id.about_email);
        TextView bug = (TextView) this.findViewById(R.id.about_report_bug);
        TextView translate = (TextView) this.findViewById(R.id.about_translate);
        TextView google_plus = (TextView) this.findViewById(R.id.about_google_community);
        TextView xda = (TextView) this.findViewById(R.id.about_xda);
        // Unlike the rows below, the rate row gets its vector drawable untinted.
        rate.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this,R.drawable.ic_rate),null,null,null);
        ViewUtils.setCompoundDrawableWithTint(this, version, R.drawable.ic_version);
        ViewUtils.setCompoundDrawableWithTint(this, changelog, R.drawable.ic_recents);
        ViewUtils.setCompoundDrawableWithTint(this, licences, R.drawable.ic_license);
        ViewUtils.setCompoundDrawableWithTint(this, mail, R.drawable.ic_mail);
        ViewUtils.setCompoundDrawableWithTint(this, bug, R.drawable.ic_bug_report);
        ViewUtils.setCompoundDrawableWithTint(this, translate, R.drawable.ic_translate);
        ViewUtils.setCompoundDrawableWithTint(this, google_plus, R.drawable.ic_google_community);
        ViewUtils.setCompoundDrawableWithTint(this, xda, R.drawable.ic_xda);
        // Appends to the label text already in the layout rather than replacing it.
        version.append("4.1.1");

        // The team and credits entries are plain views rather than TextViews, so they only get a
        // listener.
        findViewById(R.id.aboutTeamAkshay).setOnClickListener(this);
        findViewById(R.id.aboutTeamJanhavi).setOnClickListener(this);
        findViewById(R.id.aboutTeamMarc).setOnClickListener(this);
        findViewById(R.id.aboutTeamAlex).setOnClickListener(this);

        changelog.setOnClickListener(this);
        licences.setOnClickListener(this);
        rate.setOnClickListener(this);
        mail.setOnClickListener(this);
        bug.setOnClickListener(this);
        translate.setOnClickListener(this);
        google_plus.setOnClickListener(this);
        xda.setOnClickListener(this);
        findViewById(R.id.aboutCreditsGaigzean).setOnClickListener(this);
        findViewById(R.id.aboutCreditsJahir).setOnClickListener(this);
        findViewById(R.id.aboutCreditsDenim).setOnClickListener(this);
        findViewById(R.id.aboutCreditsOliver).setOnClickListener(this);
        findViewById(R.id.aboutCreditsTranslators).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes the activity and then still passes the item on to the superclass.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aboutCreditsGaigzean:
                openLink("https://profiles.example/credit-designer");
                break;
            case R.id.aboutCreditsJahir:
                openLink("https://profiles.example/credit-developer");
                break;
            case R.id.aboutCreditsDenim:
                openLink("https://profiles.example/credit-contributor-1");
                break;
            case R.id.aboutCreditsOliver:
                openLink("https://profiles.example/credit-contributor-2");
                break;
            case R.id.aboutCreditsTranslators:
                Utilities.showTranslatorCreditDialog(this).show();
                break;
            case R.id.about_changelog:
                // The changelog comes from an HTML asset file shown in a dialog fragment under the
                // tag "Changelog".
                AssetDialog assetDialog = AssetDialog.create(R.string.changelog_title,"changelog.html");
                assetDialog.show(getFragmentManager(),"Changelog");
                break;
            case R.id.about_licenses:
                Utilities.createOpenSourceDialog(this).show();
                break;
            case R.id.about_rate:
                // Builds the store link from the running package name, so it points to whichever
                // package is installed.
                openLink("http://play.google.com/store/apps/details?id=" + getPackageName());
                break;
            case R.id.about_email:
                sendSupportEmail();
                break;
            case R.id.about_report_bug:
                openLink("https://issues.example/music-player/issues");
                break;
            case R.id.about_translate:
                openLink("https://translate.example");
                break;
            case R.id.about_google_community:
                openLink("https://community.example");
                break;
            case R.id.about_xda:
                openLink("https://forum.example/thread");
                break;
            case R.id.aboutTeamAkshay:
                openLink("https://profiles.example/team-lead");
                break;
            case R.id.aboutTeamJanhavi:
                openLink("https://profiles.example/team-designer");
                break;
            case R.id.aboutTeamMarc:
                openLink("https://profiles.example/team-member-1");
                break;
            case R.id.aboutTeamAlex:
                openLink("https://profiles.example/team-member-2");
                break;
            default:
                // Reached by any clicked view whose id has no case above.
                Toast.makeText(this,"Coming soon!",Toast.LENGTH_SHORT).show();
        }
    }

    private void openLink(String url){
        // Sends an implicit view intent, so the system picks the app that handles the URL's
        // scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void sendSupportEmail() {
        // Dump the device log to a file so it can be attached to the email
        File file = new File(Environment.getExternalStorageDirectory() + "/logcat.txt");
        try {
            // logcat -d prints the current log buffer and exits, so the read loop below reaches
            // end of stream and stops.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Opened in append mode, so each send adds the current log after any earlier dump in
            // the same file.
            FileWriter fileWriter = new FileWriter(file, true);
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    fileWriter.append(line).append('\n');
                }
            } finally {
                // Runs even when a read throws, so the writer, the reader and the logcat process
                // are always released.
                fileWriter.close();
                bufferedReader.close();
                process.destroy();
            }
        } catch (IOException e) {
            // A failed dump is only printed; the email still goes out, with no attachment if the
            // file was never created.
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@music-player.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " v4.1.1");
        // Two leading newlines leave blank lines above the device details for the user's own
        // message.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getDeviceDetails());
        // The attachment is added only when the log file exists, for example when creating it
        // failed.
        if (file.exists()) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        // A chooser lets the user pick the mail app instead of relying on a default.
        startActivity(Intent.createChooser(intent, getString(R.string.email_title)));
    }

    private String getDeviceDetails() {
        // Begins with a dashed separator line, then one "label: value" line per item; the app
        // version and build number are fixed text, while the rest are read from Build at call
        // time.
        return "- - - - - - - - - - - - -\n"
                + "App Version: 4.1.1(82)\n"
                + "Android Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n"
                + "Build version: " + Build.DISPLAY + "\n"
                + "Brand: " + Build.BRAND + "\n"
                + "Device Codename: " + Build.DEVICE + "\n"
                + "Model: " + Build.MODEL;
    }
}
