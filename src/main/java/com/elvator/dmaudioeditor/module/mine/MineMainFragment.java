/*
 * Builds the personal center list, which works in two states keyed on whether the cached user id
 * is positive. Each state uses two passes through fillListView, guarded by checkLogin. The first
 * pass adds no rows and only starts an async step: MainActivity.checkLogin when the user is signed
 * out, or refreshUser when signed in. When that step finishes it calls refreshListView, and the
 * second pass then adds the rows. When signed out, the rows let the user enter an account and
 * password and sign in. A successful login stores the account JSON, fetches the balance, then
 * refreshes. When signed in, the rows show account data and give access to the billing records,
 * recharge, the pricing rules and logout.
 */
package com.elvator.dmaudioeditor.module.mine;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.MainActivity;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.DMAccount;
import com.elvator.dmaudioeditor.bean.LoginResponse;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * 个人中心页面：未登录时显示登录项，已登录时显示账户信息
 */
public class MineMainFragment extends BaseFragment {
    /**
     * Keeps the typed account and password only in memory until the login row is clicked; logout
     * clears both.
     */
    private String loginname;
    private String password;
    private User user;
    /**
     * Set to true the first time fillListView runs and never reset. Later passes therefore render
     * rows instead of repeating the login check or the user refresh.
     */
    private boolean checkLogin = false;

