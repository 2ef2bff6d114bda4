/*
 * Builds the app's home screen as a stack of list fragments on one BaseActivity. onCreate sets the
 * title string, then enters HomeFragment, whose menu items either start other activities or push
 * more fragments (settings, about, help, AI audio) onto this same activity through enter. Settings
 * edits write into AppConfig, then rebuild the list so the shown values are read again from the
 * stored ones. checkLogin is a public static helper: it answers from the in-memory user first,
 * then tries one server request with the saved account's id and token, and reports through one of
 * its two callbacks.
 */
package com.elvator.dmaudioeditor;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.DMAccount;
import com.elvator.dmaudioeditor.bean.MenuItem;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.module.aiaudio.ui.AIAudioMainFragment;
import com.elvator.dmaudioeditor.module.aimusic.AIMusicActivity;
import com.elvator.dmaudioeditor.module.aisourceseparation.AISourceSeparationActivity;
import com.elvator.dmaudioeditor.module.help.HelpMainFragment;
import com.elvator.dmaudioeditor.module.manager.ProjectManagerActivity;
import com.elvator.dmaudioeditor.module.mine.MineActivity;
import com.elvator.dmaudioeditor.module.project.AudioEditorActivity;
import com.elvator.dmaudioeditor.module.tool.ModuleToolActivity;
import com.elvator.dmaudioeditor.module.project.utils.UpdateInfoUtil;
import com.elvator.dmaudioeditor.module.works.WorksActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action0;

