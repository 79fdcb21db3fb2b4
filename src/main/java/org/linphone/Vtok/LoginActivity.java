package org.linphone.Vtok;

import android.app.Activity;

/** The sign-in screen the launcher opens when no user is stored. */
public class LoginActivity extends Activity {
}
