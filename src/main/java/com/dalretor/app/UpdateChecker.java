/*
 * Checks a remote JSON manifest for a newer build, shows a custom update dialog, downloads the APK
 * into the cache directory and hands it to the system package installer. Control runs from check
 * or checkNow to fetch on a worker thread, then showUpdateDialog on the UI thread, then
 * downloadAndInstall on a second worker thread, then install, which may detour through
 * showInstallPermissionDialog. A private SharedPreferences file holds the last check time and the
 * version code the user chose to skip, and the static dialogShowing flag keeps update dialogs from
 * stacking. Every view change made from a worker thread is posted back with runOnUiThread.
 */
package com.dalretor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * In-app updater that ships the APK directly instead of through a store.
 *
 * Flow:
 *   1. Within a 30-minute window? Skip (don't spam the server).
 *   2. GET the version manifest (5s timeout).
 *   3. Compare versionCode (build number) to the installed package's version code.
 *   4. If newer:
 *      - "force": true OR current < minSupported → mandatory dialog, no
 *        Later button. Otherwise the dialog has Later and Update now.
 *   5. Tap Update now → the APK is streamed into the app cache with a
 *      progress bar. When done, the install intent fires.
 */
public final class UpdateChecker {

    private static final String TAG = "DalretorUpdate";
    private static final String ENDPOINT = "https://app.updates.example/app/version.json";
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long MIN_INTERVAL_MS = 30L * 60L * 1000L;
    private static final String PREFS = "dalretor_update";
    private static final String KEY_LAST_CHECK = "last_check_at";
    private static final String KEY_SKIP_CODE = "skip_version_code";
    private static final String APK_NAME = "dalretor-update.apk";

    /** Single-instance guard so repeated checks don't stack dialogs. */
    private static boolean dialogShowing = false;

    /**
     * The class exposes only static entry points and is never instantiated.
     */
    private UpdateChecker() {}

    /**
     * Throttled check, suppressed by a 30-min cool-down.
     */
    public static void check(final Activity activity) {
        final SharedPreferences sp =
                activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final long last = sp.getLong(KEY_LAST_CHECK, 0L);
        // On first run last is 0, so the difference is the whole epoch time and the check
        // proceeds. If the clock moves backwards the difference goes negative, and checks stay
        // suppressed until it catches up.
        if (System.currentTimeMillis() - last < MIN_INTERVAL_MS) return;
        // The timestamp is written before the network call, so a failed or unreachable check still
        // starts a new 30-minute window.
        sp.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
        fetch(activity, false);
    }

    /**
     * Manual check — bypasses the cool-down and always re-checks, reporting
     * the result with a toast.
     */
    public static void checkNow(final Activity activity) {
        // Stamping the time here means an automatic check() shortly after a manual one is skipped.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
        fetch(activity, true);
    }

    /** Current build's versionName, for "Current version" display. */
    public static String versionName(Context ctx) {
        try {
            // versionName can be null in PackageInfo; both that and any lookup failure yield an
            // empty string.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void fetch(final Activity activity, final boolean manual) {
        // Network I/O stays off the main thread; results reach the UI only through runOnUiThread
        // or toast.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ENDPOINT);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Cache-Control", "no-cache");
                int code = conn.getResponseCode();
                if (code != 200) {
                    Log.i(TAG, "version.json unavailable: " + code);
                    if (manual) toast(activity, "Could not reach the update server");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // readLine drops the line breaks, which JSON tolerates because whitespace between
                // tokens is optional.
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
                JSONObject json = new JSONObject(sb.toString());

                // Missing fields fall back to defaults: a missing versionCode reads as 0 and so is
                // never newer than the installed build, and a missing minSupported of 0 never
                // forces.
                int remoteCode = json.optInt("versionCode", 0);
                int currentCode = currentVersionCode(activity);
                String remoteName = json.optString("versionName", "");
                String apkUrl = json.optString("apkUrl", "");
                String notes = json.optString("notes", "");
                boolean force = json.optBoolean("force", false);
                int minSupported = json.optInt("minSupported", 0);
                // The currentCode > 0 guard keeps an unreadable installed code (returned as 0)
                // from forcing. Example: installed 40 with minSupported 42 is mandatory even when
                // force is false; installed 42 is not.
                boolean forceBecauseOutdated =
                        currentCode > 0 && currentCode < minSupported;
                boolean mandatory = force || forceBecauseOutdated;

                // Only a strictly greater remote code continues; remote 41 against installed 41
                // reports up to date.
                if (remoteCode <= currentCode) {
                    Log.i(TAG, "up to date (" + currentCode + ")");
                    if (manual) toast(activity,
                            "You're on the latest version (" + currentCode + ")");
                    return;
                }
                // This runs only after the version comparison, so an incomplete manifest is
                // reported only when an update would actually be offered.
                if (apkUrl.isEmpty() || !isHttps(apkUrl)) {
                    Log.i(TAG, "version.json missing or invalid apkUrl");
                    if (manual) toast(activity, "Update manifest is incomplete");
                    return;
                }
                SharedPreferences sp =
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                int skipped = sp.getInt(KEY_SKIP_CODE, 0);
                // A user who tapped Later on code 45 is not prompted automatically for 45 or lower
                // again, but 46 still shows. Manual and mandatory checks ignore the skip.
                if (!manual && !mandatory && skipped >= remoteCode) {
                    Log.i(TAG, "user skipped " + remoteCode);
                    return;
                }
                // Views must be built on the UI thread; the lambda captures the parsed values as
                // effectively final locals.
                activity.runOnUiThread(() -> showUpdateDialog(
                        activity, remoteName, remoteCode, apkUrl, notes, mandatory));
            } catch (Exception e) {
                // Timeouts, parse errors and I/O failures all end here; only the exception class
                // name is logged.
                Log.i(TAG, "update check failed: " + e.getClass().getSimpleName());
                if (manual) toast(activity, "Update check failed — try again later");
            } finally {
                // Runs on every path, including the early returns above.
                if (conn != null) conn.disconnect();
            }
        }, "dalretor-update-check").start();
    }

    /**
     * Runs on the UI thread. Returns without showing anything when the activity is finishing or
     * another update dialog is already up, so repeated checks never stack dialogs.
     */
    private static void showUpdateDialog(Activity activity, String versionName,
                                         int versionCode, String apkUrl, String notes,
                                         boolean mandatory) {
        if (activity.isFinishing() || dialogShowing) return;
        // Density turns dp values into pixels through dpToPx; at density 2.75, 26 dp becomes 72
        // px.
        float d = activity.getResources().getDisplayMetrics().density;
        final int pad = dpToPx(d, 26);

        // Outer card.
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, dpToPx(d, 22));
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(dpToPx(d, 24));
        card.setColor(0xFF1A1A1A);
        card.setStroke(dpToPx(d, 1), 0xFF2A2A30);
        box.setBackground(card);

        TextView title = new TextView(activity);
        title.setText(mandatory ? R.string.update_title_forced : R.string.update_title_optional);
        title.setTextColor(0xFFF5F5F5);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);

        TextView msg = new TextView(activity);
        // update_message is formatted with the remote versionName, which is an empty string when
        // the manifest omits it.
        msg.setText(activity.getString(R.string.update_message, versionName));
        msg.setTextColor(0xFF9E9E9E);
        msg.setTextSize(14);
        msg.setLineSpacing(dpToPx(d, 4), 1f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dpToPx(d, 10);
        box.addView(msg, msgLp);

        if (notes != null && !notes.isEmpty()) {
            TextView notesView = new TextView(activity);
            notesView.setText(notes);
            notesView.setTextColor(0xFFBDBDBD);
            notesView.setTextSize(12.5f);
            notesView.setLineSpacing(dpToPx(d, 3), 1f);
            LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nLp.topMargin = dpToPx(d, 8);
            box.addView(notesView, nLp);
        }

        // Progress UI — invisible until the user taps Update now.
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets the percent computed in downloadAndInstall be set directly as the
        // progress value.
        progress.setMax(100);
        progress.setProgress(0);
        // GONE takes no layout space, so the dialog stays compact until a download starts.
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(d, 6));
        pLp.topMargin = dpToPx(d, 16);
        box.addView(progress, pLp);

        TextView progressLabel = new TextView(activity);
        progressLabel.setTextColor(0xFF9E9E9E);
        progressLabel.setTextSize(12);
        progressLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams plLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        plLp.topMargin = dpToPx(d, 8);
        box.addView(progressLabel, plLp);

        // Primary CTA — pink gradient button.
        Button updateBtn = new Button(activity);
        updateBtn.setText(R.string.update_now);
        updateBtn.setAllCaps(false);
        updateBtn.setTextColor(0xFFFFFFFF);
        updateBtn.setTextSize(15);
        updateBtn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        updateBtn.setGravity(android.view.Gravity.CENTER);
        // Removing the state list animator drops the default press elevation animation, so the
        // gradient button stays flat.
        updateBtn.setStateListAnimator(null);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dpToPx(d, 28));
        // PINK_GRADIENT is declared further down, but static fields are assigned during class
        // initialization, before any method can run.
        btnBg.setColors(PINK_GRADIENT);
        btnBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        updateBtn.setBackground(btnBg);
        LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(d, 52));
        uLp.topMargin = dpToPx(d, 22);
        box.addView(updateBtn, uLp);

        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, or the window rejects the
        // feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            // The dialog takes 86% of the screen width; on a 1080 px screen that is round(928.8) =
            // 929 px.
            lp.width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            w.setAttributes(lp);
        }
        // A mandatory dialog cannot be closed by the Back key or by tapping outside.
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);

        if (!mandatory) {
            TextView cancel = new TextView(activity);
            cancel.setText(R.string.update_later);
            cancel.setTextColor(0xFF9E9E9E);
            cancel.setTextSize(13);
            cancel.setGravity(android.view.Gravity.CENTER);
            cancel.setPadding(0, dpToPx(d, 14), 0, 0);
            // Later stores this version code, which fetch compares against to suppress automatic
            // prompts for it.
            cancel.setOnClickListener(v -> {
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putInt(KEY_SKIP_CODE, versionCode).apply();
                dialog.dismiss();
            });
            box.addView(cancel);
        } else {
            // Returning true consumes every key event, Back included, so no key can close a
            // mandatory dialog.
            dialog.setOnKeyListener((d2, keyCode, event) -> true);
        }

        updateBtn.setOnClickListener(v -> {
            // Disabling the button keeps a second tap from starting a parallel download into the
            // same cache file.
            updateBtn.setEnabled(false);
            updateBtn.setText(R.string.update_downloading);
            progress.setVisibility(View.VISIBLE);
            progressLabel.setVisibility(View.VISIBLE);
            progressLabel.setText(R.string.update_starting);
            downloadAndInstall(activity, apkUrl, progress, progressLabel, updateBtn,
                    dialog, versionCode);
        });

        // The guard is cleared on every dismiss path (Later, Back, outside tap or a launched
        // installer), so a later check can show the dialog again. Both writes happen on the UI
        // thread.
        dialog.setOnDismissListener(d2 -> dialogShowing = false);
        dialogShowing = true;
        dialog.show();
    }

    /**
     * Always writes to the same cache file name, replacing any earlier download.
     */
    private static void downloadAndInstall(Activity activity, String apkUrl,
                                           ProgressBar progress, TextView label,
                                           Button updateBtn, Dialog dialog,
                                           int versionCode) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            File out = new File(activity.getCacheDir(), APK_NAME);
            try {
                // Checked again here because Retry calls this method directly with the same URL.
                if (!isHttps(apkUrl)) throw new Exception("unsupported apk url");
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(20_000);
                // HttpURLConnection follows redirects only within the same protocol, so an https
                // link cannot be redirected to plain http.
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != 200) throw new Exception("HTTP " + code);

                // getContentLength returns -1 when the length is unknown; progress updates are
                // then skipped and the bar stays at 0 while bytes are still written.
                int total = conn.getContentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // done is a long so done * 100 cannot overflow; 5,242,880 of
                            // 20,971,520 bytes gives 25. Each percent is a fresh local, which the
                            // lambda can capture.
                            int percent = (int) (done * 100 / total);
                            // Posting only when the percent changes limits the UI to about 101
                            // updates per download instead of one per 64 KiB buffer.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                activity.runOnUiThread(() -> {
                                    progress.setProgress(percent);
                                    label.setText(activity.getString(
                                            R.string.update_progress, percent));
                                });
                            }
                        }
                    }
                    fos.flush();
                }
                // A file under 102,400 bytes (100 KiB) is rejected as a failed download before any
                // parsing.
                if (out.length() < 102_400) throw new Exception("apk too small: " + out.length());
                // getPackageArchiveInfo returns null when the file is not a parseable package, and
                // the package name must equal this app's, so only an APK of this same app reaches
                // the installer.
                PackageInfo archive = activity.getPackageManager()
                        .getPackageArchiveInfo(out.getPath(), 0);
                if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
                    throw new Exception("apk package mismatch");
                }
                // The button is rebound to install so the user can try again after returning from
                // the permission screen; install is also called straight away.
                activity.runOnUiThread(() -> {
                    label.setText(R.string.update_ready);
                    updateBtn.setText(R.string.update_install);
                    updateBtn.setEnabled(true);
                    updateBtn.setOnClickListener(v -> install(activity, out, dialog, versionCode));
                    install(activity, out, dialog, versionCode);
                });
            } catch (Exception e) {
                Log.w(TAG, "download failed: " + e.getClass().getSimpleName());
                // The partial file is deleted so a failed download never leaves a stale APK
                // behind.
                if (out.exists()) out.delete();
                activity.runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    label.setVisibility(View.VISIBLE);
                    label.setText(R.string.update_failed);
                    updateBtn.setText(R.string.update_retry);
                    updateBtn.setEnabled(true);
                    // Retry reuses the same views and dialog; the progress bar keeps its last
                    // value until a new percent is posted.
                    updateBtn.setOnClickListener(v -> {
                        progress.setVisibility(View.VISIBLE);
                        updateBtn.setEnabled(false);
                        downloadAndInstall(activity, apkUrl, progress, label,
                                updateBtn, dialog, versionCode);
                    });
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "dalretor-update-download").start();
    }

    private static void install(Activity activity, File apk, Dialog dialog, int versionCode) {
        // From Android 8 (API 26) an app needs the per-app install-unknown-apps permission;
        // without it the explanation dialog appears and the Install button stays available for
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            showInstallPermissionDialog(activity, apk, dialog, versionCode);
            return;
        }
        try {
            // The authority must match a FileProvider declared for this app that covers the cache
            // directory; otherwise getUriForFile throws and the catch below shows a toast.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task, and the read grant lets it open the
            // content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // The update dialog closes only once the installer has launched; on failure it stays
            // open with its Install button.
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            Log.w(TAG, "install intent failed: " + e.getClass().getSimpleName());
            toast(activity, "Cannot open the installer on this device");
        }
    }

    /**
     * Permission gate: explains in-app install and deep-links into the
     * system "Install unknown apps" switch for this exact package.
     */
    private static void showInstallPermissionDialog(Activity activity, File apk,
                                                    Dialog parent, int versionCode) {
        // Uses the same card styling as the update dialog. This dialog is cancelable by default,
        // and the update dialog stays open beneath it.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dpToPx(d, 24), dpToPx(d, 24), dpToPx(d, 24), dpToPx(d, 20));
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(dpToPx(d, 24));
        card.setColor(0xFF1A1A1A);
        card.setStroke(dpToPx(d, 1), 0xFF2A2A30);
        box.setBackground(card);

        TextView title = new TextView(activity);
        title.setText(R.string.update_perm_title);
        title.setTextColor(0xFFF5F5F5);
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);

        TextView msg = new TextView(activity);
        msg.setText(R.string.update_perm_message);
        msg.setTextColor(0xFF9E9E9E);
        msg.setTextSize(13.5f);
        msg.setLineSpacing(dpToPx(d, 4), 1f);
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLp.topMargin = dpToPx(d, 10);
        box.addView(msg, mLp);

        Button go = new Button(activity);
        go.setText(R.string.update_perm_open);
        go.setAllCaps(false);
        go.setTextColor(0xFFFFFFFF);
        go.setTextSize(14);
        go.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        go.setGravity(android.view.Gravity.CENTER);
        go.setStateListAnimator(null);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dpToPx(d, 26));
        btnBg.setColors(PINK_GRADIENT);
        btnBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        go.setBackground(btnBg);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(d, 48));
        gLp.topMargin = dpToPx(d, 18);
        box.addView(go, gLp);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            w.setAttributes(lp);
        }
        go.setOnClickListener(v -> {
            try {
                // The package URI opens the switch for this app only; the action exists from API
                // 26, the only versions on which this dialog appears.
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            } catch (Exception e) {
                // Fall back to the general security settings screen.
                try {
                    // If neither screen opens, the hint toast below still tells the user what to
                    // do.
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception ignored) {}
            }
            // Dismissed whether or not a settings screen opened.
            dialog.dismiss();
            toast(activity, activity.getString(R.string.update_perm_hint));
        });
        dialog.show();
    }

    /**
     * Toasts must be shown on the UI thread; posting here lets fetch call this from its worker
     * thread.
     */
    private static void toast(Activity activity, String text) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * Pink left-to-right gradient used for the primary buttons.
     */
    private static final int[] PINK_GRADIENT = {0xFFFD297B, 0xFFFF7E9D};

    /**
     * Rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5, which rounds to 2 px.
     */
    private static int dpToPx(float density, int dpValue) {
        return Math.round(dpValue * density);
    }

    /**
     * Compares the scheme case-insensitively; an unparseable URL throws and yields false.
     */
    private static boolean isHttps(String url) {
        try {
            return "https".equalsIgnoreCase(new URL(url).getProtocol());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From API 28 the long version code is read and narrowed to int. Returns 0 on failure, which
     * makes any positive remote code look newer and turns off minSupported forcing.
     */
    private static int currentVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
