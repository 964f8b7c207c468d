package com.cyteren.taider.api;

import com.cyteren.taider.license.License;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A shared instance is created on the first getInstance call, and its Retrofit client is built
 * once with it.
 */
public class MainApiManager {

    private static MainApiManager instance;

    private final MainApiService api = new Retrofit.Builder()
            .baseUrl("https://s.app.example/service/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MainApiService.class);

    public static MainApiManager getInstance() {
        if (instance == null) {
            instance = new MainApiManager();
        }
        return instance;
    }

    private MainApiManager() {}

    /**
     * Returns an unexecuted Call. The caller must execute or enqueue it.
     */
    public Call<License> restoreLicense(String deviceId) {
        return api.restoreLicense(deviceId);
    }
}
