/*
 * Builds one Retrofit client with 60-second OkHttp timeouts, Gson conversion and an async RxJava2
 * call adapter. getInstance shares the client and replaces it whenever its base URL no longer
 * matches sBaseUrl. getService creates service proxies from it and caches them per instance, so a
 * rebuild also drops every cached proxy.
 */
package com.obtazo.nmh.streamingapp.festival.httpservice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Description: http service manager.
 */
public class HttpServiceManager {
    /**
     * Base URL of the festival config server; the system property "festival.baseUrl" or this field
     * changes it. A change takes effect at the next getInstance().
     */
    public static String sBaseUrl = System.getProperty("festival.baseUrl", "https://config.service.example/");

    private static HttpServiceManager sInstance;
    /**
     * Keyed by the interface's class name, which lets getService cast each stored value back to
     * its own type.
     */
    private ConcurrentHashMap<String, BaseHttpService> services = new ConcurrentHashMap<>();
    private final OkHttpClient mClient;
    private Retrofit mRetrofit;

    /**
     * Each construction builds a new OkHttp client and Retrofit, so callers normally go through
     * getInstance.
     */
    public HttpServiceManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(sBaseUrl)
                .client(mClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build();
    }

    public static HttpServiceManager getInstance() {
        // Compares Retrofit's stored base URL, as a string, with sBaseUrl. Checking again inside
        // the lock stops two threads from each building a replacement.
        if (sInstance == null || !sInstance.mRetrofit.baseUrl().toString().equals(sBaseUrl)) {
            synchronized (HttpServiceManager.class) {
                if (sInstance == null || !sInstance.mRetrofit.baseUrl().toString().equals(sBaseUrl)) {
                    sInstance = new HttpServiceManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Concurrent first calls for one interface may each create a proxy, and the later put replaces
     * the earlier one.
     */
    public <T extends BaseHttpService> T getService(Class<T> clazz) {
        BaseHttpService service = services.get(clazz.getName());
        if (service == null) {
            service = mRetrofit.create(clazz);
            services.put(clazz.getName(), service);
        }
        return (T) service;
    }
}
