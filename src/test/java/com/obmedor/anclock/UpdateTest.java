/*
 * Runs the update check, the update download and the first-run report against VendorStub.
 * VendorStub is built from path and content pairs, counts the requests it receives and is closed
 * after each test. startList opens AlertList, advances the main looper past its delayed tasks and
 * joins the worker threads they start, so dialogs and request counts are settled when it returns.
 * The download tests mount storage with free space and set the signatures the package manager
 * reports before running UpdateService with the package URL.
 */
package com.obmedor.anclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Update checks, the update download and the first-run report, against stubs/VendorServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK_URL = "http://update.vendor.example/anclock.apk";
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // as in a new app process: the once-a-day update check has not run yet
        Field nextCheck = UpdateService.class.getDeclaredField("nextCheck");
        nextCheck.setAccessible(true);
        nextCheck.set(null, null);
        AlertList.mFinishAlert = null;
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the list and lets its delayed report and update checks run to their end. */
    private AlertList startList() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AlertList list = Ui.open(AlertList.class, null);
        // Five seconds cover the list's delayed report and update tasks; joining afterwards waits
        // for the threads those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Ui.joinNewThreads(before);
        return list;
    }

    private static boolean dialogShown() {
        // A dialog that was shown and then dismissed does not count.
        return Ui.dialog() != null && Ui.dialog().isShowing();
    }

    @Test
    public void higherVersionOpensTheUpdateDialogWhoseButtonOffersTheMarketLink() throws Exception {
        // version=2 in analert.txt is higher than the app's version, which is 1 here.
        try (VendorStub stub = new VendorStub("newversion/analert.txt", "version=2\n")) {
            AlertList list = startList();
            Ui.await(UpdateTest::dialogShown);
            AlertDialog d = Ui.dialog();
            assertEquals(app.getString(R.string.update_msg), shadowOf(d).getMessage().toString());
            Ui.ok(d);
            Intent chooser = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The button opens a chooser wrapping a market search intent for the app's package
            // name.
            assertEquals("market://search?q=pname:" + app.getPackageName(), view.getData().toString());
        }
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        // Both files report 1, equal to the app's version, so each is fetched once and no dialog
        // appears.
        try (VendorStub stub = new VendorStub("newversion/analert.txt", "version=1\n",
                "newversion/anupdate.txt", "versionClock=1\nurl=" + APK_URL + "\n")) {
            startList();
            assertEquals(1, stub.requests("/newversion/analert.txt"));
            assertEquals(1, stub.requests("/newversion/anupdate.txt"));
            assertFalse(dialogShown());
        }
    }

    @Test
    public void anotherVersionOffersTheUpdateWhoseButtonStartsTheDownload() throws Exception {
        // versionClock 2 differs from the app's 1. The dialog's button starts UpdateService with
        // the file's url line as the "url" extra.
        try (VendorStub stub = new VendorStub("newversion/anupdate.txt", "versionClock=2\nurl=" + APK_URL + "\n")) {
            AlertList list = startList();
            Ui.await(UpdateTest::dialogShown);
            Ui.ok(Ui.dialog());
            Intent service = shadowOf(list).getNextStartedService();
            assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
            assertEquals(APK_URL, service.getStringExtra("url"));
        }
    }

    /** Downloads APK_URL with storage mounted and free, the package manager reporting the file signed as given. */
    private File download(Signature signature) throws Exception {
        // The mounted state and the registered StatFs figures (1000 blocks each) let the storage
        // checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "ObmeDorBrowser/download");
        assertTrue(dir.mkdirs());
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        File apk = new File(dir, "anclock.apk");
        PackageManager pm = app.getPackageManager();
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // The app's own signature. The archive gets the signature passed in, so the two match only
        // when that value is the same.
        own.signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {signature};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
        // Runs the download and waits for its thread.
        Ui.runService(new Intent(app, UpdateService.class).putExtra("url", APK_URL));
        return apk;
    }

    @Test
    public void downloadHandsAPackageSignedLikeTheAppToTheInstaller() throws Exception {
        try (VendorStub stub = new VendorStub("anclock.apk", "package bytes")) {
            File apk = download(new Signature("0a0b"));
            assertEquals("package bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The installer is started on the downloaded file with the package-archive MIME type.
            assertEquals(Uri.fromFile(apk), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // its progress notification opens the list
            Intent open = new Intent().setClassName(app.getPackageName(), AlertList.class.getName());
            // FLAG_NO_CREATE only returns a PendingIntent that already exists. So the progress
            // notification made an activity PendingIntent for AlertList and no broadcast one.
            assertNotNull(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_NO_CREATE));
            assertNull(PendingIntent.getBroadcast(app, 0, open, PendingIntent.FLAG_NO_CREATE));
        }
    }

    @Test
    public void downloadSignedOtherwiseFailsAndARestartWithoutIntentStops() throws Exception {
        try (VendorStub stub = new VendorStub("anclock.apk", "package bytes")) {
            File apk = download(new Signature("0c0d"));
            // A signature mismatch deletes the file, starts no installer and shows the
            // update_failed toast.
            assertFalse(apk.exists());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(ShadowToast.showedToast(app.getString(R.string.update_failed)));
        }
        // the system restarts the sticky service with no intent
        UpdateService s = Robolectric.buildService(UpdateService.class).create().get();
        // A null intent with start id 2 stands for a sticky restart; the service must stop itself.
        s.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void firstStartSendsTheReportOnceAndLaterStartsNone() throws Exception {
        try (VendorStub stub = new VendorStub()) {
            startList();
            // The first start sends one report carrying package, version and type, and sets
            // first_run to false.
            assertEquals(1, stub.requests("/report?package=" + app.getPackageName() + "&version=1&type=1 "));
            assertFalse(app.getSharedPreferences("set", Context.MODE_PRIVATE).getBoolean("first_run", true));
            // The second start fetches analert.txt again, making two requests in all, but sends no
            // further report.
            startList();
            assertEquals(2, stub.requests("/newversion/analert.txt"));
            assertEquals(1, stub.requests("/report?"));
        }
    }
}
