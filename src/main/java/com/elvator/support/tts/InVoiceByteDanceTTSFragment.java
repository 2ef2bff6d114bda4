/*
 * Builds a settings list for a natural speech voice: role, speed, volume, pitch and emotional
 * style. fillListView turns the stored preferences into five command items with ids 0 to 4, and
 * onCmdItemClicked dispatches on those ids. Speed, volume and pitch open number pickers that play
 * a sample as the value changes. Role and emotion open sub-lists where moving onto an entry plays
 * a sample and clicking it saves the choice. Every sample goes through speakSample, which fills
 * any unset parameter from inVoicePreference and encodes them as bracketed tags ahead of the text.
 */
package com.elvator.support.tts;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.R;
import com.elvator.common.SessionManager;
import com.elvator.common.view.CommonListAdapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.NumberPickDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceByteDanceTTSFragment extends CommonListFragment {
    /**
     * Voice ids, kept index-aligned with roleNames. The Intent constructor can replace both
     * arrays, and every lookup assumes their lengths match.
     */
    private String[] roles = {
            "BV001_24k_streaming",
            "BV405_24k_streaming",
            "BV123_24k_streaming",
            "BV064_24k_streaming",
    };
    private String[] roleNames = {
            "通用女声",
            "甜美小源",
            "阳光青年",
            "小萝莉",
    };
    /**
     * Emotion ids, index-aligned with emotionNames. The empty first entry is the default style,
     * which is why speakSample checks emotion for null rather than for empty.
     */
    private String[] emotions = {
            "",
            "pleased",
            "sorry",
            "annoyed",
            "customer_service",
            "professional",
            "serious",
            "happy",
            "sad",
            "angry",
            "scare",
            "hate",
            "surprise",
            "tear",
            "conniving",
            "comfort",
            "radio",
            "lovey-dovey",
            "tsundere",
            "charming",
            "yoga",
            "storytelling",
    };
    private String[] emotionNames = {
            "通用",
            "愉悦",
            "抱歉",
            "嗔怪",
            "客服",
            "专业",
            "严肃",
            "开心",
            "悲伤",
            "愤怒",
            "害怕",
            "厌恶",
            "惊讶",
            "哭腔",
            "绿茶",
            "安慰鼓励",
            "情感电台",
            "撒娇",
            "傲娇",
            "娇媚",
            "瑜伽",
            "讲故事",
    };

    /**
     * The single store that every getter and setter in this fragment and its sub-lists reads and
     * writes.
     */
    private final InVoicePreference inVoicePreference;

    public InVoiceByteDanceTTSFragment(CommonListActivity activity, final InVoicePreference inVoicePreference) {
        super(activity);
        this.inVoicePreference = inVoicePreference;
    }

    /**
     * 从 Intent 更新配置参数
     */
    public InVoiceByteDanceTTSFragment(CommonListActivity activity, final InVoicePreference inVoicePreference, Intent data) {
        super(activity);
        this.inVoicePreference = inVoicePreference;
        // Stays false when no Intent is given, so the support flag is still written on every
        // construction.
        boolean emotionSupport = false;
        if (data != null) {
            // Both extras are needed; with only one, the built-in role arrays are kept.
            if (data.hasExtra("roles") && data.hasExtra("roleNames")) {
                roles = data.getStringArrayExtra("roles");
                roleNames = data.getStringArrayExtra("roleNames");
            }
            emotionSupport = data.getBooleanExtra("emotionSupport", false);
        }
        inVoicePreference.setByteDanceEmotionSupport(emotionSupport);
    }


    @Override
    public void fillListView(List<ListItem> list) {
        // Runs on every refill, including on return from a sub-list, so any sample still playing
        // is cut off.
        stopSpeakSample();
        // Fallback when the stored role is not in roles, for example after the Intent replaced the
        // array.
        String roleName = "通用女声";
        String role = inVoicePreference.getByteDanceRole();
        for (int i = 0; i < roles.length; i++) {
            if (TextUtils.equals(role, roles[i])) {
                roleName = roleNames[i];
                break;
            }
        }
        // These ids, 0 to 4, are the cases that onCmdItemClicked switches on.
        list.add(new CmdListItem(0, "发音角色", roleName));
        list.add(new CmdListItem(1, "语速", String.valueOf(inVoicePreference.getByteDanceSpeed())));
        list.add(new CmdListItem(2, "音量", String.valueOf(inVoicePreference.getByteDanceVolume())));
        list.add(new CmdListItem(3, "语调", String.valueOf(inVoicePreference.getByteDancePitch())));
        String emotionName = "通用";
        // A stored "" matches emotions[0]. A null or unknown value keeps the default name set
        // above.
        String emotion = inVoicePreference.getByteDanceEmotion();
        for (int i = 0; i < emotions.length; i++) {
            if (TextUtils.equals(emotion, emotions[i])) {
                emotionName = emotionNames[i];
                break;
            }
        }
        list.add(new CmdListItem(4, "情感风格", emotionName));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Values 1 to 3 parse item.cmdDes, which fillListView filled with the current number.
        switch (item.cmdStrId) {
            case 0:
                enterSpeechRole();
                break;
            case 1:
                // Integer.parseInt reads the current value back from the displayed description. It
                // throws if that text is ever anything but a plain integer. Speed range is 1 to
                // 25.
                NumberPickDialog speedDialog = new NumberPickDialog(mActivity, "请设置发音速度，当前发音速度为" + item.cmdDes, 1, 25, Integer.parseInt(item.cmdDes), new NumberPickDialog.NumberPickCallback() {
                    @Override
                    public void onResult(int number) {
                        inVoicePreference.setByteDanceSpeed(number);
                        Fusion.syncForceTTS("设置成功");
                        refreshFragment();
                    }
                }) {
                    // Passes only speed, so the sample uses the candidate speed and the stored
                    // values for everything else. Its text starts with the picked number.
                    @Override
                    protected void promptValue(String strVal) {
                        speakSample(null, strVal, null, null, null, null);
                    }
                };
                // Runs whether the user confirms or cancels, so no sample keeps playing after the
                // picker closes.
                speedDialog.setOnDismissListener(dialog -> stopSpeakSample());
                speedDialog.show();
                break;
            case 2:
                // Volume range is 1 to 10. The picked value replaces the stored one only in
                // onResult.
                NumberPickDialog volumeDialog = new NumberPickDialog(mActivity, "请设置读屏音量，当前读屏音量为" + item.cmdDes, 1, 10, Integer.parseInt(item.cmdDes), new NumberPickDialog.NumberPickCallback() {
                    @Override
                    public void onResult(int number) {
                        inVoicePreference.setByteDanceVolume(number);
                        Fusion.syncForceTTS("设置成功");
                        refreshFragment();
                    }
                }) {
                    @Override
                    protected void promptValue(String strVal) {
                        // Sets only the volume argument, so speakSample's fallback text begins
                        // with this volume value.
                        speakSample(null, null, strVal, null, null, null);
                    }
                };
                volumeDialog.setOnDismissListener(dialog -> stopSpeakSample());
                volumeDialog.show();
                break;
            case 3:
                // Pitch range is 1 to 10 and is handled the same way as volume.
                NumberPickDialog pitchDialog = new NumberPickDialog(mActivity, "请设置读屏音调，当前读屏音调为" + item.cmdDes, 1, 10, Integer.parseInt(item.cmdDes), new NumberPickDialog.NumberPickCallback() {
                    @Override
                    public void onResult(int number) {
                        inVoicePreference.setByteDancePitch(number);
                        Fusion.syncForceTTS("设置成功");
                        refreshFragment();
                    }
                }) {
                    @Override
                    protected void promptValue(String strVal) {
                        speakSample(null, null, null, strVal, null, null);
                    }
                };
                pitchDialog.setOnDismissListener(dialog -> stopSpeakSample());
                pitchDialog.show();
                break;
            case 4:
                enterSpeechEmotion();
                break;
        }
    }

    /**
     * 语音角色
     */
    private void enterSpeechRole() {
        // The sub-list shares this fragment's roles arrays and inVoicePreference, so a saved
        // choice shows up in fillListView when the list is refilled.
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> list) {
                // Index i becomes the item's cmdStrId, and the click handler maps it back with
                // roles[item.cmdStrId].
                for (int i = 0; i < roles.length; i++) {
                    final String role = roles[i];
                    final String roleName = roleNames[i];
                    list.add(new CmdListItem(i, roleName) {
                        @Override
                        @JSONField(serialize = false)
                        protected String getSpeakString() {
                            Fusion.syncTTS(" ");
                            SessionManager sessionManager = SessionManager.getInstance();
                            boolean promptNum = sessionManager.getConfigSerialPromptEnabled();
                            boolean promptFirst = sessionManager.getConfigPromptAtFirst();
                            int count = ((CommonListAdapter) mActivity.mListView.getAdapter()).getCount();
                            Resources res = mActivity.getResources();
                            // Builds the one-based position text. With the third of four entries
                            // selected, position 2 + 1 = 3 and count 4 go into the format.
                            String pre = String.format(res.getString(R.string.clv_serial_num_report), mActivity.mListView.getSelectedPosition() + 1, count);
                            // notToReportSerialNum overrides the global setting for this list.
                            if (notToReportSerialNum()) {
                                promptNum = false;
                            }
                            String auto = res.getString(R.string.num_report_mode_auto);
                            String speakString = roleName;
                            if (promptNum) {
                                // With promptFirst the position comes before the auto label and
                                // name; otherwise it follows them.
                                speakString = promptFirst ? pre + auto + roleName : auto + roleName + pre;
                            }
                            // Only role is overridden. Speed, volume, pitch and emotion come from
                            // the stored preferences.
                            speakSample(role, null, null, null, null, speakString);
                            return null;
                        }

                        @Override
                        public boolean isClickable() {
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // Depends on roles not changing between filling the list and the click.
                final String role = roles[item.cmdStrId];
                inVoicePreference.setByteDanceRole(role);
                Fusion.syncForceTTS("设置成功");
                // Going back refills the parent list, which shows the new role name.
                mActivity.back();
            }

            @Override
            public String getPromptText() {
                return "发音角色选择界面";
            }
        });
    }

    /**
     * 情感风格
     */
    private void enterSpeechEmotion() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> list) {
                // Same pattern as the role sub-list, with the index into emotions as the command
                // id.
                for (int i = 0; i < emotions.length; i++) {
                    final String emotion = emotions[i];
                    final String name = emotionNames[i];
                    list.add(new CmdListItem(i, name) {
                        @Override
                        @JSONField(serialize = false)
                        protected String getSpeakString() {
                            Fusion.syncTTS(" ");
                            SessionManager sessionManager = SessionManager.getInstance();
                            boolean promptNum = sessionManager.getConfigSerialPromptEnabled();
                            boolean promptFirst = sessionManager.getConfigPromptAtFirst();
                            int count = ((CommonListAdapter) mActivity.mListView.getAdapter()).getCount();
                            Resources res = mActivity.getResources();
                            String pre = String.format(res.getString(R.string.clv_serial_num_report), mActivity.mListView.getSelectedPosition() + 1, count);
                            if (notToReportSerialNum()) {
                                promptNum = false;
                            }
                            String auto = res.getString(R.string.num_report_mode_auto);
                            String speakString = name;
                            if (promptNum) {
                                speakString = promptFirst ? pre + auto + name : auto + name + pre;
                            }
                            // Passes emotion even when it is "", so the default style is played
                            // instead of the stored one.
                            speakSample(null, null, null, null, emotion, speakString);
                            return null;
                        }

                        @Override
                        public boolean isClickable() {
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // Stores "" when the first entry is picked, which fillListView shows as the
                // default name.
                final String emotion = emotions[item.cmdStrId];
                inVoicePreference.setByteDanceEmotion(emotion);
                Fusion.syncForceTTS("设置成功");
                mActivity.back();
            }

            @Override
            public String getPromptText() {
                return "情感风格选择界面";
            }
        });
    }

    /**
     * Called on refill and on picker dismissal to end a sample. It sends no parameter tags and
     * only a single space as text.
     */
    private void stopSpeakSample() {
        SessionManager.getInstance().speakIndependentBd("", " ", 2, null);
    }

    /**
     * Each argument overrides one stored parameter; null means use the stored value. For example,
     * with stored role R, speed 5 and pitch 5, speakSample(null, null, "7", null, null, null)
     * sends "[rR][s5][v7][t5]" and the text "7，这是一段语音测试！".
     */
    private void speakSample(String role, String speed, String volume, String pitch, String emotion, String text) {
        SessionManager.getInstance().speakNow(" ");
        StringBuilder builder = new StringBuilder();
        // TextUtils.isEmpty treats null and "" the same here, so an empty role also falls back to
        // the stored one.
        if (TextUtils.isEmpty(role)) {
            role = inVoicePreference.getByteDanceRole();
        }
        // 最后一个显式传入的参数值作为试听文本的开头
        String value = "";
        if (TextUtils.isEmpty(speed)) {
            speed = String.valueOf(inVoicePreference.getByteDanceSpeed());
        } else {
            value = speed;
        }
        if (TextUtils.isEmpty(volume)) {
            volume = String.valueOf(inVoicePreference.getByteDanceVolume());
        } else {
            value = volume;
        }
        if (TextUtils.isEmpty(pitch)) {
            pitch = String.valueOf(inVoicePreference.getByteDancePitch());
        } else {
            value = pitch;
        }
        // Only null falls back, because "" is a valid emotion meaning the default style.
        if (emotion == null) {
            emotion = inVoicePreference.getByteDanceEmotion();
        }
        builder.append("[r").append(role).append("]");
        builder.append("[s").append(speed).append("]");
        builder.append("[v").append(volume).append("]");
        builder.append("[t").append(pitch).append("]");
        // The emotion tag is added only when the constructor recorded emotion support.
        if (inVoicePreference.isByteDanceEmotionSupport()) {
            builder.append("[f").append(emotion).append("]");
        }
        // When no text is passed, the overridden value starts the sentence. If nothing was
        // overridden, value stays "" and only the fixed sentence is spoken.
        SessionManager.getInstance().speakIndependentBd(builder.toString(), TextUtils.isEmpty(text) ? value + "，这是一段语音测试！" : text, 2, null);
    }

    @Override
    public String getPromptText() {
        return "自然语音设置界面";
    }
}
