package com.cyteren.taider.api;

import com.cyteren.taider.Assets;
import com.cyteren.taider.license.License;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A shared instance is created on the first getInstance call, and again when the server address
 * (Assets.getOptionServiceServerAddress) has changed; its Retrofit client is built with it.
 */
public class MainApiManager {

    private static MainApiManager instance;

    private final String baseUrl = Assets.getOptionServiceServerAddress();

    private final MainApiService api = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MainApiService.class);

    public static MainApiManager getInstance() {
        // A changed server address takes a new client.
        if (instance == null || !instance.baseUrl.equals(Assets.getOptionServiceServerAddress())) {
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
