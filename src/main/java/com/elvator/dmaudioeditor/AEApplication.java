/*
 * Application subclass that publishes itself as a process-wide singleton when created and
 * initializes the config, file and playback managers. Otherwise it holds in-memory session state
 * behind plain getters and setters. Only the account is read back from AppConfig storage, and it
 * is parsed anew on each call.
 */
package com.elvator.dmaudioeditor;

import android.app.Application;
import android.text.TextUtils;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.alibaba.fastjson.JSON;
import com.elvator.dmaudioeditor.bean.DMAccount;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.project.impl.AudioPlayManager;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.FileManager;

import java.util.ArrayList;
import java.util.List;

public class AEApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static AEApplication instance;

    private User user;
    private List<SonoAiPrice> sonoAiPriceList = new ArrayList<>();
    // 对象存储的 key/secret：取系统属性 dmae.bsy.key / dmae.bsy.secret（运行和测试指向本机的服务）
    private String bsyApiKey = System.getProperty("dmae.bsy.key", "");
    private String bsyApiSecret = System.getProperty("dmae.bsy.secret", "");
    private boolean headsetOn;
    private boolean autoPreviewEnabled = true;
    private String copyFilePath;
    private String tempCopyAIPrompt;
    // 0 普通选择，1 录音背景音乐
    private int selectFileUseType;

    public static AEApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the initializers run, so code they call can already use getInstance.
        instance = this;
        AppConfig.getInstance().initialize(this);
        FileManager.initialize(this);
        AudioPlayManager.getInstance().initialize(this);
    }

    /**
     * 登录时保存的点明账号（ae_account_info），没有则为 null
     */
    public static DMAccount getAccount() {
        String json = AppConfig.getInstance().getValue(PreferencesKeys.stringKey("ae_account_info"), "");
        // A missing or empty value gives null. Otherwise fastjson builds a new DMAccount on every
        // call.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, DMAccount.class);
    }

    /**
     * 当前用户，未登录时 id 为 0
     */
    public User getUser_2() {
        // With no user set, each call returns a new User that is not stored, so changes made to it
        // are lost.
        return user != null ? user : new User();
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setSonoAiPriceList(List<SonoAiPrice> sonoAiPriceList) {
        // A null list is replaced by an empty one, so the price lookup never iterates null.
        this.sonoAiPriceList = sonoAiPriceList != null ? sonoAiPriceList : new ArrayList<>();
    }

    public int getAiMusicPriceByType(RecognizerType type) {
        // Linear scan in which the first entry of the given type wins. It returns 0 when the type
        // is not listed or no prices have been set.
        for (SonoAiPrice price : sonoAiPriceList) {
            if (price.getType() == type) return price.getCoin();
        }
        return 0;
    }

    public String getBsyApiKey() {
        return bsyApiKey;
    }

    public String getBsyApiSecret() {
        return bsyApiSecret;
    }

    public boolean isHeadsetOn() {
        return headsetOn;
    }

    public void setHeadsetOn(boolean headsetOn) {
        this.headsetOn = headsetOn;
    }

    public boolean isAutoPreviewEnabled() {
        return autoPreviewEnabled;
    }

    public void setAutoPreviewEnabled(boolean autoPreviewEnabled) {
        this.autoPreviewEnabled = autoPreviewEnabled;
    }

    public String getCopyFilePath() {
        return copyFilePath;
    }

    public void setCopyFilePath(String copyFilePath) {
        this.copyFilePath = copyFilePath;
    }

    public void setTempCopyAIPrompt(String tempCopyAIPrompt) {
        this.tempCopyAIPrompt = tempCopyAIPrompt;
    }

    public int getSelectFileUseType() {
        return selectFileUseType;
    }

    public void setSelectFileUseType(int selectFileUseType) {
        this.selectFileUseType = selectFileUseType;
    }
}
