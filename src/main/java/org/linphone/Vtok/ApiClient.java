/*
 * Builds a fresh Retrofit client on every call that parses JSON with Gson and runs response
 * callbacks on the main thread.
 */
package org.linphone.Vtok;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /** The API server's base URL comes from the system property vtok.api. */
    public static Retrofit getInstance() {
        // Without the property set, requests go to localhost on port 8080.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("vtok.api", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
