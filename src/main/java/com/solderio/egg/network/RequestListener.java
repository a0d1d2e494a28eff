package com.solderio.egg.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit reply into onSuccess with the body, or onFailure with a readable message.
 */
public abstract class RequestListener<T> implements Callback<T> {

    protected abstract void onSuccess(T body);

    protected abstract void onFailure(String message);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            onFailure("服务器错误：" + response.code());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure("网络连接失败，请检查网络");
    }
}
