/*
 * Persists the user's details in the private SharedPreferences file user_session, which the
 * launcher tests also read directly. Each setter writes one key with apply, so later reads see the
 * value at once while the disk write happens in the background. Getters give an empty string for a
 * key that was never set.
 */
package org.linphone.Vtok;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSession {
    private final SharedPreferences preferences;

    public UserSession(Context context) {
        preferences = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    /**
     * Each call opens its own editor, so setting several fields makes several separate applies.
     */
    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getUserId() {
        // A missing key reads as empty, just like a key cleared by the launcher's clearSession,
        // which writes empty strings; so a never-set id and a cleared id look the same.
        return preferences.getString("userId", "");
    }

    public String getPhone() {
        return preferences.getString("phone", "");
    }

    public String getEmail() {
        return preferences.getString("email", "");
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setToken(String token) {
        put("token", token);
    }

    public void setAccessToken(String accessToken) {
        put("accessToken", accessToken);
    }

    public void setRefreshToken(String refreshToken) {
        put("refreshToken", refreshToken);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }
}
