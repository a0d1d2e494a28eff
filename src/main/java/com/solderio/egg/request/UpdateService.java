/*
 * Retrofit endpoints for checking firmware updates and for downloading a file from any full URL
 * passed as the Url argument, returned as a raw body.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UpdateService {
    @GET
    public Call<ResponseBody> downloadFile(@Url String url);

    @GET("/baby/firmware")
    public Call<BaseResponse> checkFirmwareUpdate(@Query("app") String appVersion, @Query("hardware") String hardwareVersion);
}
