package com.cyteren.taider.api;

import com.cyteren.taider.Assets;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A shared instance is created on the first getInstance call, and again when the server address
 * (Assets.getOptionCodesServerAddress) has changed; its Retrofit client is built with it.
 */
public class CodesApiManager {

    private static CodesApiManager instance;

    private final String baseUrl = Assets.getOptionCodesServerAddress();

    private final CodesApiService api = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CodesApiService.class);

    public static CodesApiManager getInstance() {
        // A changed server address takes a new client.
        if (instance == null || !instance.baseUrl.equals(Assets.getOptionCodesServerAddress())) {
            instance = new CodesApiManager();
        }
        return instance;
    }

    private CodesApiManager() {}

    /**
     * Returns an unexecuted Call. The caller must execute or enqueue it.
     */
    public Call<Void> activateCode(String encryptedHash, String deviceId) {
        return api.activateCode(encryptedHash, deviceId);
    }
}
