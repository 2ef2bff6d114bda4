/*
 * Logs in through HttpMethods' real client against the backend that BackendServer starts, with one
 * account created once for the class. The login helper turns the Rx callback into a
 * CompletableFuture and pumps the main looper until the reply arrives, so each test reads a plain
 * LoginResponse. A good password gives code 200 with the user and a token, and a wrong one gives
 * code 1001 with the server's result text.
 */
package com.elvator.dmaudioeditor.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvator.dmaudioeditor.bean.LoginResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;

/** Login through HttpMethods and the real Retrofit client against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HttpMethodsLoginTest {

    @BeforeClass
    public static void setUp() throws Exception {
        BackendServer.start();
        // Created once in BeforeClass, so both tests share the account listener with password
        // s3cret.
        BackendServer.admin("account", "loginname", "listener", "password", "s3cret");
    }

    /** The reply comes on the main thread, so the main looper runs until it arrives. */
    private static LoginResponse login(String name, String password) throws Exception {
        CompletableFuture<LoginResponse> reply = new CompletableFuture<>();
        HttpMethods.getInstance().login(new Subscriber<LoginResponse>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { reply.completeExceptionally(e); }
            @Override public void onNext(LoginResponse r) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                reply.complete(r);
            }
        }, name, password);
        // Polls for up to 20 seconds, idling the main looper each round so the reply posted to it
        // can run.
        long end = System.currentTimeMillis() + 20000;
        while (!reply.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A zero timeout is enough once the future is done; if the loop ran out, this throws
        // TimeoutException, and an onError reply surfaces as ExecutionException.
        return reply.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void loginGivesTheAccountWithItsToken() throws Exception {
        LoginResponse r = login("listener", "s3cret");
        assertEquals(200, r.getCode());
        assertEquals("listener", r.getUser().getLoginname());
        assertNotNull(r.getUser().getLastToken());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() throws Exception {
        LoginResponse r = login("listener", "wrong");
        assertEquals(1001, r.getCode());
        assertEquals("账号或密码错误", r.getResult());
    }
}
