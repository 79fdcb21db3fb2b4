/*
 * Declares sign-in as a form-encoded POST to login under the client's base URL, with the answer
 * parsed into an AuthResponse.
 */
package org.linphone.Vtok;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * A Content-Type passed in here replaces the form type on the request, though the fields are
     * still sent form-encoded.
     */
    @FormUrlEncoded
    @POST("login")
    Call<AuthResponse> login(@Header("Content-Type") String contentType, @Field("user_id") String userId,
            @Field("phone") String phone, @Field("email") String email, @Field("account_email") String accountEmail,
            @Field("device_id") String deviceId);
}
