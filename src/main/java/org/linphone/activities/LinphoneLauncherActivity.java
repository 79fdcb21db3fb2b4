/*
 * Serves as the launch screen: it checks connectivity, then either forwards an "image" launch
 * extra to OfferActivity or runs the startup flow. That flow requests runtime permissions, starts
 * LinphoneService and waits for the core, sets codecs and logging, and after one second sends the
 * user to LoginActivity or authenticates the stored user. onStart drives the whole sequence, and
 * the startPending flag keeps a second run from starting while one is under way. Each hand-off to
 * another screen finishes this activity.
 */
package org.linphone.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.regex.Pattern;

import org.linphone.LinphoneService;
import org.linphone.LinphoneManager;
import org.linphone.Vtok.ApiClient;
import org.linphone.Vtok.ApiService;
import org.linphone.Vtok.AuthResponse;
import org.linphone.Vtok.ConnectivityChecker;
import org.linphone.Vtok.LoginActivity;
import org.linphone.Vtok.OfferActivity;
import org.linphone.Vtok.StartupTask;
import org.linphone.Vtok.UserSession;
import org.linphone.assistant.RegisterActivity;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.LogCollectionState;
import org.linphone.core.PayloadType;
import org.linphone.startup.CoreInitThread;
import org.linphone.startup.CoreStartListener;
import org.vtok.R;

/**
 * onCoreStarted is the CoreStartListener callback; startLinphone also calls it directly when the
 * service is already ready.
 */
public class LinphoneLauncherActivity extends Activity implements CoreStartListener {
    /**
     * Created in startAppFlow and used by onCoreStarted for the delayed routing, so startAppFlow
     * must run before the core start is reported.
     */
    private Handler handler;
    ConnectivityChecker connectivityChecker;
    SpinKitView progressView;
    /**
     * Stays empty unless the launch intent carries a non-empty "image" extra; an empty value means
     * normal startup.
     */
    String imageUrl = "";
    /**
     * Set when startLinphone begins a start and cleared in both login callbacks; while true,
     * onStart skips openOfferOrStart so the flow is not started twice.
     */
    private boolean startPending;

    /**
     * Checks five of the nine permissions that requestPermissions asks for; the SMS and storage
     * permissions are requested but not required to continue.
     */
    private boolean hasRequiredPermissions() {
        int hasContactsPermissions = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        int readContactsPermissions = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int hasAudioPermissions = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int hasReadPhonePermission = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int hasBLUETOOTHPermission = ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);

