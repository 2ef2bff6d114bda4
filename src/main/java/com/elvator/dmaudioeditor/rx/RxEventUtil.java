/*
 * A per-owner helper that keeps RxBus subjects for chosen event classes, ties their lifetime to
 * registerEvents and unRegisterEvents, and forwards every event to one callback. addObservable
 * creates one subject per class. registerEvents puts each subject back on the bus and subscribes
 * to it through RxBus.onEvent. unRegisterEvents removes them from the bus and cancels everything
 * in the composite subscription. The composite also holds interval timers and anything passed to
 * addSubscribe.
 */
package com.elvator.dmaudioeditor.rx;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class RxEventUtil {
    private HashMap<Class, Observable<Object>> observables;
    private final Action1<Object> rxBusEventCallback;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Prevents a second subscription to the same subjects; repeated registerEvents calls do
     * nothing until unRegisterEvents.
     */
    private boolean eventsRegistered;

    public RxEventUtil(Action1<Object> rxBusEventCallback) {
        this.rxBusEventCallback = rxBusEventCallback;
    }

    /**
     * An unsubscribed CompositeSubscription immediately unsubscribes anything added to it later. A
     * fresh one is created so that addSubscribe and registerEvents keep working afterwards.
     */
    private void unSubscribe() {
        mCompositeSubscription.unsubscribe();
        mCompositeSubscription = new CompositeSubscription();
    }

    public void addSubscribe(Subscription subscription) {
        mCompositeSubscription.add(subscription);
    }

    public void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        // With no observables, the flag stays false, so a later addObservable followed by
        // registerEvents still subscribes.
        if (observables != null && !observables.isEmpty()) {
            observables.forEach((clazz, observable) -> {
                Log.d("devuser", "添加监听：" + clazz);
                // Needed on the second and later cycles, because unRegisterEvents removed the
                // subject from the bus.
                RxBus.getInstance().ensureRegistered(clazz, observable);
                Subscription subscription = RxBus.getInstance().onEvent(observable, this::rxBusEvent);
                if (subscription != null) {
                    mCompositeSubscription.add(subscription);
                }
            });
            eventsRegistered = true;
        }
    }

    public void rxBusEvent(Object event) {
        if (rxBusEventCallback != null) {
            rxBusEventCallback.call(event);
        }
    }

    public void unRegisterEvents() {
        // When nothing is registered, only the composite is cleared, which still cancels intervals
        // and added subscriptions.
        if (!eventsRegistered) {
            unSubscribe();
            return;
        }
        if (observables != null && !observables.isEmpty()) {
            observables.forEach((clazz, observable) -> {
                Log.d("devuser", "移除监听：" + clazz);
                RxBus.getInstance().unregister(clazz, observable);
            });
        }
        unSubscribe();
        eventsRegistered = false;
    }

    /**
     * register adds the subject to the bus right away. A class added after registerEvents gets no
     * subscriber until the next unRegisterEvents and registerEvents cycle.
     */
    public void addObservable(Class eventClazz) {
        if (observables == null) {
            observables = new HashMap<>();
        }
        Observable<Object> observable = observables.get(eventClazz);
        if (observable == null) {
            observable = RxBus.getInstance().register(eventClazz);
            observables.put(eventClazz, observable);
        }
    }

    /**
     * Times are in milliseconds. Ticks are dropped while the main thread lags. These subscriptions
     * are cancelled in unRegisterEvents, whether or not registerEvents registered something.
     */
    public void interval(int initial, int interval, Action1<Long> action1) {
        addSubscribe(Observable.interval(initial, interval,TimeUnit.MILLISECONDS).onBackpressureDrop().compose(RxScheduler.rxSchedulerHelper()).subscribe(action1));
    }

    /**
     * take ends the timer after count ticks. For example, a count of 3 delivers 0, 1 and 2 and
     * then completes.
     */
    public void interval(int initial, int interval, int count, Action1<Long> action1) {
        addSubscribe(Observable.interval(initial, interval,TimeUnit.MILLISECONDS).onBackpressureDrop().take(count).compose(RxScheduler.rxSchedulerHelper()).subscribe(action1));
    }
}
