package org.linphone.assistant;

import android.app.Activity;

/** The screen the launcher opens after a successful sign-in. */
public class RegisterActivity extends Activity {
}
