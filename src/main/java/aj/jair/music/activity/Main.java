/*
 * Hosts the main screen: a navigation drawer swaps the library, folder, playlist and recents
 * fragments into base_layout, with the now-playing panel of PlayableActivity below them. onCreate
 * asks for storage permission, sets up billing, builds the drawer through initDrawer and may
 * expand the panel. openPage picks the fragment and records its id in mSelectedPage, which
 * onSaveInstanceState stores and initDrawer reads back. The drawer header holds a sleep timer: the
 * picker sends start and stop commands to the media controller, and countDownTimer, started only
 * when the controller replies, mirrors the remaining time in sleepTime.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.adapters.DonateAdapter;
import aj.jair.music.fragment.FolderFragment;
import aj.jair.music.fragment.LibraryFragment;
import aj.jair.music.fragment.PlaylistFragment;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.fragment.recents.RecentFragment;
import aj.jair.music.receiver.SongCabEventListener;
import aj.jair.music.timepicker.HmsPickerBuilder;
import aj.jair.music.timepicker.HmsPickerDialogHandler;
import aj.jair.music.utils.MediaMetaManager;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The main activity to display contents of fragments with drawers and NowPlaying
 * screen at the bottom.
 */
public class Main extends PlayableActivity implements SongCabEventListener,
        View.OnClickListener, BillingProcessor.IBillingHandler {

    /**
     * Product ids that showDonateDialog passes to the billing processor, in this order.
     */
    public static final String DONATE_COFFEE = "aj.jair.music.donate_coffee";
    public static final String DONATE_TOAST = "aj.jair.music.donate_toast";
    public static final String DONATE_BURGER = "aj.jair.music.donate_burger";
    public static final String DONATE_PIZZA = "aj.jair.music.donate_pizza";
    public static final String DONATE_DINNER = "aj.jair.music.donate_dinner";
    private static final String TAG = "Main";
    /**
     * Bundle key under which onSaveInstanceState stores mSelectedPage for initDrawer to read back.
     */
    private static final String SELECTED_PAGE = "SELECTED_PAGE";

    /**
     * Request code that ties the request in initPermission to its branch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Menu item id of the page whose fragment is in base_layout. It is -1 until openPage first
     * replaces the fragment, so a first call with any real page id differs from it.
     */
    private int mSelectedPage = -1;

    /**
     * Mirrors the remaining sleep time in the drawer header; each createCountDown call replaces
     * it, and it is started separately.
     */
    private CountDownTimer countDownTimer;

    private TextView sleepTime;
    private ImageView timerEdit;
    /**
     * Wall-clock time in milliseconds of the last back press that reached doublePressExit; 0 until
     * then.
     */
    private long mBackPress;
    private BillingProcessor mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These setters run before super.onCreate, so their values are already set when
        // PlayableActivity's creation runs.
        setTranslucentStatusBar(true);
        setLayoutResource(R.layout.main_content);
        super.onCreate(savedInstanceState);
        initPermission();
        // The activity is passed as the billing handler, so purchase callbacks arrive in the
        // methods implemented below; onDestroy releases mHelper.
        mHelper = new BillingProcessor(this, Utilities.j(39), this);
        initDrawer(savedInstanceState);
        showNowPlaying();

        if (PrefUtils.isShuffle(this)) {
            Toast.makeText(this, R.string.shuffleOn_toast, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Requests storage permission when it is not granted. If the system says a rationale should be
     * shown, the panel is hidden and an indefinite snackbar explains why, and the request goes out
     * only when its action is tapped. Otherwise the request goes out at once, and the answer
     * arrives in onRequestPermissionsResult with the same request code.
     */
    private void initPermission() {
        int writeStoragePermission = ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                forceHidePanel();
                Snackbar.make(findViewById(android.R.id.home),
                        R.string.runtimePermissionExplanation, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.title_activity_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(Main.this,
                                        new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        }).setActionTextColor(getSecondaryColor()).show();
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * On a grant, the library fragment replaces whatever is in base_layout, even if another
     * default page was opened. A denial or an empty result array leaves the screen as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LibraryFragment libraryFragment = LibraryFragment
                            .newInstance();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.base_layout, libraryFragment);
                    // commitAllowingStateLoss does not throw if the result arrives after the
                    // activity state was saved, but then this replacement may be missing from the
                    // restored state.
                    fragmentTransaction.commitAllowingStateLoss();
                    // The library is the page shown now, so tapping the default page opens it.
                    mSelectedPage = R.id.library;
                    setTitle(getString(libraryFragment.getTitle()));
                }
                break;
        }
    }

    /**
     * initialize navigation drawer
     *
     * @param savedInstanceState savedInstanceState
     */
    private void initDrawer(Bundle savedInstanceState) {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_container);
        NavigationView mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        // Everything below needs the drawer layout. Without it no page is opened, the timer header
        // is not set up and mDrawerToggle stays null, which onPostCreate and
        // onConfigurationChanged check.
        if (mDrawerLayout != null) {
            // The donate item is dropped when the in-app billing service is unavailable, so
            // showDonateDialog is reachable only where billing can run.
            if (!BillingProcessor.isIabServiceAvailable(this))
                mNavigationView.getMenu().removeItem(R.id.donate);
            View mHeaderView = mNavigationView.getHeaderView(0);
            // Header clicks go to onClick, whose switch matches only timerEdit, so tapping the
            // header itself just closes the drawer.
            mHeaderView.setOnClickListener(this);
            mHeaderView.setBackgroundColor(getSecondaryColor());
            TextView timerText = (TextView) mHeaderView
                    .findViewById(R.id.timerText);
            sleepTime = (TextView) mHeaderView.findViewById(R.id.sleepTime);
            timerEdit = (ImageView) mHeaderView.findViewById(R.id.timerEdit);
            timerText.setTextColor(ViewUtils.getTitleTextColor(this,
                    getSecondaryColor()));
            sleepTime.setTextColor(ViewUtils.getTitleTextColor(this,
                    getSecondaryColor()));
            ViewUtils.setIconTintWRTBackground(this, (ImageView) mHeaderView
                    .findViewById(R.id.timerIcon), getSecondaryColor());
            ViewUtils.setIconTintWRTBackground(this, timerEdit,
                    getSecondaryColor());
            timerEdit.setOnClickListener(this);
            // A nonzero stored sleep timer is read as a running timer: the countdown restarts from
            // the stored value and the close icon is shown, which onClick treats as stop. Zero
            // shows a time of 0 with the edit icon.
            final long sleep_time = PrefUtils.getSleepTimer(getBaseContext());

            if (sleep_time != 0) {
                createCountDown(sleep_time);
                countDownTimer.start();
                timerEdit.setImageResource(R.drawable.ic_stat_close);
            } else {
                sleepTime.setText(Utilities.milliSecondsToTimer(0));
                timerEdit.setImageResource(R.drawable.ic_mode_edit);
            }

            mDrawerLayout.setStatusBarBackgroundColor(ViewUtils
                    .getStatusBarColor(getPrimaryColor()));

            // On KitKat and later the status bar tint follows the drawer with alpha = 1 -
            // slideOffset, so a half-open drawer (0.5) gives 0.5 and a fully open one (1) makes
            // the tint transparent. Both variants pass 0 to the superclass, which keeps the toggle
            // icon in its closed state while the drawer moves.
            if (Utilities.hasKitKatApi())
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                        getToolbar(), R.string.app_name, R.string.app_name) {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, 0);
                        float alpha = 1 - slideOffset;
                        if (mTintManager != null)
                            mTintManager.setStatusBarAlpha(alpha);
                    }
                };
            else
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                        getToolbar(), R.string.app_name, R.string.app_name) {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, 0);
                    }
                };

            mDrawerLayout.addDrawerListener(mDrawerToggle);

            // A saved page wins over the preference default. mSelectedPage is still -1 here, so
            // the saved page is loaded again after recreation. An id with no fragment case, such
            // as a now-playing default page, falls to the default branch and loads the library.
            int defaultPage = PrefUtils.getDefaultPage(getBaseContext());

            if (savedInstanceState != null
                    && savedInstanceState.containsKey(SELECTED_PAGE)) {
                int selectedPage = savedInstanceState.getInt(SELECTED_PAGE, defaultPage);
                openPage(selectedPage);
                mNavigationView.setCheckedItem(selectedPage);
            } else {
                openPage(defaultPage);
                mNavigationView.setCheckedItem(defaultPage);
            }

            // ColorStateList uses the first state set that matches, so checked items get the
            // secondary color and all others the title text color.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{-android.R.attr.state_checked}
                    },
                    new int[]{getSecondaryColor(),
                            ViewUtils.getTitleTextColor(this),
                    }
            );

            mNavigationView.setItemTextColor(colorStateList);
            mNavigationView.setItemIconTintList(colorStateList);

            // Every selection goes through openPage. Reselecting the shown page creates a fragment
            // that is never committed, and then the drawer closes.
            mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                // This method will trigger on item Click of navigation menu
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    openPage(menuItem.getItemId());
                    mDrawerLayout.closeDrawers();
                    return true;
                }
            });

        }
    }

    /**
     * These drawer helpers treat a missing layout as a closed drawer and then do nothing.
     */
    private boolean isNavDrawerOpen() {
        return mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    public void openNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    private void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * pageId is a navigation menu item id. Settings, about, equalizer and donate leave the
     * fragment null, so the current page and mSelectedPage stay as they are. Nothing happens
     * without a drawer.
     */
    private void openPage(int pageId) {
        if (mDrawerLayout != null) {
            ThemableBaseFragment mThemableBaseFragment = null;
            switch (pageId) {
                case R.id.library:
                    mThemableBaseFragment = LibraryFragment.newInstance();
                    break;
                case R.id.folder:
                    mThemableBaseFragment = FolderFragment.newInstance(PrefUtils
                            .getDefaultDirectory(getBaseContext()));
                    break;
                case R.id.playlist:
                    mThemableBaseFragment = new PlaylistFragment();
                    break;
                case R.id.recents:
                    mThemableBaseFragment = RecentFragment.newInstance();
                    break;
                case R.id.settings:
                    Intent pref = new Intent(getBaseContext(),
                            SettingsActivity.class);
                    startActivity(pref);
                    break;
                case R.id.about:
                    Intent about = new Intent(getBaseContext(),
                            AboutActivity.class);
                    startActivity(about);
                    break;
                case R.id.equalizer:
                    // Without the system equalizer, another app is launched by its package name.
                    // With it, the effects panel needs a nonzero audio session id from
                    // MediaMetaManager; otherwise a toast is shown.
                    if (!MusicUtils.isSystemEqualizer(this)) {
                        Utilities.launchAnotherApp(this, "eu.pinpong.equalizer");
                        break;
                    }
                    MediaMetaManager mediaMetaManager = MediaMetaManager.getInstance();
                    if (mediaMetaManager.getAudioSessionID() != 0)
                        MusicUtils.openEffectsPanel(this, mediaMetaManager.getAudioSessionID());
                    else
                        Toast.makeText(getBaseContext(), getString(R.string.sleepTimerFailed_toast),
                                Toast.LENGTH_LONG).show();
                    break;
                case R.id.donate:
                    showDonateDialog();
                    break;
                // Any id without a case, including a stored default page of R.id.nowPlaying, loads
                // a LibraryFragment and records that id.
                default:
                    mThemableBaseFragment = new LibraryFragment();
                    break;
            }

            // The id check keeps the shown page from being rebuilt. For example, selecting library
            // while mSelectedPage already holds R.id.library discards the new fragment and leaves
            // the title unchanged.
            if (mThemableBaseFragment != null
                    && pageId != mSelectedPage) {
                Log.d(TAG, "Opening " + mThemableBaseFragment);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.base_layout, mThemableBaseFragment);
                fragmentTransaction.commit();
                mSelectedPage = pageId;
                setTitle(getString(mThemableBaseFragment.getTitle()));

                // Opening a page also collapses an expanded now-playing panel.
                if (isPanelExpanded())
                    collapsePanel();
            }
        }
    }

    /**
     * Expands the now-playing panel when the launching intent carries the nowPlaying flag or the
     * default page is the now-playing screen, and only once storage permission is granted.
     */
    private void showNowPlaying() {
        if (getIntent() == null)
            return;

        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            boolean nowPlaying = getIntent().getBooleanExtra(
                    "nowPlaying", false);

            int defaultPage = PrefUtils.getDefaultPage(getBaseContext());
            /*
             * Opens up now playing screen when user taps notification or
			 * defaultPage is now playing screen
			 */
            if (nowPlaying || defaultPage == R.id.nowPlaying) {
                // remove this extra from intent or future calls to activity
                // will trigger this task again.
                getIntent().removeExtra("nowPlaying");
                // Open up nowplaying screen after UI loads.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expandPanel();
                    }
                }, 800);
            }
        }
    }

    /**
     * syncState runs after restoration so the toggle icon matches whether the drawer came back
     * open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Saving mSelectedPage lets initDrawer reopen the same page after recreation, such as a
     * rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_PAGE, mSelectedPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home toggles the drawer. The item is still passed to super, whose result is
            // returned.
            case android.R.id.home:
                if (isNavDrawerOpen())
                    closeNavDrawer();
                else
                    openNavDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the hours-minutes-seconds picker, prefilled with the stored sleep timer. isSet is true
     * only if a broadcast PendingIntent for the "sleep" action already exists, because
     * FLAG_NO_CREATE returns null otherwise. It becomes the picker reference, 1 or 0, passed to
     * show.
     */
    private void showSleepTimer() {
        boolean isSet = PendingIntent.getBroadcast(getBaseContext(), 0,
                new Intent("sleep"), PendingIntent.FLAG_NO_CREATE) != null;
        HmsPickerBuilder hmsPickerBuilder = new HmsPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(isDark() ? R.style.BetterPickersDialogFragment
                        : R.style.BetterPickersDialogFragment_Light)
                .setTime(PrefUtils.getSleepTimer(this));
        hmsPickerBuilder.addHmsPickerDialogHandler(new HmsPickerDialogHandler() {
            @Override
            public void onDialogHmsSet(int reference, int hours, int minutes,
                                       int seconds) {
                // Without a media controller the command can't be sent, so a snackbar reports
                // failure and no countdown is created.
                if (getSupportMediaController() == null) {
                    Snackbar.make(findViewById(android.R.id.home),
                            R.string.sleepTimerFailed_toast, Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }
                FirebaseAnalytics.getInstance(Main.this).logEvent("sleep_timer", null);
                final long millis = Utilities.getMillis(hours, minutes, seconds);
                // The countdown is created now but started only in the reply below, so the header
                // counts only after the media service has answered.
                createCountDown(millis);
                Bundle bundle = new Bundle();
                bundle.putInt("time_hour", hours);
                bundle.putInt("time_min", minutes);
                bundle.putInt("time_sec", seconds);
                // Hours, minutes and seconds go to the service separately under the time_ keys;
                // millis is used only by the local countdown.
                getSupportMediaController().sendCommand("start_sleep_timer", bundle,
                        new ResultReceiver(new Handler()) {

                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                // This starts the instance created just above. The undo action
                                // stops the timer again through stopSleepTimer.
                                countDownTimer.start();
                                timerEdit.setImageResource(R.drawable.ic_stat_close);
                                Snackbar.make(findViewById(android.R.id.home), R.string.sleepTimer_toast
                                        , Snackbar.LENGTH_SHORT).setActionTextColor(getSecondaryColor())
                                        .setAction(R.string.undo, new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                stopSleepTimer();
                                            }
                                        }).show();
                            }
                        });
            }

            // Cancelling the picker also stops any running timer through the media controller.
            @Override
            public void cancel() {
                stopSleepTimer();
            }
        });
        hmsPickerBuilder.show(isSet ? 1 : 0);
    }

    /**
     * Builds, but does not start, a countdown of millis that ticks every 1000 ms and writes the
     * remaining time to sleepTime. On finish the header shows 0 with the edit icon. Each call
     * replaces countDownTimer, so callers must call start on the new instance.
     */
    private void createCountDown(final long millis) {
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sleepTime.setText(Utilities.milliSecondsToTimer(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                timerEdit.setImageResource(R.drawable.ic_mode_edit);
                sleepTime.setText(Utilities.milliSecondsToTimer(0));
            }
        };
    }

    /**
     * Back is handled in this order: collapse an expanded panel, close an open drawer, let the
     * folder fragment go back when it allows it, and only then doublePressExit.
     */
    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(
                R.id.base_layout);
        if (isPanelExpanded())
            collapsePanel();
        else if (isNavDrawerOpen())
            closeNavDrawer();
        else if (frag instanceof FolderFragment) {
            FolderFragment folder = (FolderFragment) frag;
            if (folder.isBackAllowed())
                folder.onBackKey();
            else
                doublePressExit();
        } else
            doublePressExit();
    }

    /**
     * Exits only when the previous press came less than 2000 ms earlier. For example, a press at
     * 10000 shows the toast and stores 10000; a press at 11500 passes 12000 > 11500 and exits,
     * while one at 12500 toasts again and stores 12500.
     */
    private void doublePressExit() {
        if (mBackPress + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(getBaseContext(), R.string.backKey, Toast.LENGTH_SHORT)
                    .show();
        mBackPress = System.currentTimeMillis();
    }

    /**
     * A long back press finishes the activity at once only while the folder fragment is shown,
     * skipping its own back handling and the double-press check. Otherwise false leaves the event
     * unhandled.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.base_layout);
            if (frag instanceof FolderFragment) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * While the contextual action bar is active, the drawer is locked closed and the now-playing
     * panel ignores touches; onCabStop undoes both.
     */
    @Override
    public void onCabStart() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mPlayingLayout.setTouchEnabled(false);
    }

    @Override
    public void onCabStop() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mPlayingLayout.setTouchEnabled(true);
    }

    /**
     * The billing processor sees each result first; only results it does not handle reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "onBillingInitialized: ");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d(TAG, "onProductPurchased() called with: " + "productId = [" + productId + "], details = [" + details + "]");
        Toast.makeText(this, R.string.donateThankYou, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    /**
     * Releases the billing processor, detaches the drawer toggle and cancels the countdown, so no
     * tick writes to the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mHelper != null)
            mHelper.release();
        if (mDrawerLayout != null)
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Needs a network connection; offline, only an error toast shows. The five product ids are
     * looked up through the billing processor, and tapping a row buys the product at that position
     * in the returned list.
     */
    private void showDonateDialog() {
        if (Utilities.isOnline(this)) {
            ArrayList<String> produc_ids = new ArrayList<>();
            produc_ids.add(DONATE_COFFEE);
            produc_ids.add(DONATE_TOAST);
            produc_ids.add(DONATE_BURGER);
            produc_ids.add(DONATE_PIZZA);
            produc_ids.add(DONATE_DINNER);
            final List<SkuDetails> purchaseListingDetails = mHelper.getPurchaseListingDetails(produc_ids);
            Log.d(TAG, "showDonateDialog: " + purchaseListingDetails);
            DonateAdapter donateAdapter = new DonateAdapter(purchaseListingDetails);
            donateAdapter.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    mHelper.purchase(Main.this, purchaseListingDetails.get(position).productId);
                }
            });
            new MaterialDialog.Builder(this)
                    .title(R.string.donate)
                    .progress(true, 100)
                    .adapter(donateAdapter, new LinearLayoutManager(getBaseContext()))
                    .show();
        } else
            Toast.makeText(this, R.string.error_internet, Toast.LENGTH_LONG).show();
    }

    /**
     * The timer icon is both start and stop: a nonzero stored sleep timer counts as running and is
     * stopped, and otherwise the picker opens. Every click, header clicks included, closes the
     * drawer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timerEdit:
                if (PrefUtils.getSleepTimer(getBaseContext()) != 0)
                    stopSleepTimer();
                else
                    showSleepTimer();
                break;
        }
        closeNavDrawer();
    }

    /**
     * Asks the media service to stop the sleep timer and resets the countdown and header only when
     * the service replies. Without a media controller nothing happens.
     */
    private void stopSleepTimer() {
        if (getSupportMediaController() != null)
            getSupportMediaController().sendCommand("stop_sleep_timer", null,
                    new ResultReceiver(new Handler()) {

                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            if (countDownTimer != null)
                                countDownTimer.cancel();
                            timerEdit.setImageResource(R.drawable.ic_mode_edit);
                            sleepTime.setText(Utilities.milliSecondsToTimer(0));
                        }
                    });
    }

}
