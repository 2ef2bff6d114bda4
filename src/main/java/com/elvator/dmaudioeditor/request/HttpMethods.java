/*
 * Builds one shared Retrofit client for the account server at SERVER and turns RequestApi calls
 * into RxJava subscriptions. getInstance lazily creates the single HttpMethods, whose constructor
 * gets a Retrofit from createRetrofit and keeps the RequestApi it generates. Each public request
 * method takes an Observable from that api and passes it, with the caller's Subscriber, to
 * toSubscribe. toSubscribe runs the request on the io scheduler and delivers results on the
 * Android main thread. checkupdate and appsourcelist also send the application's package name.
 */
package com.elvator.dmaudioeditor.request;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.entity.DMAppLectureInfo;
import com.elvator.dmaudioeditor.bean.entity.DMAppUpdateInfo;
import com.elvator.push.DataResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 账号服务器（RequestApi）的请求入口
 */
public class HttpMethods {
    /**
     * 服务器地址，取系统属性 dmae.server；运行和测试都指向本机的服务
     */
    public static final String SERVER = System.getProperty("dmae.server", "http://127.0.0.1:18080");
    /**
     * Seconds, applied separately to the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 30;
    private static HttpMethods instance;
    private final RequestApi api;

    private HttpMethods() {
        api = createRetrofit().create(RequestApi.class);
    }

    /**
     * Synchronized so that two threads making the first call at the same time still end up sharing
     * one instance and one OkHttp client.
     */
    public static synchronized HttpMethods getInstance() {
        if (instance == null) {
            instance = new HttpMethods();
        }
        return instance;
    }

    /**
     * Package-private and static, so code in this package can build a Retrofit with the same base
     * URL, timeouts, converter and adapter without going through the singleton.
     */
    static Retrofit createRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(SERVER + "/")
                .client(client)
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * 在 io 线程请求，结果回到主线程
     */
    static <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {
        // subscribeOn moves the request to an io thread and unsubscribeOn keeps cancellation there
        // too. observeOn switches only the Subscriber callbacks to the main thread, where they may
        // touch views; subscribe must come last so that these operators wrap it.
        o.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }

    public void login(Subscriber<LoginResponse> subscriber, String loginname, String password) {
        toSubscribe(api.login(loginname, password), subscriber);
    }

    public void checkupdate(Subscriber<DataResponse<DMAppUpdateInfo>> subscriber) {
        toSubscribe(api.checkupdate(AEApplication.getInstance().getPackageName()), subscriber);
    }

    public void appsourcelist(Subscriber<QueryResponse<DMAppLectureInfo>> subscriber, int page) {
        toSubscribe(api.appsourcelist(AEApplication.getInstance().getPackageName(), page), subscriber);
    }
}
