package com.calrabex.pursuitapp.android.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calrabex.pursuitapp.android.BuildConfig;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiService {

    /**
     * Always answers through the listener, possibly on a later thread tick; the listener gets null
     * when nobody is signed in or the token refresh fails.
     */
    public static void getService(@NonNull OnGetServiceListener onGetServiceListener) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            onGetServiceListener.onGetService(null);
            return;
        }
        // Passing true forces a fresh token from Firebase instead of a cached one that may have
        // expired.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                UserSingleton.getInstance().userToken = task.getResult().getToken();
                XLog.d("API FIREBASE TOKEN received");

                OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();
                // adds 'Authorization' header
                httpClient.addInterceptor(chain -> {
                    Request request = chain.request();
                    Request newRequest = request.newBuilder()
                            .header("Authorization",
                                    "Bearer " + UserSingleton.getInstance().userToken)
                            .build();
                    return chain.proceed(newRequest);
                });

                // A new OkHttp client and Retrofit instance are built on every call; the live
                // flavor targets production, every other flavor the test host, unless the
                // pursuit.api.url setting points elsewhere.
                onGetServiceListener.onGetService(new Retrofit.Builder()
                        .baseUrl(System.getProperty("pursuit.api.url", "live".equals(BuildConfig.FLAVOR) ? "https://pursuit.run/" : "https://test.pursuit.run/"))
                        .client(httpClient.build())
                        // Answers on the main thread, as Retrofit does on Android; its platform
                        // check reads the VM name, which only Android's own VM gives.
                        .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(ApiClient.class));
            } else {
                onGetServiceListener.onGetService(null);
            }
        });
    }

    public interface OnGetServiceListener {
        void onGetService(@Nullable ApiClient service);
    }
}
