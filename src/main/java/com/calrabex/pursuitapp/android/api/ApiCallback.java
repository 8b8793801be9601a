/*
 * Splits Retrofit's callback into success and error hooks: a response with a 2xx status goes to
 * onSuccess, while a non-2xx response or a transport failure is logged, reported to Firebase crash
 * reporting, and then passed to onError.
 */
package com.calrabex.pursuitapp.android.api;

import android.support.annotation.NonNull;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {
    public abstract void onSuccess(@NonNull Call<T> call, @NonNull Response<T> response);
    public abstract void onError(@NonNull Call<T> call);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            // The exception carries only the HTTP status message; the error body is not read.
            Exception ex = new Exception(response.message());
            XLog.e(ex.getMessage(), ex);
            FirebaseCrash.report(ex);
            onError(call);
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        XLog.e(t.getMessage(), t);
        FirebaseCrash.report(t);
        onError(call);
    }
}
