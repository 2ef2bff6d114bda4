/*
 * Runs the task-completion heartbeat against the local backend. An account is created and funded
 * with coins through admin calls, logged in, and saved where MainActivity.checkLogin reads it, and
 * then a lyrics task is submitted. Once the backend has finished the task, a RxBus subscriber for
 * TaskCompletionEvent is registered and the heartbeat started. The test waits for both the posted
 * event and the spoken tip naming the prompt, and expects the heartbeat to have switched itself
 * off.
 */
package com.elvator.dmaudioeditor.utils;

import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.alibaba.fastjson.JSON;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.TaskCompletionEvent;
import com.elvator.push.DataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;

/** The task-completion heartbeat after a submitted task finishes on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskCompletionCheckerTest {

    /**
     * Keeps the last onNext value in ref and drops errors, so a failed call shows up only as an
     * until timeout.
     */
    private static <T> Subscriber<T> into(AtomicReference<T> ref) {
        return new Subscriber<T>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
            @Override public void onNext(T t) { ref.set(t); }
        };
    }

    @Test
    public void finishedTaskIsSpokenAndPosted() throws Exception {
        BackendServer.admin("account", "loginname", "13700002222", "password", "pw");
        BackendServer.admin("credit", "loginname", "13700002222", "coin", "10");
        Screens.listen();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // logged in as MineMainFragment leaves it: the account saved, then checkLogin logs in with it
        AtomicReference<LoginResponse> login = new AtomicReference<>();
        HttpMethods.getInstance().login(into(login), "13700002222", "pw");
        until(() -> login.get() != null, "the login");
        // The user is stored as JSON under ae_account_info, the saved account that checkLogin logs
        // in with.
        AppConfig.getInstance().setValue(PreferencesKeys.stringKey("ae_account_info"), JSON.toJSONString(login.get().getUser()));
        AtomicBoolean in = new AtomicBoolean();
        // Only the first callback sets the flag, so the wait below passes just on a successful
        // login.
        MainActivity.checkLogin(a, true, () -> in.set(true), () -> { });
        until(in::get, "the saved account's login");

        AtomicReference<DataResponse<String>> task = new AtomicReference<>();
        AIMusicHttpMethods.getInstance().lyrics(into(task), "{\"prompt\":\"春天的河流\"}", true);
        until(() -> task.get() != null, "the submitted task");
        // BackendServer starts the backend with --task-seconds 1, so 1500 ms lets the task finish
        // before the heartbeat first asks about it.
        Thread.sleep(1500); // the stand-in finishes tasks after a second

        AtomicBoolean posted = new AtomicBoolean();
        // Registered before startHeartbeat so that an event posted at once is not missed.
        Observable<TaskCompletionEvent> events = RxBus.getInstance().register(TaskCompletionEvent.class);
        events.subscribe(e -> posted.set(true));
        TaskCompletionChecker.getInstance().startHeartbeat();
        until(() -> posted.get() && spoke("春天的河流"), "the completion tip");
        assertTrue(spoke("已完成"));
        assertFalse(TaskCompletionChecker.getInstance().isHeartbeatEnabled());
        // Unregistering keeps this subscriber from outliving the test on the shared RxBus.
        RxBus.getInstance().unregister(TaskCompletionEvent.class, events);
    }
}
