/*
 * Robolectric tests that pin down LinphoneLauncherActivity's startup flow. They cover the
 * connectivity check, the nine-permission request and its denial paths, and the offer-image
 * shortcut. They also cover starting LinphoneService and waiting for its core, then signing in
 * against a MockWebServer and routing to LoginActivity or RegisterActivity. Tests share the static
 * core in LinphoneManager and the Factory singleton, so tearDown destroys any service they
 * created. The API base URL reaches the launcher through the vtok.api system property.
 */
package org.linphone.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.Vtok.UserSession;
import org.linphone.core.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.vtok.R;

@RunWith(RobolectricTestRunner.class)
public class LinphoneLauncherActivityTest {
    /**
     * The five permissions granted to the shadow app before the flow may start LinphoneService;
     * the launcher's request holds nine, including these.
     */
    static final String[] GATING = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly from the file UserSession writes, so tests check raw stored keys and the
     * difference between empty and absent.
     */
    final SharedPreferences stored = app.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    ServiceController<LinphoneService> service;
    MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Destroying the service nulls LinphoneManager.core, so the next test does not find a
        // ready core left over.
        if (service != null) service.destroy();
        server.shutdown();
    }

    LinphoneLauncherActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the launcher's onCreate and
        // onStart have both run when this returns.
        return Robolectric.buildActivity(LinphoneLauncherActivity.class, intent).setup().get();
    }

    LinphoneLauncherActivity launch() {
        return launch(new Intent(app, LinphoneLauncherActivity.class));
    }

    /**
     * Tries up to 250 times, 20 ms apart, draining the main Looper between tries: about five
     * seconds in all, after which the assertion fails. Real sleeping is needed because the core
     * wait and the HTTP call run on other threads; idling delivers what they post back to the main
     * thread.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Pops one recorded activity start per call, so two calls in a row see two different starts;
     * null means nothing started since the last pop.
     */
    String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchShowsSpinnerAndAsksForPermissions() {
        LinphoneLauncherActivity activity = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.findViewById(R.id.progressView).isShown());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 1 is the one the other tests feed back into onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertEquals(9, request.requestedPermissions.length);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(GATING)));
        // Nothing starts LinphoneService before the permissions are granted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutConnectionShowsNoInternetDialog() {
        // Removing the active network makes ConnectivityChecker report offline before the activity
        // is built.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinphoneLauncherActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet!", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Okay", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // When offline, the launcher never gets as far as asking for permissions.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void offerImageOpensOfferActivityShowingIt() {
        String url = "http://localhost/offer.png";
        LinphoneLauncherActivity activity = launch(new Intent(app, LinphoneLauncherActivity.class).putExtra("image", url));
        // With an image extra the launcher finishes during setup and forwards the URL under the
        // key img.
        assertTrue(activity.isFinishing());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(url, offer.getStringExtra("img"));
        // Building OfferActivity from the forwarded intent checks the receiving side as well.
        ViewGroup content = Robolectric.buildActivity(org.linphone.Vtok.OfferActivity.class, offer).setup().get()
                .findViewById(android.R.id.content);
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    /**
     * Launches, sets whether Android would show a rationale for RECORD_AUDIO, then reports a
     * result for the launcher's own request in which only the last entry is denied.
     */
    LinphoneLauncherActivity denyBluetooth(boolean rationale) {
        LinphoneLauncherActivity activity = launch();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale);
        // Zero means granted, so index 8, the last of nine, is the only denial, with -1.
        int[] results = new int[9];
        results[8] = -1;
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
        // A single denial is enough to keep the service from starting.
        assertNull(shadowOf(app).getNextStartedService());
        return activity;
    }

    @Test
    public void denialWithRationaleExplainsAndAsksAgain() {
        LinphoneLauncherActivity activity = denyBluetooth(true);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to all the permissions", shadowOf(dialog).getMessage());
        // The positive button makes the launcher ask again; idling runs what the click posts, and
        // a different request object shows that a second request was made.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void denialWithoutRationaleStaysOnSpinner() {
        LinphoneLauncherActivity activity = denyBluetooth(false);
        // Without a rationale no dialog appears, and the activity stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantStartsServiceThenCoreThenLogin() throws Exception {
        LinphoneLauncherActivity activity = launch();
        // An all-zero result grants everything, but the shadow app's permission state is separate,
        // so GATING is granted too before onStart runs again.
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[9]);
        shadowOf(app).grantPermissions(GATING);
        activity.onStart();
        // Clears starts recorded so far, so nextScreen below sees only what follows the core
        // start.
        shadowOf(app).clearNextStartedActivities();
        // Exactly one service start is recorded, and it is LinphoneService.
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // Robolectric only records startService, so the test creates the service itself; that sets
        // the core CoreInitThread is polling for.
        service = Robolectric.buildService(LinphoneService.class).create();
        // The launcher configures the core when await drains the main Looper and the posted
        // onCoreStarted runs; multicast going off shows that this has happened.
        await(() -> !LinphoneManager.getCore().audioMulticastEnabled());
        // G729 is the only audio codec left enabled.
        for (PayloadType payload : LinphoneManager.getCore().getAudioPayloadTypes()) {
            assertEquals(payload.getMimeType().equals("G729"), payload.enabled());
        }
        // These settings sit on the Factory singleton, so they outlive this test's core.
        assertEquals(LogCollectionState.Enabled, Factory.instance().getLogCollection());
        assertEquals(activity.getString(R.string.app_name), Factory.instance().getDebugTag());
        // No screen opens right away; the launcher routes only after the clock moves on.
        assertNull(nextScreen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no stored user, the launcher opens LoginActivity exactly once.
        assertEquals("org.linphone.Vtok.LoginActivity", nextScreen());
        assertNull(nextScreen());
    }

    /**
     * Queues the one answer, stores a user so the launcher attempts sign-in, grants GATING and
     * creates the service before launch. It then advances the clock a second and waits for the
     * launcher to finish or show a toast, the two ways a sign-in ends.
     */
    void signIn(MockResponse answer) throws Exception {
        server.enqueue(answer);
        // Set before launch, so the client the launcher builds points at the mock server.
        System.setProperty("vtok.api", server.url("/").toString());
        UserSession session = new UserSession(app);
        session.setUserId("u1");
        session.setPhone("555");
        session.setEmail("u1@example.com");
        shadowOf(app).grantPermissions(GATING);
        // Because the core already exists, CoreInitThread finds it ready on its first check.
        service = Robolectric.buildService(LinphoneService.class).create();
        LinphoneLauncherActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signInSuccessStoresAnswerAndOpensRegister() throws Exception {
        signIn(new MockResponse().setBody("{\"success\":true,\"token\":\"t\",\"accessToken\":\"a\","
                + "\"refreshToken\":\"r\",\"password\":\"p\",\"email\":\"e@example.com\"}"));
        // Returns the request the server already received during signIn's wait.
        RecordedRequest request = server.takeRequest();
        assertEquals("/login", request.getPath());
        // The header is application/json even though the body is form-encoded, because ApiService
        // takes Content-Type as a parameter.
        assertEquals("application/json", request.getHeader("Content-Type"));
        // Fields arrive in ApiService's order with @ sent as %40; account_email is empty because
        // no account exists, and device_id's value is not pinned.
        assertTrue(request.getBody().readUtf8().startsWith("user_id=u1&phone=555&email=u1%40example.com&account_email=&device_id="));
        assertEquals("org.linphone.assistant.RegisterActivity", nextScreen());
        // Each field of the answer lands under its own key.
        assertEquals("t a r p e@example.com", String.join(" ", stored.getString("token", ""), stored.getString("accessToken", ""),
                stored.getString("refreshToken", ""), stored.getString("password", ""), stored.getString("email", "")));
    }

    @Test
    public void signInRefusedClearsSessionAndOpensLogin() throws Exception {
        signIn(new MockResponse().setBody("{\"success\":false,\"code\":\"L1002\"}"));
        assertEquals("org.linphone.Vtok.LoginActivity", nextScreen());
        // L1002 runs clearSession, which writes an empty string rather than removing the key, so
        // the id reads as an empty string and not the null default.
        assertEquals("", stored.getString("userId", null));
    }

    /**
     * Shared checks for answers the launcher treats as retryable: a toast, no navigation, the user
     * id kept and no token written.
     */
    void assertToastKeepsSession(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen());
        assertEquals("u1", stored.getString("userId", null));
        assertNull(stored.getString("token", null));
    }

    @Test
    public void signInOtherCodeAsksToRetry() throws Exception {
        signIn(new MockResponse().setBody("{\"success\":false,\"code\":\"L2000\"}"));
        assertToastKeepsSession("  Please try after some time");
    }

    @Test
    public void signInServerErrorOrFailedCallSaysSomethingWentWrong() throws Exception {
        // A 500 reaches Retrofit's onResponse as an unsuccessful response, while a shut-down
        // server makes the call itself fail; both must give the same toast.
        signIn(new MockResponse().setResponseCode(500));
        assertToastKeepsSession("Something went wrong. Please try after some time");
        // Reset so the second check sees only the toast produced by the failed call.
        ShadowToast.reset();
        server.shutdown();
        signIn(new MockResponse());
        assertToastKeepsSession("Something went wrong. Please try after some time");
    }

    @Test
    public void readDeviceIdNeedsPhoneStateAndFallsBackToSerial() {
        // Without READ_PHONE_STATE the id is empty; once granted and with no telephony device id,
        // Build.SERIAL is returned; a device id set on TelephonyManager takes precedence over
        // both.
        assertEquals("", LinphoneLauncherActivity.readDeviceId(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Build.SERIAL, LinphoneLauncherActivity.readDeviceId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("3569380");
        assertEquals("3569380", LinphoneLauncherActivity.readDeviceId(app));
    }

    @Test
    public void findAccountEmailTakesTheLastEmailAccount() {
        LinphoneLauncherActivity activity = launch();
        // With no accounts the result is an empty string.
        assertEquals("", activity.findAccountEmail(app));
        // Accounts are added in this order; the expected result skips the trailing name that is
        // not an email and takes the last one that is.
        for (String name : new String[]{"first@example.com", "last@example.com", "not an email"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "t"));
        }
        assertEquals("last@example.com", activity.findAccountEmail(app));
    }

    @Test
    public void clearSessionEmptiesEveryField() {
        // A token is stored first, so the check shows clearSession overwrites keys that were set,
        // not just absent ones.
        new UserSession(app).setToken("t");
        launch().clearSession();
        // A default of true makes this fail unless loggedIn was actually written as false.
        assertFalse(stored.getBoolean("loggedIn", true));
        for (String key : new String[]{"userId", "phone", "email", "token", "accessToken", "refreshToken", "password", "deviceId"}) {
            // A null default means a removed key fails too; every key must hold an empty string.
            assertEquals("", stored.getString(key, null));
        }
    }
}
