package com.solderio.egg.request;

import com.solderio.egg.response.BabyResponse;
import com.solderio.egg.response.BaseResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Child profile endpoints. The form fields are a Child's non-null fields (CommonUtil.objectToMap);
 * creating a child also sends "username" and "isDefault".
 */
public interface BabyService {
    @GET("/baby/children")
    Call<BabyResponse> getChildren(@Query("username") String username);

    @FormUrlEncoded
    @POST("/baby/children/create")
    Call<BaseResponse> addChild(@FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("/baby/children/update")
    Call<BaseResponse> updateChild(@FieldMap Map<String, Object> fields);

    /**
     * The parts are "childId" and the image "file".
     */
    @Multipart
    @POST("/baby/children/avatar")
    Call<ResponseBody> uploadAvatar(@Part List<MultipartBody.Part> parts);
}
