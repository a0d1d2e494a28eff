/*
 * Retrofit form-encoded POST endpoints for login, registration, verification codes and password
 * changes, each answered with a BaseResponse.
 */
package com.solderio.egg.request;

import com.solderio.egg.response.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserService {
    /**
     * The phone number is sent under the form field name username; the verification-code calls
     * send it as number instead.
     */
    @FormUrlEncoded
    @POST("/baby/users/login")
    Call<BaseResponse> login(@Field("username") String phoneNumber, @Field("password") String password);

    /**
     * Both send-code calls use the same two fields and differ only in path.
     */
    @FormUrlEncoded
    @POST("/baby/users/sendCodeForRegister")
    Call<BaseResponse> sendCodeForRegister(@Field("number") String mobile, @Field("code") String code);

    @FormUrlEncoded
    @POST("/baby/users")
    Call<BaseResponse> register(@Field("username") String phoneNumber, @Field("password") String password);

    @FormUrlEncoded
    @POST("/baby/users/sendCodeForUpdatePassword")
    Call<BaseResponse> sendCodeForUpdatePassword(@Field("number") String mobile, @Field("code") String code);

    @FormUrlEncoded
    @POST("/baby/users/updatePassword")
    Call<BaseResponse> modifyPassword(@Field("username") String phoneNumber, @Field("password") String password);
}
