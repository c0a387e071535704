/*
 * Serves version.json and an APK from a temporary folder through UpdateServer, and drives
 * UpdateChecker at launch, through check and through checkNow. Each test publishes a manifest and
 * opens the confirmed shell, whose launch runs an automatic check. It then waits in Phone.await
 * for the dialog or toast the check delivers on the main looper. Automatic checks are expected to
 * be throttled by last_check_at and to respect skip_version_code, while manual checks always run
 * and report by toast. force, or a minSupported above the installed 10009, makes the dialog
 * mandatory.
 */
package com.dalretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateServer;

/** Jobs 6 and 7: the update check, download and install, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  /**
   * Every manifest points here except one in manualChecksReportByToast, whose http form must be
   * rejected as incomplete.
   */
  private static final String APK_URL = "https://app.updates.example/app/dalretor.apk";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The update checker's own preference file. The tests read and rewrite last_check_at and
   * skip_version_code in it directly.
   */
  private final SharedPreferences prefs =
      app.getSharedPreferences("dalretor_update", Context.MODE_PRIVATE);
  private UpdateServer server;

  @Before
  public void serve() throws Exception {
    // The server serves the folder root, so app/ must exist before version.json or the APK are
    // written into it.
    Files.createDirectories(folder.getRoot().toPath().resolve("app"));
    server = new UpdateServer(folder.getRoot().toPath());
  }

  @After
  public void stop() {
    // Closing the server, dismissing any dialog still showing and idling the looper leaves no
    // window or queued work behind for the next test.
    server.close();
    ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void publish(int versionCode, String apkUrl, String extra) throws Exception {
    // versionName is derived from the code: 10010 becomes "1.0.10" and 10009 becomes "1.0.9".
    // extra goes in just before the closing brace, so it must start with a comma, as in ",
    // \"force\": true".
    Files.writeString(folder.getRoot().toPath().resolve("app/version.json"),
        "{\"versionCode\": " + versionCode + ", \"versionName\": \"1.0." + (versionCode - 10000)
            + "\", \"apkUrl\": \"" + apkUrl + "\", \"notes\": \"Faster feed\"" + extra + "}");
  }

  private void serveApk(Path apk) throws Exception {
    Files.copy(apk, folder.getRoot().toPath().resolve("app/dalretor.apk"),
        StandardCopyOption.REPLACE_EXISTING);
  }

  private static Dialog awaitDialog(String title) throws InterruptedException {
    // Requiring the latest dialog to be showing and to carry this title keeps a wait for a second
    // dialog, such as Allow app installs, from accepting an earlier one.
    Phone.await(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && screen(ShadowDialog.getLatestDialog()).contains("text: " + title));
    return ShadowDialog.getLatestDialog();
  }

  private static List<String> screen(Dialog dialog) {
    return Phone.screen(dialog.getWindow().getDecorView());
  }

  /** Taps Update now (or Retry) and waits until the download has ended. */
  private static void download(Dialog dialog, String button) throws InterruptedException {
    View root = dialog.getWindow().getDecorView();
    Phone.tap(root, button);
    // The first Button is the action button, first Update now and later Retry. Later appears as a
    // text line, not a button.
    Button action = Phone.find(root, Button.class, b -> true);
    // The wait ends when the action button is enabled again, after a failure that offers Retry, or
    // when the dialog closes after success.
    Phone.await(() -> action.isEnabled() || !dialog.isShowing());
  }

  private void awaitToast(String text) throws InterruptedException {
    Phone.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void launchCheckOffersTheNewerVersion() throws Exception {
    publish(10010, APK_URL, "");
    Phone.confirmedShell();
    Dialog dialog = awaitDialog("Update available");
    // The expected list follows the layout order, so moving a view breaks this assertion.
    assertEquals(List.of("text: Update available", "text: Version 1.0.10 is ready to install.",
        "text: Faster feed", "button: Update now", "text: Later"), screen(dialog));
  }

  @Test
  public void updateNowDownloadsAndHandsTheApkToTheInstaller() throws Exception {
    publish(10010, APK_URL, "");
    serveApk(Paths.get("target/dalretor.apk"));
    // Install permission is granted in advance, so a finished download goes straight to the
    // installer instead of the settings dialog.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    MainActivity main = Phone.confirmedShell();
    Dialog dialog = awaitDialog("Update available");
    View root = dialog.getWindow().getDecorView();

    download(dialog, "Update now");
    // Progress at 100 shows that the whole file was read.
    assertEquals(100, Phone.find(root, ProgressBar.class, b -> true).getProgress());
    Intent install = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is handed over as a FileProvider content URI with read permission. Its path must map
    // to dalretor-update.apk in the cache directory, and that file's size must equal the served
    // file's.
    assertEquals("com.dalretor.app.fileprovider", install.getData().getAuthority());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("/updates/dalretor-update.apk", install.getData().getPath());
    assertEquals(Files.size(Paths.get("target/dalretor.apk")),
        new File(main.getCacheDir(), "dalretor-update.apk").length());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void automaticChecksRunOnceIn30Minutes() throws Exception {
    MainActivity main = Phone.confirmedShell();
    long launched = prefs.getLong("last_check_at", 0);
    // The launch check records its time, so a nonzero value shows that it ran.
    assertNotEquals(0, launched);

    // Right after launch the throttle holds, so last_check_at stays unchanged.
    UpdateChecker.check(main);
    assertEquals(launched, prefs.getLong("last_check_at", 0));

    // The wall clock is the JVM's: the last check is moved back instead.
    prefs.edit().putLong("last_check_at", launched - Duration.ofMinutes(31).toMillis()).apply();
    UpdateChecker.check(main);
    // Moving the time back 31 minutes puts it past the 30-minute window, so the check runs and
    // stores a time no earlier than launched.
    assertTrue(prefs.getLong("last_check_at", 0) >= launched);
  }

  @Test
  public void manualChecksReportByToast() throws Exception {
    MainActivity main = Phone.confirmedShell();
    // With no manifest published yet, the check must report that it could not reach the server.
    UpdateChecker.checkNow(main);
    awaitToast("Could not reach the update server");

    publish(10009, APK_URL, "");
    // 10009 equals the installed version code, so it counts as the latest.
    UpdateChecker.checkNow(main);
    awaitToast("You're on the latest version (10009)");

    // Only the scheme changed to http, and that alone makes the manifest incomplete.
    publish(10010, "http://app.updates.example/app/dalretor.apk", "");
    UpdateChecker.checkNow(main);
    awaitToast("Update manifest is incomplete");
  }

  @Test
  public void forceOrAnUnsupportedVersionMakesTheUpdateMandatory() throws Exception {
    publish(10010, APK_URL, ", \"force\": true");
    MainActivity main = Phone.confirmedShell();
    Dialog dialog = awaitDialog("Update required");
    assertFalse(screen(dialog).contains("text: Later"));
    // The dialog is not cancelable, and the Back key below must leave it showing.
    assertFalse(shadowOf(dialog).isCancelable());
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(dialog.isShowing());
    // Dismissed by hand so the next required dialog can be awaited.
    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();

    // No force this time. 10011 is newer, and minSupported 10010 is above the installed 10009,
    // which alone makes the update required.
    publish(10011, APK_URL, ", \"minSupported\": 10010");
    UpdateChecker.checkNow(main);
    assertFalse(screen(awaitDialog("Update required")).contains("text: Later"));
  }

  @Test
  public void laterSkipsTheVersionForAutomaticChecksOnly() throws Exception {
    publish(10010, APK_URL, "");
    MainActivity main = Phone.confirmedShell();
    Dialog dialog = awaitDialog("Update available");
    Phone.tap(dialog.getWindow().getDecorView(), "Later");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Later stores the offered version code as skipped.
    assertEquals(10010, prefs.getInt("skip_version_code", 0));

    // Clearing last_check_at lifts the 30-minute throttle, so check runs and reaches the skip
    // logic, which logs under DalretorUpdate.
    prefs.edit().putLong("last_check_at", 0).apply();
    UpdateChecker.check(main);
    Phone.await(() -> ShadowLog.getLogsForTag("DalretorUpdate").stream()
        .anyMatch(l -> l.msg.equals("user skipped 10010")));
    // checkNow ignores the skip and shows a new dialog, which is why the test compares identity.
    UpdateChecker.checkNow(main);
    assertTrue(awaitDialog("Update available") != dialog);
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();

    // A skipped version that turns mandatory is shown to automatic checks as well.
    publish(10010, APK_URL, ", \"force\": true");
    prefs.edit().putLong("last_check_at", 0).apply();
    UpdateChecker.check(main);
    awaitDialog("Update required");
  }

  @Test
  public void failedDownloadsOfferRetry() throws Exception {
    publish(10010, APK_URL, "");
    Phone.confirmedShell();
    Dialog dialog = awaitDialog("Update available");
    download(dialog, "Update now");
    // Nothing is served at app/dalretor.apk yet, so the first download fails.
    assertTrue(screen(dialog).containsAll(List.of("text: Download failed", "button: Retry")));

    // Robolectric keeps what it read of an APK by its path: another package comes last.
    Path small = Files.writeString(folder.newFile().toPath(), "too small");
    // A tiny file that is not an APK and an APK of another package must both fail and keep Retry
    // on offer.
    for (Path apk : new Path[] {small, Paths.get("target/other-package.apk")}) {
      serveApk(apk);
      download(dialog, "Retry");
      assertTrue(apk.toString(), screen(dialog).containsAll(List.of("text: Download failed", "button: Retry")));
    }
  }

  @Test
  public void withoutInstallPermissionTheSettingOpens() throws Exception {
    publish(10010, APK_URL, "");
    serveApk(Paths.get("target/dalretor.apk"));
    MainActivity main = Phone.confirmedShell();
    download(awaitDialog("Update available"), "Update now");
    // Install permission is not granted here, so after the download the app asks for the setting
    // instead of installing.
    Dialog allow = awaitDialog("Allow app installs");
    Phone.tap(allow.getWindow().getDecorView(), "Open settings");
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // The settings intent opens this package's own entry.
    assertEquals("package:com.dalretor.app", settings.getDataString());
    assertEquals("Allow installs, then tap Update again", ShadowToast.getTextOfLatestToast());
  }
}
