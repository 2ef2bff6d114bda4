/*
 * Builds the list of voice engines a user can pick and routes each choice to the screen or action
 * that sets it up. fillListView walks InVoiceEngine.values(), hides entries that InVoicePreference
 * disables, and tags each item with the engine's ordinal, which onCmdItemClicked turns back into
 * the engine. Several choices store the engine in the shared InVoicePreference before opening a
 * settings fragment or going back. One choice launches an activity in another package and finishes
 * in onActivityResult, and another first asks TextToSpeech for the installed engines.
 */
package com.elvator.support.tts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceEngineSettingsFragment extends CommonListFragment {
    /**
     * Passed on to each fragment opened from here, so they all work on the same preference object.
     */
    private final InVoicePreference inVoicePreference;

    public InVoiceEngineSettingsFragment(CommonListActivity mActivity) {
        super(mActivity);
        inVoicePreference = new InVoicePreference(mActivity);
    }

    /**
     * Lets a caller pass an existing preference object instead of creating a new one from the
     * activity.
     */
    public InVoiceEngineSettingsFragment(CommonListActivity mActivity,
                                         InVoicePreference inVoicePreference) {
        super(mActivity);
        this.inVoicePreference = inVoicePreference;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        final InVoiceEngine[] engines = InVoiceEngine.values();
        // The loop index, not a position in the list, becomes the item's command id, so skipping
        // an engine leaves the ids of the others equal to their ordinals.
        for (int i = 0; i < engines.length; i++) {
            final InVoiceEngine engine = engines[i];
            if (engine == InVoiceEngine.Off && !inVoicePreference.isOffEnable()) {
                continue;
            }
            if (engine == InVoiceEngine.VivoVoice && !inVoicePreference.isVivoEnable()) {
                continue;
            }
            // These two are inserted at fixed positions 2 and 3 of the whole list rather than
            // appended; List.add(index, item) throws when the list holds fewer items than the
            // index, so it must already hold at least two, or three, items when each is reached.
            if (engine == InVoiceEngine.ByteDanceVoice || engine == InVoiceEngine.VivoVoice) {
                listItems.add(engine == InVoiceEngine.ByteDanceVoice ? 2 : 3,
                        new CmdListItem(i, engine.getName()) {
                            // Kept out of JSON serialization; the detail text is the engine's
                            // description.
                            @Override
                            @JSONField(serialize = false)
                            public String getDetailedIntro() {
                                return engine.getDesc();
                            }
                        });
            } else {
                listItems.add(new CmdListItem(i, engine.getName()) {
                    @Override
                    @JSONField(serialize = false)
                    public String getDetailedIntro() {
                        return engine.getDesc();
                    }
                });
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // cmdStrId holds the ordinal set in fillListView, so the index stays valid as long as only
        // items built there reach this method.
        final InVoiceEngine engine = InVoiceEngine.values()[cmdListItem.cmdStrId];

        switch (engine) {
            case SingleVoice:
                inVoicePreference.setInVoiceEngine(engine);
                mActivity.enter(new InVoiceSettingFragment(mActivity, inVoicePreference));
                break;
            case DoubleVoice:
                inVoicePreference.setInVoiceEngine(engine);
                enterDoubleVoiceFragment();
                break;
            // Unlike the first two cases the engine is not saved here; this branch only opens the
            // list of installed engines.
            case ThirdVoice:
                enterThirdVoiceEngineFragment();
                break;
            case Off:
            case FollowDMVoice:
                inVoicePreference.setInVoiceEngine(engine);
                // These choices need no further screen, so the change is confirmed by speech and
                // the previous screen is shown again.
                Fusion.syncForceTTS("设置成功");
                mActivity.back();
                break;
            case ByteDanceVoice:
                // Starting an activity in another package throws when that package or activity is
                // absent; the catch then tells the user by speech to install the latest app.
                try {
                    Intent intent = new Intent();
                    ComponentName componentName = new ComponentName("com.elvator.phoneapp", "com.bytedance.tts.ByteDanceTtsActivity");
                    intent.setComponent(componentName);
                    // Request code 120 is matched in onActivityResult, which saves the engine only
                    // when the activity returns RESULT_OK.
                    mActivity.startActivityForResult(intent, 120);
                } catch (Exception e) {
                    e.printStackTrace();
                    Fusion.syncForceTTS("请安装最新版点明安卓后再试！");
                }
                break;
            case VivoVoice:
                // Starts as true so that any failure querying the speak service counts as an
                // evaluation version and the engine stays locked.
                boolean isEvalVersion = true;
                try {
                    isEvalVersion = SessionManager.getInstance().getISpeakService().IsEvalVersion();
                } catch (Exception e) {
                    //ignore
                }
                if (isEvalVersion) {
                    SessionManager.getInstance().speakNow("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4001234567购买正式版。");
                } else {
                    inVoicePreference.setInVoiceEngine(engine);
                    mActivity.enter(new InVoiceVivoTTSFragment(mActivity, inVoicePreference));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results while another fragment is on top or when the activity was cancelled; the
        // returned Intent is handed unchanged to the next fragment.
        if (mActivity.getCurrentFragment() == this && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 120:
                    inVoicePreference.setInVoiceEngine(InVoiceEngine.ByteDanceVoice);
                    mActivity.enter(new InVoiceByteDanceTTSFragment(mActivity, inVoicePreference, data));
                    break;
            }
        }
    }

    private void enterDoubleVoiceFragment() {
        final CommonListFragment doubleVoiceFragment = new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdListItem(0, "中文发音设置"));
                listItems.add(new CmdListItem(1, "英文发音设置"));
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdListItem) {
                switch (cmdListItem.cmdStrId) {
                    case 0:
                        // The third argument picks which language's settings to edit: 1 for the
                        // Chinese item, 2 for the English one.
                        mActivity.enter(new InVoiceSettingFragment(mActivity, inVoicePreference, 1));
                        break;
                    case 1:
                        mActivity.enter(new InVoiceSettingFragment(mActivity, inVoicePreference, 2));
                        break;
                }
            }

            @Override
            public String getPromptText() {
                return "双语音发音设置界面";
            }
        };

        mActivity.enter(doubleVoiceFragment);
    }

    private void enterThirdVoiceEngineFragment() {
        // A short-lived instance with no init listener is created only to read the installed
        // engine list and is shut down at once, before the list is checked.
        TextToSpeech tts = new TextToSpeech(mActivity, null);
        List<TextToSpeech.EngineInfo> engineInfos = tts.getEngines();

        tts.shutdown();
        // With no engines installed the user hears a message and stays on this list.
        if (Fusion.isEmpty(engineInfos)) {
            Fusion.syncTTS("您手机上未安装语音库");
            return;
        }
        mActivity.enter(new InVoiceThirdTTSFragment(mActivity, inVoicePreference, engineInfos));
    }

    @Override
    public String getPromptText() {
        return "语音设置列表界面";
    }
}
