package com.solderio.egg.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance. The server address is the system property "egg.server", and a new
 * instance is built when it changes. Replies are handed to the main thread, as the screens expect.
 */
public class RetrofitClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getInstance() {
        String url = System.getProperty("egg.server", "https://www.babyegg.example/");
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
