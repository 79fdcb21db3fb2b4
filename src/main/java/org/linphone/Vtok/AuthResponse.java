/*
 * Data holder that Gson fills by matching JSON keys to these field names, so any key the server
 * leaves out reads back as false or null.
 */
package org.linphone.Vtok;

/** The API server's answer to a login, read from its JSON. */
public class AuthResponse {
    private boolean success;
    /**
     * Set on a failed sign-in; the launcher tests expect L1002 to clear the session and other
     * codes to ask for a retry.
     */
    private String code;
    private String token;
    private String accessToken;
    private String refreshToken;
    private String password;
    private String email;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
