/*
 * Feeds page permission requests straight into the WebView's chrome client and checks how
 * MainActivity answers them. A request from an allowed origin is granted at once when the matching
 * Android permissions are already held. Otherwise the activity asks for them with request code
 * 4601 and grants or denies only when onRequestPermissionsResult arrives, so the request object
 * must wait until then. Requests from any other origin are denied whatever the app holds.
 */
package com.dalretor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 8: camera and microphone for the site. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

  /**
   * Audio comes before video here, and the Android request is expected in the same order:
   * RECORD_AUDIO, then CAMERA.
   */
  private static final String[] AV = {
      PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

  /** A page's capture request, as the WebView hands it to the chrome client. */
  static final class Capture extends PermissionRequest {
    final Uri origin;
    final String[] resources;
    /**
     * granted stays null and denied stays false until the client answers, which lets the tests
     * tell a pending request from a settled one.
     */
    String[] granted;
    boolean denied;

    Capture(String origin, String... resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  private MainActivity main;
  private WebChromeClient chrome;

  @Before
  public void openShell() throws Exception {
    main = Phone.confirmedShell();
    // Each test uses the chrome client the shell installed on its WebView, so requests go through
    // the app's own handling.
    chrome = shadowOf(main.getBridge().getWebView()).getWebChromeClient();
  }

  /**
   * Hands the request to the client synchronously, then returns it so the caller can inspect the
   * answer, or the lack of one.
   */
  private Capture ask(String origin, String... resources) {
    Capture request = new Capture(origin, resources);
    chrome.onPermissionRequest(request);
    return request;
  }

  @Test
  public void siteGetsCameraAndMicrophoneOnceTheUserAllows() {
    Capture request = ask("https://app.shellapp.example", AV);
    ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
    assertEquals(4601, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
        asked.requestedPermissions);
    // Still null, because the grant waits for the permission result.
    assertNull(request.granted);

    main.onRequestPermissionsResult(4601, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(AV, request.granted);
  }

  @Test
  public void heldPermissionsGrantAtOnce() {
    // Only the camera is held and only video is requested, so the grant comes without a dialog and
    // no permission request is recorded.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Capture request = ask("https://m.shellapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
    assertNull(shadowOf(main).getLastRequestedPermission());
  }

  @Test
  public void otherOriginsAreDenied() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    // Three near misses: plain http on the right host, a host that only ends like the app domain,
    // and one that only starts with it. Both permissions are held, so the denial must come from
    // the origin check.
    for (String origin : new String[] {
        "http://app.shellapp.example", "https://evilshellapp.example", "https://shellapp.example.evil"}) {
      Capture request = ask(origin, AV);
      assertTrue(origin, request.denied);
      assertNull(request.granted);
    }
  }

  @Test
  public void aRefusalOrACancelledDialogDenies() {
    Capture refused = ask("https://app.shellapp.example", AV);
    // One denied permission out of two is enough to deny the whole request.
    main.onRequestPermissionsResult(4601, new String[] {Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertTrue(refused.denied);

    Capture cancelled = ask("https://app.shellapp.example", AV);
    // Empty result arrays, as from a dismissed system dialog, must deny as well rather than leave
    // the request pending.
    main.onRequestPermissionsResult(4601, new String[0], new int[0]);
    assertTrue(cancelled.denied);
    assertNull(cancelled.granted);
  }
}
