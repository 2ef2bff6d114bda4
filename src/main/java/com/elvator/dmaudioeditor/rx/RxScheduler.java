/*
 * A shared transformer that subscribes upstream on the io scheduler and delivers results on the
 * Android main thread; the zero delay adds no wait.
 */
package com.elvator.dmaudioeditor.rx;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxScheduler {
    public static <T> Observable.Transformer<T, T> rxSchedulerHelper(){
        return observable -> observable.delay(0, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