    public MineMainFragment(CommonListActivity baseActivity) {
        super(baseActivity);
        // The user is taken from the application's cache at construction, so the first pass
        // decides the state without a network call.
        user = AEApplication.getInstance().getUser_2();
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        if (user.getId() <= 0) {
            if (!checkLogin) {
                checkLogin = true;
                // Success reloads the cached user, which login stores through setUser, and then
                // re-renders. The other callback only re-renders, and because checkLogin is now
                // true that pass shows the login form.
                MainActivity.checkLogin(mActivity, true, () -> {
                    user = AEApplication.getInstance().getUser_2();
                    refreshListView();
                    Fusion.syncForceTTS("个人中心");
                }, MineMainFragment.this::refreshListView);
            } else {
                listItems.add(new CmdListItem(R.string.mine_loginname, mActivity.getString(R.string.mine_loginname), loginname) {
                    @Override
                    protected String getSpeakString() {
                        // Speaks the first segment with the label, then adds a second segment only
                        // when a description exists. For example, before an account is entered,
                        // only the label is spoken.
                        StringBuilder sb = new StringBuilder();
                        sb.append("[n0]").append(cmdStr);
                        if (!TextUtils.isEmpty(cmdDes))
                            sb.append(",[n1]").append(cmdDes);
                        return sb.toString();
                    }
                });
                // The password itself is never shown. The description is "已输入" once a value exists
                // and null otherwise.
                listItems.add(new CmdListItem(R.string.mine_password, mActivity.getString(R.string.mine_password), Fusion.isEmpty(password) ? null : "已输入"));
                listItems.add(new CmdListItem(R.string.mine_login, mActivity.getString(R.string.mine_login)));
            }
        } else {
            // A signed-in user is refreshed from the server before the rows are built, so the
            // balance shown is current rather than the cached one.
            if (!checkLogin) {
                checkLogin = true;
                refreshUser();
            } else {
                listItems.add(new CmdListItem(R.string.mine_loginname_show, mActivity.getString(R.string.mine_loginname_show), user.getLoginname()) {
                    @Override
                    protected String getSpeakString() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[n0]").append(cmdStr);
                        if (!TextUtils.isEmpty(cmdDes))
                            sb.append(",[n1]").append(cmdDes);
                        return sb.toString();
                    }
                });
                listItems.add(new CmdListItem(R.string.mine_nickname, mActivity.getString(R.string.mine_nickname), user.getNickname()));
                listItems.add(new CmdListItem(R.string.mine_money_coin, mActivity.getString(R.string.mine_money_coin), String.valueOf(user.getBalance())));
                listItems.add(new CmdListItem(R.string.mine_recognize_deduct_record, mActivity.getString(R.string.mine_recognize_deduct_record)));
                listItems.add(new CmdListItem(R.string.mine_recharge_money, mActivity.getString(R.string.mine_recharge_money)));
                listItems.add(new CmdListItem(R.string.mine_price_help, mActivity.getString(R.string.mine_price_help)));
                listItems.add(new CmdListItem(R.string.mine_logout_account, mActivity.getString(R.string.mine_logout_account)));
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.mine_login:
                // Login reads the stored fields. If either is empty it stops with a spoken warning
                // and makes no request.
                login(loginname, password, this::refreshListView);
                break;
            case R.string.mine_loginname:
                // The account input is limited to numeric input, and the accepted value is written
                // straight into the row's description.
                InputDialog.openInput(this, "请输入点明账号", null, InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator, s -> {
                    loginname = s;
                    updateItem(R.string.mine_loginname, s);
                });
                break;
            case R.string.mine_logout_account:
                logout();
                break;
            case R.string.mine_password:
                InputDialog.openInput(this, "请输入密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputDialog.DefaultValidator, s -> {
                    password = s;
                    updateItem(R.string.mine_password, "已输入");
                });
                break;
            case R.string.mine_price_help:
                queryBillingRule();
                break;
            case R.string.mine_recharge_money:
                // The recharge notice is shown until the user confirms it once. Confirming stores
                // false under "recharge_tips", so later taps go straight to recharge. Declining
                // leaves the flag true, so the notice comes back next time.
                if (AppConfig.getInstance().getValue(PreferencesKeys.booleanKey("recharge_tips"), true)) {
                    ConfirmDialog.open(mActivity, "点币为点明应用中的一种流通货币，您可以使用点币来购买点明应用中的一些服务，如生活伴侣的会员板块、会员服务等，点币可通过充值购买获得，购买比例为 1:100，即1元人民币获得100点币，点币为虚拟币，充值后不支持退回。确定充值吗?", confirmed -> {
                        if (confirmed) {
                            AppConfig.getInstance().setValue(PreferencesKeys.booleanKey("recharge_tips"), false);
                            recharge();
                        }
                    });
                } else {
                    recharge();
                }
                break;
            case R.string.mine_recognize_deduct_record:
                mActivity.enter(new AIMusicRecordFragment(mActivity));
                break;
        }
    }

    private void recharge() {
        try {
            DMAccount account = AEApplication.getAccount();
            Intent intent = new Intent();
            intent.putExtra("token", account.getLastToken());
            // Targets an explicit activity in another package and passes the account's last token.
            // If that activity cannot be started, the catch below speaks where to recharge
            // instead.
            intent.setClassName("com.elvator.phoneapp", "com.elvator.account.DianBiRechargeActivity");
            // NEW_TASK together with CLEAR_TASK starts the recharge screen in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            Fusion.syncTTS("您还没有安装最新版点明安卓，请到点明安卓，账号中心，会员中心，个人中心，我的点币中充值");
        }
    }

    private void logout() {
        Fusion.syncForceTTS("退出登录成功！");
        loginname = null;
        password = null;
        // The in-memory user, the application's user and the saved "ae_account_info" entry are all
        // cleared, so the login JSON written by login no longer applies. checkLogin stays true, so
        // the refresh below goes straight to building rows.
        user = new User();
        AEApplication.getInstance().setUser(null);
        AppConfig.getInstance().setValue(PreferencesKeys.stringKey("ae_account_info"), "");
        refreshListView();
    }

    private void queryBillingRule() {
        AIMusicHttpMethods.getInstance().queryBillingRule(new BaseSubscriber<DataResponse<String>>(mActivity, "正在获取计费规则", retry -> {
            if (retry) {
                queryBillingRule();
            }
        }) {
            @Override
            protected void onSuccessful(DataResponse<String> response) {
                String rule = response.getObject();
                // An empty rule is reported by speech and nothing is opened. Otherwise the rule
                // text is shown in the content viewer.
                if (Fusion.isEmpty(rule)) {
                    Fusion.syncForceTTS("暂无计费规则");
                    return;
                }
                ContentDetailEditor.start(mActivity, rule, "");
            }
        });
    }

    private void login(String loginname, String password, Action0 callback) {
        if (Fusion.isEmpty(loginname) || Fusion.isEmpty(password)) {
            Fusion.syncForceTTS("账号或密码不能为空！");
            return;
        }
        HttpMethods.getInstance().login(new BaseSubscriber<LoginResponse>(mActivity, "正在登录") {
            @Override
            protected void onSuccessful(LoginResponse loginResponse) {
                Fusion.syncForceTTS("登录成功");
                DMAccount account = loginResponse.getUser();
                // Saves the account as JSON under the same key that logout clears, before the
                // balance request runs.
                AppConfig.getInstance().setValue(PreferencesKeys.stringKey("ae_account_info"), JSON.toJSONString(account));
                // The login response carries only the account, so a second request using its id
                // and token loads the User that holds the balance. The callback (refreshListView
                // from the login row) runs only after that request succeeds.
                refreshMyBalance(callback, account.getId(), account.getLastToken());
            }
        }, loginname, password);
    }

    private void refreshMyBalance(Action0 callback, int id, String lastToken) {
        AIMusicHttpMethods.getInstance().queryMyDmlifeBalance(new BaseSubscriber<DataResponse<User>>(mActivity) {

            @Override
            protected void onSuccessful(DataResponse<User> response) {
                // The response replaces both the fragment's user and the application's user, so
                // getPromptText and the next fillListView see the new id.
                user = response.getObject();
                AEApplication.getInstance().setUser(user);
                if (callback != null) {
                    callback.call();
                }
                // Runs after the callback, so the list is re-rendered before completed tasks are
                // checked.
                TaskCompletionChecker.getInstance().checkCompletedTasks();
            }
        }, id, lastToken);
    }

    private void refreshUser() {
        // Passes a null loading message; the retry action calls refreshUser again only when retry
        // is true.
        AIMusicHttpMethods.getInstance().refreshUser(new BaseSubscriber<DataResponse<User>>(mActivity, null, new Action1<Boolean>() {
            @Override
            public void call(Boolean retry) {
                if (retry) {
                    refreshUser();
                }
            }
        }) {
            @Override
            protected void onSuccessful(DataResponse<User> userDataResponse) {
                user = userDataResponse.getObject();
                AEApplication.getInstance().setUser(user);
                // Re-rendering now builds the signed-in rows because checkLogin is already true.
                // The spoken cue follows the refresh.
                refreshListView();
                Fusion.syncForceTTS("个人中心");
            }
        });
    }

    @Override
    public String getPromptText() {
        // Uses the same id test as fillListView, so the prompt matches whichever state is shown.
        return user.getId() <= 0 ? "登录界面" : mActivity.getString(R.string.mine_person_center);
    }
}
