/*
 * A process-wide event bus. A singleton maps each tag, usually an event class, to a list of
 * PublishSubjects, and posting a value pushes it into every subject stored under that tag. Callers
 * get a subject from register, consume it through onEvent, and remove it with unregister. onEvent
 * batches emissions in 100 ms windows and delivers them one at a time on the Android main thread.
 * The map is a ConcurrentHashMap of CopyOnWriteArrayLists, so registering and posting can happen
 * on different threads.
 */
package com.elvator.dmaudioeditor.rx;

import com.elvator.support.Fusion;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class RxBus {

    /**
     * Created eagerly, so getInstance only returns it.
     */
    private static RxBus instance = new RxBus();

    private RxBus() {
    }

    public static synchronized RxBus getInstance() {
        return instance;
    }

    private ConcurrentHashMap<Object, List<Subject>> subjectMapper = new ConcurrentHashMap<>();


    /**
     * buffer emits a list every 100 ms even when nothing arrived, hence the empty check. Each
     * action call is wrapped in its own try, so one failing event neither skips the rest of its
     * batch nor ends the subscription.
     */
    public <T> Subscription onEvent(Observable<T> mObservable, Action1<T> action) {
        return mObservable.buffer(100, TimeUnit.MILLISECONDS)//100 毫秒 为一个周期
                .onBackpressureBuffer(1000)//背压1000 个超出,会发生错误，这里捕获了错误
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (!Fusion.isEmpty(t)) {
                        for (T t1 : t) {
                            try {
                                action.call(t1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, Throwable::printStackTrace);
    }


    /**
     * 注册订阅事件
     */
    public <T> Observable<T> register(Object tag) {
        List<Subject> subjectList = subjectMapper.get(tag);
        if (subjectList == null) {
            subjectList = new CopyOnWriteArrayList<>();
            // When two threads create a list for the same tag at once, putIfAbsent keeps the
            // first, and the other thread adopts that list.
            List<Subject> existing = subjectMapper.putIfAbsent(tag, subjectList);
            if (existing != null) {
                subjectList = existing;
            }
        }
        PublishSubject<T> subject = PublishSubject.create();
        subjectList.add(subject);
        return subject;
    }

    /**
     * Puts an existing observable back under its tag without duplicating it. The cast means it
     * must be a Subject, such as one returned by register.
     */
    public void ensureRegistered(Object tag, Observable<?> observable) {
        List<Subject> subjects = subjectMapper.get(tag);
        if (subjects == null) {
            subjects = new CopyOnWriteArrayList<>();
            List<Subject> existing = subjectMapper.putIfAbsent(tag, subjects);
            if (existing != null) {
                subjects = existing;
            }
        }
        if (!subjects.contains(observable)) {
            subjects.add((Subject) observable);
        }
    }

    /**
     * 取消对象的所有注册事件
     */
    public void unregister(Object tag) {
        // Drops the whole list for the tag. The subjects are not completed, so their subscribers
        // simply stop receiving.
        List<Subject> subjectList = subjectMapper.get(tag);
        if (subjectList != null) {
            subjectMapper.remove(tag);
        }
    }

    /**
     * 取消对象的注册事件
     */
    public void unregister(Object tag, Observable<?> observable) {
        if (observable == null) return;
        List<Subject> subjects = subjectMapper.get(tag);
        if (subjects != null) {
            subjects.remove(observable);

            // Removing the last subject also removes the tag, so later posts to it find nothing.
            if (isEmpty(subjects)) {
                subjectMapper.remove(tag);
            }
        }
    }


    /**
     * 发送事件
     *
     * @param content 事件内容
     */
    public void post(Object content) {
        // The runtime class is the key, so only subjects registered under that exact class receive
        // the event, not those under a superclass.
        List<Subject> subjectList = subjectMapper.get(content.getClass());
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                subject.onNext(content);
            }
        }
    }

    /**
     * 发送事件
     *
     * @param tag      对象
     * @param content 事件内容
     */
    public void post(Object tag, Object content) {
        List<Subject> subjectList = subjectMapper.get(tag);
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                subject.onNext(content);
            }
        }
    }

    /**
     * 发送延迟事件
     *
     * @param tag      对象
     * @param content 事件内容
     * @param delay   延迟时间，单位（毫秒）
     */
    public void postDelayed(Object tag, Object content, long delay) {
        List<Subject> subjectList = subjectMapper.get(tag);
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                // Each subject gets its own timer, and the subject is captured when posting. The
                // timer fires on RxJava's computation scheduler, so it still delivers even if the
                // subject is unregistered during the delay.
                Observable.timer(delay, TimeUnit.MILLISECONDS).subscribe(t -> subject.onNext(content));
            }
        }
    }




    public static boolean isEmpty(Collection<Subject> list) {
        return (null == list) || list.isEmpty();
    }


}
