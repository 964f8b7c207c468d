/*
 * Declares the Retrofit endpoint that form-posts an encrypted hash and a device id to
 * code/activate.php and ignores any reply body.
 */
package com.cyteren.taider.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CodesApiService {

    @FormUrlEncoded
    @POST("code/activate.php")
    Call<Void> activateCode(@Field("encryptedHash") String encryptedHash, @Field("deviceId") String deviceId);
}
