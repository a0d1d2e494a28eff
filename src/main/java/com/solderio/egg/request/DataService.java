/*
 * Declares the Retrofit endpoints for sending measurements and fever readings and for reading
 * their history and the fever parameters. Every argument is a String, so callers format numbers
 * and timestamps before the call. Each method returns a Call that sends nothing until it is
 * executed or enqueued.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.response.FeverResponse;
import com.solderio.egg.response.HistoryDataResponse;
import com.solderio.egg.response.model.FeverParam;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DataService {
    /**
     * Form-encoded, so each Field becomes a name=value pair in the request body; the leading slash
     * resolves the path against the host root of the base URL, dropping any path the base URL
     * carries.
     */
    @FormUrlEncoded
    @POST("/baby/data/create")
    public Call<BaseResponse> postBluetoothData(@Field("childId") String childId,
                                                @Field("temperature") String temperatureStr,
                                                @Field("heartRate") String heartRateStr,
                                                @Field("bloodOxy") String bloodOxyStr,
                                                @Field("microCir") String microCirStr,
                                                @Field("dPressure") String dPressureStr,
                                                @Field("sPressure") String sPressureStr,
                                                @Field("timestamp") String timestampStr,
                                                @Field("ETC") String etc);

    /**
     * The three Query values are appended to the URL rather than sent in a body.
     */
    @GET("/baby/data")
    public Call<HistoryDataResponse> getHistory(@Query("childId") String childId, @Query("time") String time, @Query("type") String type);

    @FormUrlEncoded
    @POST("/baby/fever/create")
    public Call<BaseResponse> postFeverData(@Field("childId") String childId, @Field("t1") String t1, @Field("t2") String t2, @Field("t3") String t3, @Field("t4") String t4, @Field("e1") String e1);

    @GET("/baby/parameter/get")
    public Call<FeverParam> getFeverParam();

    @GET("/baby/fever")
    public Call<FeverResponse> getFeverHistory(@Query("childId") String childId, @Query("time") String time);

    @FormUrlEncoded
    @POST("/baby/cdata/create")
    public Call<BaseResponse> postContinueBluetoothData(@Field("childId") String childId, @Field("temperature") String temperatureStr);
}
