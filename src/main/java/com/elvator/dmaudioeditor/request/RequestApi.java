/*
 * A Retrofit service that declares three form-encoded POST calls: the app source list by package
 * and page, login, and the update check. Each returns an RxJava 1 Observable of a response type
 * that BaseSubscriber.onNext can classify by code. The paths have no leading slash, so Retrofit
 * resolves them against its base URL.
 */
package com.elvator.dmaudioeditor.request;

import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.entity.DMAppLectureInfo;
import com.elvator.dmaudioeditor.bean.entity.DMAppUpdateInfo;
import com.elvator.push.DataResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface RequestApi {

    /**
     * 账号登录
     */
    String LOGIN_URL = "api/auth/login.do";

    /**
     * 检查更新
     */
    String DAN_CHECKUPDATE_URL = "api/special/checkupdate.do";
    String DAN_APP_SOURCE_LIST_URL = "api/special/appsourcelist.do";

    /**
     * 接口部分
     *
     */
    //获取专享应用源列表（app列表）
    @FormUrlEncoded
    @POST(DAN_APP_SOURCE_LIST_URL)
    Observable<QueryResponse<DMAppLectureInfo>> appsourcelist(@Field("packageName") String packageName, @Field("page") int page);

    @FormUrlEncoded
    @POST(LOGIN_URL)
    Observable<LoginResponse> login(@Field("loginname") String uname, @Field("password") String password);

    /**
     * 检查更新
     */
    @FormUrlEncoded
    @POST(DAN_CHECKUPDATE_URL)
    Observable<DataResponse<DMAppUpdateInfo>> checkupdate(@Field("packageName") String pkgstr);


}