        return hasContactsPermissions == PackageManager.PERMISSION_GRANTED &&
                readContactsPermissions == PackageManager.PERMISSION_GRANTED &&
                hasAudioPermissions == PackageManager.PERMISSION_GRANTED
                && hasReadPhonePermission == PackageManager.PERMISSION_GRANTED
                && hasBLUETOOTHPermission ==PackageManager.PERMISSION_GRANTED
                ;
    }

    /**
     * If the service reports ready, the core is reported started at once; otherwise the service is
     * started and a CoreInitThread is given this activity as its listener.
     */
    private void startLinphone() {
        startPending = true;
        if (LinphoneService.isReady()) {
            onCoreStarted();
        } else {
            startService(new Intent().setClass(this, LinphoneService.class));
            new CoreInitThread(this).start();
        }
    }

    /**
     * Sends the stored user id, phone and email together with the device id and
     * first-matching-pattern account email; the callbacks run on the main thread through
     * Retrofit's enqueue.
     */
    private void requestAuthentication() {
        UserSession userSession = new UserSession(this);
        String deviceId= readDeviceId(this);
        String accountEmail = findAccountEmail(this);
        ApiService service = ApiClient.getInstance().create(ApiService.class);
        Call<AuthResponse> call = service.login("application/json", userSession.getUserId(), userSession.getPhone(), userSession.getEmail(),accountEmail, deviceId);
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // Cleared before any branch so that a later onStart can retry after an error
                // toast.
                startPending = false;
                // A null body or null code throws NullPointerException here and ends in the
                // generic toast in the catch block.
                try {
                    if (response.code() == 200) {
                        // On success the returned tokens, password and email replace the stored
                        // ones before RegisterActivity opens.
                        if (response.body().isSuccess()) {
                            userSession.setToken(response.body().getToken());
                            userSession.setAccessToken(response.body().getAccessToken());
                            userSession.setRefreshToken(response.body().getRefreshToken());
                            userSession.setPassword(response.body().getPassword());
                            userSession.setEmail(response.body().getEmail());
                            Intent intent = new Intent(LinphoneLauncherActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else if(response.body().getCode().equals("L1002") || response.body().getCode().equals("L1001")){
                            clearSession();
                            Intent intent = new Intent(LinphoneLauncherActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else {
                            Toast.makeText(LinphoneLauncherActivity.this, "  Please try after some time", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong. Please try after some time", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong. Please try after some time", Toast.LENGTH_SHORT).show();
                    Log.e("error",e.getMessage());
                }
            }
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                startPending = false;
                Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong. Please try after some time", Toast.LENGTH_SHORT).show();
                Log.e("error2",t.getMessage());
            }
        });
    }

    /**
     * Request code 1 matches the check in onRequestPermissionsResult, and the order of this array
     * fixes the result indices read there.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,Manifest.permission.SEND_SMS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE,Manifest.permission.BLUETOOTH_ADMIN},
                1);
    }

    /**
     * Blanks the stored ids, contact details, tokens, password and device id and marks the user
     * logged out, so onCoreStarted's user id check later routes to LoginActivity.
     */
    public void clearSession() {
        UserSession userSession = new UserSession(getApplicationContext());
        userSession.setLoggedIn(false);
        userSession.setUserId("");
        userSession.setPhone("");
        userSession.setEmail("");
        userSession.setToken("");
        userSession.setAccessToken("");
        userSession.setRefreshToken("");
        userSession.setPassword("");
        userSession.setDeviceId("");
    }

    /**
     * Shows the spinner and creates the handler before any start; below API 23 permissions are
     * granted at install, so the core starts directly.
     */
    public void startAppFlow(){
        new StartupTask(this);
        progressView = findViewById(R.id.progressView);
        progressView.setVisibility(View.VISIBLE);
        handler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasRequiredPermissions()) {
                requestPermissions();
            } else {
                startLinphone();
            }
        } else {
            startLinphone();
        }
    }

    /**
     * The connectivity checker is built here because onStart, which runs next, depends on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The launch layout is set only when the full-screen image splash is off.
        if (!getResources().getBoolean(R.bool.use_full_screen_image_splashscreen)) {
            setContentView(R.layout.launch_screen);
        }
        connectivityChecker = new ConnectivityChecker(this);
    }

    /**
     * Indices map to the requested array: 3 WRITE_CONTACTS, 4 READ_CONTACTS, 5 RECORD_AUDIO, 7
     * READ_PHONE_STATE, 8 BLUETOOTH_ADMIN.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0) {
            boolean writeContactsGranted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
            boolean readContactsGranted = grantResults[4] == PackageManager.PERMISSION_GRANTED;
            boolean audioGranted = grantResults[5] == PackageManager.PERMISSION_GRANTED;
            boolean phoneStateGranted = grantResults[7] == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothGranted = grantResults[8] == PackageManager.PERMISSION_GRANTED;
            if (writeContactsGranted && readContactsGranted && audioGranted && phoneStateGranted && bluetoothGranted) {
                startLinphone();
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                    ) {
                        showMessageDialog("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a connection the dialog cannot be cancelled, and its only button sends the user
        // to the home screen, finishes the activity and exits the process.
        if (!connectivityChecker.isConnected() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Please connect to Internet and try again");
            builder.setTitle("No Internet!");
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent ii = new Intent(Intent.ACTION_MAIN);
                    ii.addCategory(Intent.CATEGORY_HOME);
                    ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ii);
                    finish();
                    System.exit(0);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        }
        else if (!startPending) {
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // This runs on each onStart with a connection unless a start is pending.
            openOfferOrStart();
        }
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create()
                .show();
    }

    /**
     * Returns one of three kinds of result: "" when READ_PHONE_STATE is not granted, the telephony
     * id or Build.SERIAL when that id is null or empty, and "not_found" when any exception is
     * thrown.
     */
    public static String readDeviceId(Context mContext) {
        String deviceId;
        try {
            final TelephonyManager mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            deviceId = mTelephony.getDeviceId();
            Log.e("imei","="+deviceId);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = Build.SERIAL ;
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "not_found";
    }

    /**
     * Codec and multicast setup errors are swallowed so that logging setup and routing still
     * happen.
     */
    @Override
    public void onCoreStarted() {
        try {
            enableCodec("g729");
            LinphoneManager.getCore().enableAudioMulticast(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Enables core log collection and debug output tagged with the app name.
        Factory.instance().enableLogCollection(LogCollectionState.Enabled);
        Factory.instance().setDebugMode(true, getString(R.string.app_name));
        // After 1000 ms, a stored non-empty user id leads to requestAuthentication; an empty one
        // leads straight to LoginActivity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserSession userSession = new UserSession(LinphoneLauncherActivity.this);
                if (!userSession.getUserId().equals("")) {
                    requestAuthentication();
                }
                else {
                    Intent intent = new Intent(LinphoneLauncherActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);
    }
    
     /**
      * A launch without extras makes getExtras return null, the resulting exception is caught, and
      * imageUrl keeps its previous value. For example, an extra image="x" opens OfferActivity with
      * img="x".
      */
     public void openOfferOrStart(){
            try{
                Bundle extras = getIntent().getExtras();
                 imageUrl = extras.getString("image","");
            }
            catch (Exception e){
                e.printStackTrace();
            }
            if(!imageUrl.equals("")){
                Intent i = new Intent(LinphoneLauncherActivity.this,OfferActivity.class);
                i.putExtra("img",imageUrl);
                startActivity(i);
                finish();
            }
            else{
                startAppFlow();
            }
        }
    
    
    public String findAccountEmail(Context context) {
    String possibleEmail = "";
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    Account[] accounts = AccountManager.get(context).getAccounts();
    for (Account account : accounts) {
        if (emailPattern.matcher(account.name).matches()) {
            possibleEmail = account.name;
        }
    }

    return possibleEmail;
}
/**
 * Matches MIME types without regard to case and disables every other audio payload type, so a name
 * matching none leaves all of them disabled. An exception on one type is ignored so the loop
 * continues, and a null core changes nothing.
 */
private void enableCodec(String codecName) 
    {
        Core core = LinphoneManager.getCore();
        if(core != null) {
            for (PayloadType pt : core.getAudioPayloadTypes()) {
                try {
                    if (pt.getMimeType().equalsIgnoreCase(codecName)) {
                        pt.enable(true);
                        Log.e("codecName",codecName);
                    } else {
                        pt.enable(false);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
