package com.cyteren.taider.api;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A shared instance is created on the first getInstance call, and its Retrofit client is built
 * once with it.
 */
public class CodesApiManager {

    private static CodesApiManager instance;

    private final CodesApiService api = new Retrofit.Builder()
            .baseUrl("https://k.app.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CodesApiService.class);

    public static CodesApiManager getInstance() {
        if (instance == null) {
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
