/*
 * Drives the launcher as a device would and prints each screen, dialog, toast, permission request
 * and service start it sees. User details and an offer image come from the system properties user,
 * phone, email and image. Each pass grants any new permission request in full and creates
 * LinphoneService when a start is recorded. It then sleeps 50 ms and advances the main Looper 100
 * ms, for up to 100 passes.
 */
package org.linphone.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.Vtok.UserSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The README's start: the app as a device runs it, printing what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These three fields remember what was last printed, so each request, dialog and toast is
     * printed once.
     */
    PermissionsRequest asked;
    AlertDialog dialog;
    int toasts;

    @Test
    public void start() throws Exception {
        // Without the user property no session is stored, so the run follows the path for a user
        // who never signed in.
        if (System.getProperty("user") != null) {
            UserSession session = new UserSession(app);
            session.setUserId(System.getProperty("user"));
            session.setPhone(System.getProperty("phone", ""));
            session.setEmail(System.getProperty("email", ""));
        }
        Intent intent = new Intent(app, LinphoneLauncherActivity.class);
        if (System.getProperty("image") != null) intent.putExtra("image", System.getProperty("image"));
        LinphoneLauncherActivity activity = Robolectric.buildActivity(LinphoneLauncherActivity.class, intent).setup().get();
        System.out.println("screen: LinphoneLauncherActivity, launch_screen with its spinner");
        for (int i = 0; i < 100; i++) {
            // Drains every activity started since the last pass; intents without a component are
            // not printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) System.out.println("screen: " + next.getComponent().getClassName()
                        + (next.hasExtra("img") ? " img=" + next.getStringExtra("img") : ""));
            }
            // Compared by identity, so a dialog that stays up across passes is printed only once.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (activity.isFinishing()) break;
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != asked) {
                asked = request;
                System.out.println("asks, code " + request.requestCode + ", and is granted: " + String.join(" ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // Granting in the shadow app before reporting means later permission checks by the
                // launcher also pass; the all-zero array marks every entry granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            if (shadowOf(app).getNextStartedService() != null) {
                System.out.println("starts LinphoneService");
                // Robolectric only records service starts, so the loop creates the service itself
                // to give the launcher its core.
                Robolectric.buildService(LinphoneService.class).create();
            }
            // Real sleep lets the core-wait thread and any HTTP call make progress between Looper
            // advances.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Empty when no user was given or when a refused sign-in cleared the session.
        System.out.println("stored user id: \"" + new UserSession(app).getUserId() + "\"");
    }
}
