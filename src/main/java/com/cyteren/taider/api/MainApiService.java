/*
 * Declares the Retrofit GET to restore.php that sends the device id as the id query and parses the
 * reply into a License.
 */
package com.cyteren.taider.api;

import com.cyteren.taider.license.License;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MainApiService {

    @GET("restore.php")
    Call<License> restoreLicense(@Query("id") String deviceId);
}
