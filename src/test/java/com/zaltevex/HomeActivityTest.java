/*
 * Robolectric tests that drive the app-list screen end to end. Each test installs fake packages in
 * the shadow package manager, starts HomeActivity with AsyncTask work run inline, and then reads
 * rows, clicks row buttons and inspects dialogs, files and intents. Work posted to the main looper
 * runs only when a test idles it, so the idle and idleFor calls decide when loads, copies, delayed
 * dialogs and ads finish. The storage permission is denied unless a test grants it, and that
 * decides whether a tap copies at once or first asks why.
 */
package com.zaltevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The one permission that these tests grant, request or check.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Set by start() so that a test can recreate the activity and then fetch the new instance.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * This runs before every test. Together with the app's own package, the list then has four
     * rows, as the browse test asserts.
     */
    @Before
    public void installApps() throws Exception {
        // An updated system app and a plain system app both show as "(System App)" in the browse
        // test, while flags of 0 show as "(Installed App)".
        install("com.example.browser", "Browser", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        install("com.example.calculator", "Calculator", ApplicationInfo.FLAG_SYSTEM, true);
        // The lower-case label checks case-insensitive sorting, since plain ordering would put
        // "camera" after "Zaltevex".
        install("com.example.camera", "camera", 0, true);
    }

    /** Installs an app whose APK is a real file, or a missing one. */
    private void install(String packageName, String label, int flags, boolean withApk) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        // With withApk false, sourceDir names a file that does not exist, which the unreadable-APK
        // test relies on.
        if (withApk) {
            // The file holds the package name's bytes, so the download test can recognise the copy
            // by reading that name back.
            Files.write(apk.toPath(), packageName.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private HomeActivity start() {
        // AsyncTasks run inline on the calling thread, so the app list loads during setup. A test
        // may override the executor again after start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs main-looper work that setup left queued, such as posted task results and the
        // interstitial ad load.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private View row(HomeActivity activity, int position) {
        ListView list = activity.findViewById(R.id.app_list);
        // With a null convertView the adapter builds a fresh row, whatever the ListView has laid
        // out, so any position can be read or its buttons clicked.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows of the list as the screen shows them: "label (kind) package". */
    private List<String> rows(HomeActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) activity.findViewById(R.id.app_list)).getCount(); i++) {
            View row = row(activity, i);
            // The second text view carries the kind and the package, for example "(System App)
            // com.example.browser".
            rows.add(((TextView) row.findViewById(R.id.item_app_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_app_package_label)).getText());
        }
        return rows;
    }

    private File copyOf(HomeActivity activity, String label) {
        // This is where a copy of the app with that label is expected: the app folder plus
        // "camera.apk" for "camera".
        return new File(FileUtility.getAppPath(activity) + label + ".apk");
    }

    @Test
    public void startShowsTheScreenWithTheInstalledApps() {
        HomeActivity activity = start();
        // This only prints the rows for a person reading the test output; nothing is asserted on
        // it.
        System.out.println("Screen: ad banner, search field, list: " + rows(activity));
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(activity.findViewById(R.id.app_search_edit_text));
        // The app under test is installed too, so it appears among the rows.
        assertTrue(rows(activity).contains("Zaltevex (Installed App) com.zaltevex"));
        // A hidden progress bar shows the list load finished within start().
        assertEquals(View.GONE, activity.findViewById(R.id.pBarLoadApps).getVisibility());
    }

    @Test
    public void browseListsEveryAppByLabelIgnoringCaseWithItsKind() {
        // Rows follow CustomComparator's order, so "camera" sits between "Calculator" and
        // "Zaltevex".
        assertEquals(Arrays.asList(
                "Browser (System App) com.example.browser",
                "Calculator (System App) com.example.calculator",
                "camera (Installed App) com.example.camera",
                "Zaltevex (Installed App) com.zaltevex"), rows(start()));
    }

    @Test
    public void searchKeepsLabelsContainingTheTextInAnyCaseAndEmptyShowsAll() {
        HomeActivity activity = start();
        EditText search = activity.findViewById(R.id.app_search_edit_text);
        // "CA" matches inside "Calculator" and "camera" in any case, but not "Browser". No idle is
        // needed, so filtering applies as the text changes.
        search.setText("CA");
        assertEquals(Arrays.asList(
                "Calculator (System App) com.example.calculator",
                "camera (Installed App) com.example.camera"), rows(activity));
        search.setText("");
        // Clearing the text restores all four rows.
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void downloadCopiesTheApkOffTheUiThreadWaitsThenShowsThePath() throws Exception {
        // The grant comes before start, so the tap copies at once without the why-dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        HomeActivity activity = start();
        List<Runnable> background = new ArrayList<>();
        // From here on, new AsyncTasks are queued rather than run, so the test can look at the
        // state before the copy happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Row 2 is "camera" in the sorted order.
        row(activity, 2).findViewById(R.id.item_app_download).performClick();

        File copy = copyOf(activity, "camera");
        // Nothing has been copied while the task still waits in the queue.
        assertFalse(copy.exists());
        // Running the queued task does the copy. Idling then delivers its result on the main
        // looper.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.camera", new String(Files.readAllBytes(copy.toPath())));
        // The progress dialog is still showing right after the copy, because the result dialog
        // waits.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Moving the clock forward three seconds lets the delayed step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so this check proves that the latest alert is a new
        // dialog and not the progress one.
        assertFalse(alert instanceof ProgressDialog);
        assertEquals("Downloaded", shadowOf(alert).getTitle().toString());
        assertEquals("Saved to " + copy.getAbsolutePath(), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void rotatingDuringTheWaitKeepsTheCopyAndDoesNotCrash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // start() left the executor inline, so the click copies at once and only the delayed step
        // is pending.
        row(start(), 2).findViewById(R.id.item_app_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed and rebuilt while the delay is pending, and controller.get()
        // then returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The copy on disk outlives the old activity, and the delayed step firing after recreation
        // must not throw.
        assertTrue(copyOf(controller.get(), "camera").exists());
    }

    @Test
    public void shareCopiesTheApkAndOffersItsContentUri() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        HomeActivity activity = start();
        // Row 0 is "Browser".
        row(activity, 0).findViewById(R.id.item_app_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle delivers the task result. The timed idle then passes the delay before the
        // chooser starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(copyOf(activity, "Browser").exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the scheme and authority are checked: the APK is offered as a content URI from the
        // app's provider, not as a file path.
        assertEquals("content://com.zaltevex.provider", stream.getScheme() + "://" + stream.getAuthority());
    }

    @Test
    public void withoutPermissionATapAsksForItAndTheGrantCopiesTheLastTappedApp() {
        HomeActivity activity = start();
        // Without the permission, each tap opens a why-dialog instead of copying.
        row(activity, 2).findViewById(R.id.item_app_download).performClick();
        row(activity, 1).findViewById(R.id.item_app_share).performClick();
        // The latest dialog belongs to the second tap, the share on row 1 ("Calculator").
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message_why_permission), shadowOf(why).getMessage().toString());
        // Pressing OK makes the request, which the shadow activity records.
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is copied until the permission is granted.
        assertFalse(copyOf(activity, "Calculator").exists());

        // The shadow grant comes first, so a later permission check in the app passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The result goes in through HomeActivity's relay, as the system would deliver it after
        // the prompt.
        activity.onRequestPermissionsResult(101, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(copyOf(activity, "Calculator").exists());
        // Only the last tapped app is copied, so the earlier download tap on "camera" is dropped.
        assertFalse(copyOf(activity, "camera").exists());
    }

    @Test
    public void aRowTapOrDisplayInterstitialShowsALoadedAdAndANewOneLoads() {
        HomeActivity activity = start();
        MainActivity fragment = (MainActivity) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The field is private, so reflection reads it to watch the same ad object that the
        // fragment uses.
        InterstitialAd ad = ReflectionHelpers.getField(fragment, "mInterstitialAd");
        // The ad is loaded because start's idle ran the load that the InterstitialAd here posts to
        // the main looper.
        assertTrue(ad.isLoaded());
        // Tapping the row itself, not one of its buttons, shows the ad.
        row(activity, 0).performClick();
        // Showing the ad clears the loaded flag at once.
        assertFalse(ad.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        // The ad is loaded again only if the fragment called loadAd after the ad closed, and this
        // idle completes that load.
        assertTrue(ad.isLoaded());
        fragment.displayInterstitial();
        assertFalse(ad.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void anUnreadableApkIsLoggedAndNoDialogOpens() throws Exception {
        // "Broken" sorts first because "bro-k" comes before "bro-w", so it becomes row 0.
        install("com.example.broken", "Broken", 0, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        HomeActivity activity = start();
        row(activity, 0).findViewById(R.id.item_app_download).performClick();

        // The first log entry under MainActivity's class-name tag is an error.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(MainActivity.class.getName()).get(0).type);
        // Neither the progress dialog nor the result dialog opened.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
