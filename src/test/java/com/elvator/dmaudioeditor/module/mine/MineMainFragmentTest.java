/*
 * Exercises MineActivity against BackendServer, which the class hook starts and seeds with one
 * account: loginname 13900001111, password pw. open builds the page and waits for either of its
 * two states. logIn fills both fields and taps login, and coins reads the balance shown on the
 * coin row. One test follows a session from login through a coin deduction, the billing rule, the
 * deduction records, a restart and logout. The others cover an empty or wrong password and a token
 * the server no longer accepts. User state held by AEApplication and AppConfig carries over from
 * one activity to the next within a test.
 */
package com.elvator.dmaudioeditor.module.mine;

import static com.elvator.dmaudioeditor.Screens.click;
import static com.elvator.dmaudioeditor.Screens.input;
import static com.elvator.dmaudioeditor.Screens.row;
import static com.elvator.dmaudioeditor.Screens.spoke;
import static com.elvator.dmaudioeditor.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.push.ApiResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscriber;

/** 个人中心 against the stand-in backend, entered as the home list does (MineActivity). */
@RunWith(RobolectricTestRunner.class)
public class MineMainFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
        // Seeds the account that logIn types in. Only the password pw matches it.
        BackendServer.admin("account", "loginname", "13900001111", "password", "pw");
    }

    @Before
    public void speech() {
        Screens.listen();
    }

    private static MineActivity open() throws InterruptedException {
        MineActivity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        // Either row ends the wait. The login row shows when no user is held, and the coin row
        // once one is logged in, so open serves both states.
        until(() -> row(a, R.string.mine_login) >= 0 || row(a, R.string.mine_money_coin) >= 0, "the mine page");
        return a;
    }

    /**
     * Each field row is tapped before its input, so the text lands in that field. The login row is
     * tapped last, once both fields are filled.
     */
    private static void logIn(MineActivity a, String password) {
        click(a, row(a, R.string.mine_loginname));
        input("13900001111");
        click(a, row(a, R.string.mine_password));
        input(password);
        click(a, row(a, R.string.mine_login));
    }

    private static String coins(MineActivity a) {
        // The balance is the description text of the coin row. With the row absent, row gives -1
        // and get throws, so callers wait for the row first.
        return ((CmdListItem) a.getListItems().get(row(a, R.string.mine_money_coin))).cmdDes;
    }

    @Test
    public void logInSeeAccountRuleRecordsAndLogOut() throws Exception {
        MineActivity a = open();
        logIn(a, "pw");
        until(() -> row(a, R.string.mine_money_coin) >= 0, "the account rows");
        assertTrue(spoke("登录成功"));
        // A newly logged-in account shows a balance of "0".
        assertEquals("0", coins(a));
        assertEquals("13900001111", AEApplication.getAccount().getLoginname());

        // coins credited by the test, one deduction made through the app's wrapper; re-entering refreshes the user
        BackendServer.admin("credit", "loginname", "13900001111", "coin", "50");
        // The subscriber only stores the reply. The reply arrives asynchronously, so until polls
        // for it before the page is reopened.
        AtomicReference<ApiResponse> charged = new AtomicReference<>();
        AIMusicHttpMethods.getInstance().consumeCoin(new Subscriber<ApiResponse>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
            @Override public void onNext(ApiResponse r) { charged.set(r); }
        }, true, RecognizerType.SMART_TTS, 4, "配音测试", 3);
        until(() -> charged.get() != null, "the deduction");
        MineActivity b = open();
        // Worked number: 50 credited less 3 deducted leaves 47. The new balance shows once a newly
        // opened page has refreshed the user.
        until(() -> row(b, R.string.mine_money_coin) >= 0 && "47".equals(coins(b)), "the refreshed balance");

        click(b, row(b, R.string.mine_price_help));
        until(() -> shadowOf(b).peekNextStartedActivity() != null, "the billing rule");
        Intent editor = shadowOf(b).getNextStartedActivity();
        // The billing rule opens in ContentDetailEditor, and its text begins with 计费规则.
        assertEquals(ContentDetailEditor.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra(ContentDetailEditor.EXTRA_CONTENTDETAIL).startsWith("计费规则"));

        click(b, row(b, R.string.mine_recognize_deduct_record));
        // The records page must be AIMusicRecordFragment with a row whose spoken text holds 配音测试,
        // the note passed to consumeCoin.
        until(() -> b.getCurrentFragment() instanceof AIMusicRecordFragment && b.getListItems().stream()
                .anyMatch(i -> i.getCommonSpeakString(b).contains("配音测试")), "the deduction record");
        b.back();

        // the next start logs in again with the saved account
        AEApplication.getInstance().setUser(null);
        // Clearing the held user and initialising AppConfig again makes the next page start as
        // after a restart. The balance 47 then returns without any login step.
        AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
        MineActivity c = open();
        assertEquals("47", coins(c));

        // Logging out clears the account, and the login row comes back on the same page.
        click(c, row(c, R.string.mine_logout_account));
        assertTrue(spoke("退出登录成功"));
        assertNull(AEApplication.getAccount());
        assertTrue(row(c, R.string.mine_login) >= 0);
    }

    @Test
    public void emptyOrWrongPasswordIsSpoken() throws Exception {
        MineActivity a = open();
        click(a, row(a, R.string.mine_login));
        // Tapping login with both fields empty is refused with a spoken message.
        assertTrue(spoke("账号或密码不能为空"));
        logIn(a, "nope");
        until(() -> spoke("账号或密码错误"), "the server's message");
        // After the wrong password the held user still has id 0.
        assertEquals(0, AEApplication.getInstance().getUser_2().getId());
    }

    @Test
    public void expiredTokenAsksToLogInAgainAndRetries() throws Exception {
        MineActivity a = open();
        logIn(a, "pw");
        until(() -> row(a, R.string.mine_money_coin) >= 0, "the account rows");
        User stale = AEApplication.getInstance().getUser_2();
        // The token is changed on the user object that getUser_2 returns, so the next page
        // refreshes with this value.
        stale.setLastToken("expired");
        // a logged-in page refreshes the user: the server answers 50000 for the stale token
        MineActivity b = Robolectric.buildActivity(MineActivity.class).setup().get();
        until(() -> spoke("是否重新登录"), "the login prompt");
        // Screens.confirm accepts the prompt. Logging in again then brings back the coin row and a
        // token other than "expired".
        Screens.confirm();
        until(() -> row(b, R.string.mine_money_coin) >= 0, "the account after logging in again");
        assertTrue(!"expired".equals(AEApplication.getInstance().getUser_2().getLastToken()));
    }
}