/**
 * 首页：进入各模块、设置、检查更新、关于
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title string is stored before super.onCreate runs, so it is already set while the
        // base class does its own creation work.
        mEnterString = getString(R.string.home_title);
        super.onCreate(savedInstanceState);
        // The home menu is the first fragment entered here; the other screens in this file are
        // pushed from its item clicks.
        enter(new HomeFragment(this));
    }

    /**
     * 检查登录：已登录直接回调；否则用保存的点明账号（ae_account_info）自动登录，失败或没有账号时回调未登录
     */
    public static void checkLogin(CommonListActivity activity, boolean showProgress, Action0 onLoggedIn, Action0 onNotLoggedIn) {
        // A positive id on the in-memory user counts as logged in; 0 or a negative id means no
        // session, so the code falls through to the saved account.
        if (AEApplication.getInstance().getUser_2().getId() > 0) {
            onLoggedIn.call();
            return;
        }
        // With no saved account there is nothing to log in with, so the not-logged-in callback
        // runs and no request is sent.
        DMAccount account = AEApplication.getAccount();
        if (account == null) {
            onNotLoggedIn.call();
            return;
        }
        // The spoken progress text is optional; callers that check quietly pass false.
        if (showProgress) {
            Fusion.syncForceTTS("正在登录");
        }
        // The balance query serves as the login check: it is sent with the saved account id and
        // last token, and its reply carries the User that becomes the current user.
        AIMusicHttpMethods.getInstance().queryMyDmlifeBalance(new Subscriber<DataResponse<User>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Any request or parse error is treated as not logged in, and the current user is
                // left as it was.
                onNotLoggedIn.call();
            }

            @Override
            public void onNext(DataResponse<User> response) {
                // Only code 200 with a non-null user counts as success; for example a 200 reply
                // with no object still ends in onNotLoggedIn.
                if (response.getCode() == 200 && response.getObject() != null) {
                    // The user is stored before onLoggedIn runs, so the callback already finds the
                    // new user in the application.
                    AEApplication.getInstance().setUser(response.getObject());
                    onLoggedIn.call();
                } else {
                    onNotLoggedIn.call();
                }
            }
        }, account.getId(), account.getLastToken());
    }

    /**
     * Root menu: fillListView fixes the order of the entries, and onDataItemClicked dispatches on
     * each entry's menuId, which is the same string resource id used to build it.
     */
    public static class HomeFragment extends BaseFragment {

        public HomeFragment(CommonListActivity activity) {
            super(activity);
        }

        @Override
        public void fillListView(List<ListItem> list) {
            // Each entry is keyed by its title string resource; these ids are the case labels in
            // onDataItemClicked, so a new entry needs a matching case or its click does nothing.
            list.add(new MenuItem(R.string.home_projects_new, mActivity));
            list.add(new MenuItem(R.string.home_project_all, mActivity));
            list.add(new MenuItem(R.string.home_projects_manager, mActivity));
            list.add(new MenuItem(R.string.home_tools, mActivity));
            list.add(new MenuItem(R.string.home_ai_music, mActivity));
            list.add(new MenuItem(R.string.home_ai_audio, mActivity));
            list.add(new MenuItem(R.string.home_ai_source_separation, mActivity));
            list.add(new MenuItem(R.string.home_help, mActivity));
            list.add(new MenuItem(R.string.mine_person_center, mActivity));
            list.add(new MenuItem(R.string.home_settings, mActivity));
            list.add(new MenuItem(R.string.check_update, mActivity));
            list.add(new MenuItem(R.string.about, mActivity));
        }

        @Override
        public void onDataItemClicked(ListItem item) {
            // Items that are not MenuItem are ignored; fillListView here adds only MenuItem
            // entries.
            if (!(item instanceof MenuItem)) return;
            switch (((MenuItem) item).menuId) {
                case R.string.home_projects_new:
                    // The name is checked by an InputValidator built with the bounds 1 and 40,
                    // then passed to AudioEditorActivity, which continues an existing project when
                    // that name already has a project.json.
                    InputDialog.openInput(mActivity, mActivity.getString(R.string.home_projects_new), "", "",
                            InputType.TYPE_CLASS_TEXT, new InputValidator(1, 40, false),
                            name -> AudioEditorActivity.startActivity(mActivity, name));
                    break;
                case R.string.home_project_all:
                    mActivity.startActivity(new Intent(mActivity, WorksActivity.class));
                    break;
                case R.string.home_projects_manager:
                    mActivity.startActivity(new Intent(mActivity, ProjectManagerActivity.class));
                    break;
                case R.string.home_tools:
                    mActivity.startActivity(new Intent(mActivity, ModuleToolActivity.class));
                    break;
                case R.string.home_ai_music:
                    mActivity.startActivity(new Intent(mActivity, AIMusicActivity.class));
                    break;
                case R.string.home_ai_audio:
                    // Some entries start a separate activity, while this one and the help,
                    // settings and about entries push a fragment onto this same activity with
                    // enter.
                    mActivity.enter(new AIAudioMainFragment(mActivity));
                    break;
                case R.string.home_ai_source_separation:
                    mActivity.startActivity(new Intent(mActivity, AISourceSeparationActivity.class));
                    break;
                case R.string.home_help:
                    mActivity.enter(new HelpMainFragment(mActivity));
                    break;
                case R.string.mine_person_center:
                    mActivity.startActivity(new Intent(mActivity, MineActivity.class));
                    break;
                case R.string.home_settings:
                    mActivity.enter(new SettingsFragment(mActivity));
                    break;
                case R.string.check_update:
                    // The callback given to the update check does nothing; the result is handled
                    // inside UpdateInfoUtil.
                    new UpdateInfoUtil().updateVersion(mActivity, entered -> {
                    }, true);
                    break;
                case R.string.about:
                    mActivity.enter(new AboutFragment(mActivity));
                    break;
            }
        }

        @Override
        public String getPromptText() {
            return mActivity.getString(R.string.home_title);
        }
    }

    /**
     * Shows the project folder and the record ignore decibel value from the current config; each
     * edit is written back and then refreshListView rebuilds the list, so the subtitles are read
     * again from FileManager and AppConfig.
     */
    public static class SettingsFragment extends BaseFragment {

        public SettingsFragment(CommonListActivity activity) {
            super(activity);
        }

        @Override
        public void fillListView(List<ListItem> list) {
            list.add(new MenuItem(R.string.settings_project_path, mActivity, FileManager.getProjectDir()));
            list.add(new MenuItem(R.string.settings_project_record_ignore_decibel, mActivity,
                    String.valueOf(AppConfig.getInstance().getRecordIgnoreDecibel())));
        }

        @Override
        public void onDataItemClicked(ListItem item) {
            if (!(item instanceof MenuItem)) return;
            switch (((MenuItem) item).menuId) {
                case R.string.settings_project_path:
                    // The current project folder is the prefilled text. After the new path is
                    // saved, FileManager.initialize runs so its directory values come from the new
                    // setting before refreshListView reads getProjectDir.
                    InputDialog.openInput(mActivity, getString(R.string.settings_project_path), "", FileManager.getProjectDir(),
                            InputType.TYPE_CLASS_TEXT, new InputValidator(1, 0, false), path -> {
                                AppConfig.getInstance().setProjectPath(path);
                                FileManager.initialize(mActivity);
                                refreshListView();
                            });
                    break;
                case R.string.settings_project_record_ignore_decibel:
                    InputDialog.openInput(mActivity, getString(R.string.settings_project_record_ignore_decibel), "",
                            String.valueOf(AppConfig.getInstance().getRecordIgnoreDecibel()), InputType.TYPE_CLASS_NUMBER,
                            new InputValidator(1, 3, false), value -> {
                                // The input is numeric and the validator is built with 1 and 3,
                                // and the text is turned into a number with Integer.parseInt; for
                                // example entering 45 stores 45 and the list then shows "45".
                                AppConfig.getInstance().setRecordIgnoreDecibel(Integer.parseInt(value));
                                refreshListView();
                            });
                    break;
            }
        }

        /**
         * Local shortcut so the click handler can call getString as an activity would.
         */
        private String getString(int id) {
            return mActivity.getString(id);
        }

        @Override
        public String getPromptText() {
            return mActivity.getString(R.string.home_settings);
        }
    }

    /**
     * Read-only information list; it adds entries but handles no clicks of its own.
     */
    public static class AboutFragment extends BaseFragment {

        public AboutFragment(CommonListActivity activity) {
            super(activity);
        }

        @Override
        public void fillListView(List<ListItem> list) {
            // If looking up the package info throws, the version subtitle stays the empty string
            // and the rest of the list is still built.
            String version = "";
            try {
                version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            list.add(new MenuItem(R.string.about_version, mActivity, version));
            list.add(new MenuItem(R.string.about_website, mActivity));
            list.add(new MenuItem(R.string.about_hotline, mActivity));
            list.add(new MenuItem(R.string.about_icp, mActivity, R.string.about_icp_number));
        }

        @Override
        public String getPromptText() {
            return mActivity.getString(R.string.about);
        }
    }
}
