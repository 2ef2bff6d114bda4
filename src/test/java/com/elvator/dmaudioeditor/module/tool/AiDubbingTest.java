/*
 * Covers the AI dubbing tool. Opened from the tool list, its row leaves the list page unchanged.
 * When the fragment is entered directly, a logged-in user with credited coins can price, pay for
 * and synthesize text into a saved WAV file. The backend starts once per class with a known
 * account, and each test turns on speech capture first. call turns the rx Subscriber callbacks
 * into a blocking value by polling with await. logIn chains a login, a balance query and storing
 * the user on the application, and balance is reused at the end to check the charge.
 */
package com.elvator.dmaudioeditor.module.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.Screens;
import com.elvator.dmaudioeditor.bean.DMAccount;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.ModuleToolMainFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.ProjectOnlineAiFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BackendServer;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.push.DataResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import rx.Subscriber;

/** 超拟人AI配音: the evaluation gate, then (entered as its caller does past the gate) price, charge and synthesis. */
public class AiDubbingTest extends ToolTestBase {

    @BeforeClass
    public static void server() throws Exception {
        // One backend serves every test in the class, and the account must exist before logIn
        // posts these credentials.
        BackendServer.start();
        BackendServer.admin("account", "loginname", "13900002222", "password", "pw");
    }

    @Before
    public void speech() {
        Screens.listen();
    }

    /**
     * onNext stores the value, onError fails the test, and await idles the main looper until a
     * value arrives or 30 s pass. A null value from onNext therefore ends in a timeout rather than
     * a null return.
     */
    private static <T> T call(java.util.function.Consumer<Subscriber<T>> request) throws InterruptedException {
        AtomicReference<T> got = new AtomicReference<>();
        request.accept(new Subscriber<T>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { throw new AssertionError(e); }
            @Override public void onNext(T t) { got.set(t); }
        });
        await("the server", () -> got.get() != null);
        return got.get();
    }

    /**
     * logIn sets this field and balance reads it, so balance must not run before logIn.
     */
    private static DMAccount account;

    private static User balance() throws InterruptedException {
        // The balance query needs the id and last token taken from the login response.
        DataResponse<User> r = call(s -> AIMusicHttpMethods.getInstance().queryMyDmlifeBalance(s, account.getId(), account.getLastToken()));
        return r.getObject();
    }

    /** Logs in as the mine page does: login, then the balance query sets the user. */
    private static User logIn() throws InterruptedException {
        LoginResponse r = call(s -> HttpMethods.getInstance().login(s, "13900002222", "pw"));
        // Kept in the static field so that later balance calls in the same test reuse this login.
        account = r.getUser();
        User user = balance();
        AEApplication.getInstance().setUser(user);
        return user;
    }

    @Test
    public void theEvaluationVersionIgnoresTheRow() {
        openTool(R.string.ai_spark_tts);
        // The page is still the tool list, because this row does nothing in the evaluation build.
        assertTrue(page() instanceof ModuleToolMainFragment);
    }

    @Test
    public void paidSynthesisGivesAStereoWavAndChargesPerFiftyCharacters() throws Exception {
        User user = logIn();
        // The 10 coins are credited after logIn has read the balance, so the expected final
        // balance is that reading plus 10 minus the charge.
        BackendServer.admin("credit", "loginname", "13900002222", "coin", "10");
        openTool(0);
        // Enters the fragment directly because clicking its row does not open it.
        act.enter(new ProjectOnlineAiFragment(act, null));
        await("the price", () -> row(R.string.ai_dubbing_start).cmdDes.startsWith("每50字消耗1点币"));
        // The repeated sentence is over 50 and at most 100 characters, so at one coin per started
        // 50 characters it costs two units; that is the 2 the spoken confirmation must state.
        String text = "今天天气很好，我们一起去公园散步，看看湖边的柳树和水里的小鱼。".repeat(2); // 60 characters: 2 units
        click(R.string.ai_dubbing_input_text);
        type(text);
        click(R.string.record_setting_rate);
        clickData("24000Hz");
        // The channel row is clicked with no pick after it, and the two-channel check below relies
        // on that click leaving stereo selected.
        click(R.string.record_setting_channel);
        click(R.string.ai_dubbing_start);
        assertTrue(Screens.spoke("本次消耗点币2"));
        confirm();
        // Synthesis ends when the start row's description reads success, not when a new page
        // opens.
        await("the synthesis", () -> "合成成功".equals(row(R.string.ai_dubbing_start).cmdDes));
        click(R.string.save);
        File wav = saveResult(ProjectExportType.AISPARKTTS);
        assertTrue(wav.getName().endsWith(".wav"));
        assertEquals(24000, rate(wav));
        assertEquals(2, channels(wav));
        // A length over 2 s and a level above -40 dB show that speech was produced rather than a
        // short or silent file.
        assertTrue(duration(wav) > 2);
        assertTrue(rmsDb(wav) > -40);
        // For example, with a logged-in balance of 5, the server must report 5 + 10 - 2 = 13 after
        // the charge.
        assertEquals(user.getBalance() + 10 - 2, balance().getBalance());
    }
}
