/*
 * Collects the settings for an AI sound-effect request as list rows, lets the user change each one
 * on a sub-screen, and submits them as a JSON body. fillListView builds the rows from the fields.
 * onCmdItemClicked dispatches on each row's string id to editors or selectors, which write the
 * fields and refresh the matching row through updateItem. submit turns the fields into the
 * request. restoreFromRequestBody does the reverse with a stored body, mapping tempo and key back
 * into the BPM mode and key mode that the display and submit code read.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.AIMusicModel;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.PromptOptimizeSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI音效创作。
 */
public class GenerateSoundEffectFragment extends BaseFragment implements AIMusicTaskEditable {

    /**
     * An empty prompt counts as not filled in: the row shows a placeholder and generation is
     * refused.
     */
    private String prompt = "";
    private AIMusicModel model = AIMusicModel.V6;
    private boolean soundLoop;
    /**
     * BPM 模式：默认 / 手动输入 / 预设 60~180。
     */
    private BpmMode bpmMode = BpmMode.DEFAULT;
    /**
     * Read only when bpmMode is MANUAL, but it is also the value pre-filled in the manual input
     * dialog, so it keeps the last typed or restored tempo.
     */
    private int manualBpm = 120;
    /**
     * 0 means no key, 1 means major and any other value means minor. soundKey holds the chosen
     * root, such as "C" or "Cm", and is reset to "Any" when keyMode is 0.
     */
    private int keyMode;
    private String soundKey = "Any";

    /**
     * DEFAULT sends no tempo at all. MANUAL uses manualBpm, and each P value stands for the fixed
     * tempo in its name, so the display, resolve and restore switches must all be changed
     * together.
     */
    private enum BpmMode {
        DEFAULT,
        MANUAL,
        P60,
        P80,
        P100,
        P120,
        P140,
        P160,
        P180
    }

    public GenerateSoundEffectFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    /**
     * Each row is keyed by its string resource id, which onCmdItemClicked switches on and
     * updateItem uses to find the row, and each description shows the current value.
     */
    @Override
    public void fillListView(List<ListItem> aimusicList) {
        aimusicList.add(new CmdListItem(R.string.ai_music_sound_effect_desc,
                mActivity.getString(R.string.ai_music_sound_effect_desc),
                Fusion.isEmpty(prompt) ? "点击输入，最多500字" : prompt));

        aimusicList.add(new CmdListItem(R.string.ai_music_model,
                mActivity.getString(R.string.ai_music_model),
                model.getTitle() + "，" + model.getDescription()));

        aimusicList.add(new CmdListItem(R.string.ai_music_sound_play_type,
                mActivity.getString(R.string.ai_music_sound_play_type),
                soundLoop ? "循环" : "单次音效"));

        aimusicList.add(new CmdListItem(R.string.ai_music_sound_bpm,
                mActivity.getString(R.string.ai_music_sound_bpm),
                getBpmDisplay()));

        aimusicList.add(new CmdListItem(R.string.ai_music_sound_key,
                mActivity.getString(R.string.ai_music_sound_key),
                getKeyDisplay()));

        // The generate row has no description because it holds no value.
        aimusicList.add(new CmdListItem(R.string.ai_music_start_generate,
                mActivity.getString(R.string.ai_music_start_generate)));

        aimusicList.add(new CmdListItem(R.string.help_guide,
                "帮助说明", mActivity.getString(R.string.ai_music_sound_effect_help_detail)));
    }

    /**
     * Builds the row text for the tempo: presets show just the number, and MANUAL adds a prefix so
     * that, for example, a typed 95 reads differently from a preset.
     */
    private String getBpmDisplay() {
        switch (bpmMode) {
            case MANUAL:
                return "手动：" + manualBpm;
            case P60:
                return "60";
            case P80:
                return "80";
            case P100:
                return "100";
            case P120:
                return "120";
            case P140:
                return "140";
            case P160:
                return "160";
            case P180:
                return "180";
            case DEFAULT:
            default:
                return "默认";
        }
    }

    /**
     * Returns -1 for DEFAULT so that submit, which only sends positive tempos, leaves soundTempo
     * out and the model picks the tempo.
     */
    private int resolveBpmValue() {
        switch (bpmMode) {
            case MANUAL:
                return manualBpm;
            case P60:
                return 60;
            case P80:
                return 80;
            case P100:
                return 100;
            case P120:
                return 120;
            case P140:
                return 140;
            case P160:
                return 160;
            case P180:
                return 180;
            case DEFAULT:
            default:
                return -1;
        }
    }

    /**
     * The root shown comes from soundKey, so it relies on openKeySelector and
     * restoreFromRequestBody setting keyMode and soundKey together.
     */
    private String getKeyDisplay() {
        if (keyMode == 0) {
            return "默认";
        }
        if (keyMode == 1) {
            return "大调 - " + soundKey;
        }
        return "小调 - " + soundKey;
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        super.onCmdItemClicked(cmdItem);
        switch (cmdItem.cmdStrId) {
            case R.string.ai_music_sound_effect_desc:
                // The prompt editor hands back the new text, and this fragment stores it and
                // refreshes its row. The lambda parameter shadows the field, which is why the
                // assignment uses this.
                mActivity.enter(new PromptOptimizeSelectFragment(mActivity, prompt,
                        RecognizerType.SONO_AI_GENERATE_SOUND, false, prompt -> {
                    this.prompt = prompt;
                    updateItem(R.string.ai_music_sound_effect_desc, prompt);
                }));
                break;
            case R.string.ai_music_model:
                // Every model enum value becomes a choice, with the enum itself stored as the item
                // entity and cast back when it is picked.
                List<BaseListItem> modelItems = new ArrayList<>();
                for (AIMusicModel value : AIMusicModel.values()) {
                    modelItems.add(new BaseListItem(value.getTitle(), value.getDescription(), value));
                }
                mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
                    model = (AIMusicModel) ((BaseListItem) o).getEntity();
                    // The picker is popped before the row is updated, so the refresh lands on this
                    // list.
                    mActivity.back();
                    updateItem(R.string.ai_music_model, model.getTitle() + "，" + model.getDescription());
                }, modelItems, "模型选择"));
                break;
            case R.string.ai_music_sound_play_type:
                // Toggles in place with no sub-screen, so the row text is set directly on the
                // clicked item and the list is redrawn with refreshModel instead of updateItem.
                soundLoop = !soundLoop;
                Fusion.syncTTS("已切换为" + (soundLoop ? "循环" : "单次音效"));
                cmdItem.cmdDes = soundLoop ? "循环" : "单次音效";
                refreshModel();
                break;
            case R.string.ai_music_sound_bpm:
                openBpmSelector();
                break;
            case R.string.ai_music_sound_key:
                openKeySelector();
                break;
            case R.string.ai_music_start_generate:
                // Checks run in order: prompt first, then key. Either one blocks the confirm
                // dialog and speaks the reason.
                if (Fusion.isEmpty(prompt)) {
                    Fusion.syncForceTTS("请填写音效描述");
                    return;
                }
                // Guards a major or minor mode left without a root, since submit would otherwise
                // send an empty soundKey.
                if (keyMode != 0 && Fusion.isEmpty(soundKey)) {
                    Fusion.syncForceTTS("请选择调性");
                    return;
                }
                // The price comes from the application's table for this task type, and submit runs
                // only if the user confirms.
                ConfirmDialog.open(this, "即将为您生成音效，需消耗"
                        + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_GENERATE_SOUND)
                        + "个点币，是否确定生成？", takeConfirm -> {
                    if (takeConfirm) {
                        submit();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The BPM choices carry their BpmMode as the entity. Picking MANUAL opens a number dialog, and
     * bpmMode changes only when valid input is accepted, so cancelling the dialog keeps the
     * previous mode.
     */
    private void openBpmSelector() {
        List<BaseListItem> bpmItems = new ArrayList<>();
        bpmItems.add(new BaseListItem("默认", "由模型决定节拍", BpmMode.DEFAULT));
        bpmItems.add(new BaseListItem("手动设置", "输入 1～300", BpmMode.MANUAL));
        bpmItems.add(new BaseListItem("60", null, BpmMode.P60));
        bpmItems.add(new BaseListItem("80", null, BpmMode.P80));
        bpmItems.add(new BaseListItem("100", null, BpmMode.P100));
        bpmItems.add(new BaseListItem("120", null, BpmMode.P120));
        bpmItems.add(new BaseListItem("140", null, BpmMode.P140));
        bpmItems.add(new BaseListItem("160", null, BpmMode.P160));
        bpmItems.add(new BaseListItem("180", null, BpmMode.P180));
        mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
            BpmMode selected = (BpmMode) ((BaseListItem) o).getEntity();
            mActivity.back();
            if (selected == BpmMode.MANUAL) {
                // The dialog is pre-filled with the current manualBpm, for example 120 on first
                // use.
                InputDialog.openInput(this, "请输入 BPM（1～300）", String.valueOf(manualBpm), 2, new Validator() {
                    @Override
                    public String isValid(String text) {
                        // Returns null when the text is acceptable and an error message otherwise.
                        // For example, "301" fails the range check, "abc" fails parsing and " 95 "
                        // is trimmed and accepted. Together with a maximum length of 3, this keeps
                        // input between 1 and 300.
                        if (Fusion.isEmpty(text)) {
                            return "不能为空";
                        }
                        try {
                            int value = Integer.parseInt(text.trim());
                            if (value < 1 || value > 300) {
                                return "请输入 1 到 300 之间的整数";
                            }
                            return null;
                        } catch (NumberFormatException e) {
                            return "请输入有效数字";
                        }
                    }

                    @Override
                    public String getLimitString() {
                        return "请输入 1～300 的整数";
                    }

                    @Override
                    public int getMaxLength() {
                        return 3;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, input -> {
                    // Parsing here cannot fail because the validator has already accepted the same
                    // trimmed text.
                    manualBpm = Integer.parseInt(input.trim());
                    bpmMode = BpmMode.MANUAL;
                    updateItem(R.string.ai_music_sound_bpm, getBpmDisplay());
                });
            } else {
                bpmMode = selected;
                updateItem(R.string.ai_music_sound_bpm, getBpmDisplay());
            }
        }, bpmItems, "BPM"));
    }

    /**
     * Key selection has two levels: first default, major or minor, then a root note. Default
     * resets at once. For major or minor, keyMode and soundKey change only when a note is picked,
     * so backing out of the note list keeps the old key.
     */
    private void openKeySelector() {
        List<BaseListItem> keyModeItems = new ArrayList<>();
        keyModeItems.add(new BaseListItem("默认", "不指定调性", 0));
        keyModeItems.add(new BaseListItem("大调", "选择具体大调", 1));
        keyModeItems.add(new BaseListItem("小调", "选择具体小调", 2));
        mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
            int mode = (Integer) ((BaseListItem) o).getEntity();
            // The mode list is popped before the note list is pushed, so backing out of the note
            // list returns here and not to the mode list.
            mActivity.back();
            if (mode == 0) {
                keyMode = 0;
                soundKey = "Any";
                updateItem(R.string.ai_music_sound_key, getKeyDisplay());
                return;
            }
            // The note arrays share index order, and the minor roots end in "m", which
            // restoreFromRequestBody later uses to tell minor from major.
            String[] notes = mode == 1 ? MAJOR_KEYS : MINOR_KEYS;
            List<BaseListItem> noteItems = new ArrayList<>();
            for (String note : notes) {
                noteItems.add(new BaseListItem(note, null, note));
            }
            mActivity.enter(new BaseListCommonFragment(mActivity, rootNote -> {
                BaseListItem selectedNote = (BaseListItem) rootNote;
                keyMode = mode;
                soundKey = (String) selectedNote.getEntity();
                mActivity.back();
                updateItem(R.string.ai_music_sound_key, getKeyDisplay());
            }, noteItems, mode == 1 ? "大调" : "小调"));
        }, keyModeItems, "调性"));
    }

    /**
     * Sends the prompt, the model enum name, the loop flag, an optional tempo, the key and an
     * empty callBackUrl. For example, P120 with no key gives soundTempo 120 and soundKey "Any",
     * while DEFAULT leaves soundTempo out.
     */
    private void submit() {
        Map<String, Object> data = new HashMap<>();
        data.put("prompt", prompt);
        data.put("model", model.name());
        data.put("soundLoop", soundLoop);
        int bpm = resolveBpmValue();
        if (bpm > 0) {
            data.put("soundTempo", bpm);
        }
        // Sends "Any" whenever no key mode is set, whatever soundKey holds.
        data.put("soundKey", keyMode == 0 ? "Any" : soundKey);
        data.put("callBackUrl", "");

        String body = JSON.toJSONString(data);
        AIMusicHttpMethods.getInstance()
                .generateSounds(new BaseSubscriber<DataResponse<String>>(mActivity, "正在提交生成音效") {
                    @Override
                    protected void onSuccessful(DataResponse<String> data) {
                        // On success this screen is closed, the completion heartbeat is started so
                        // the task gets tracked, and the user is offered the sound task list.
                        GenerateSoundEffectFragment.this.back();
                        TaskCompletionChecker.getInstance().startHeartbeat();
                        ConfirmDialog.open(GenerateSoundEffectFragment.this.mActivity,
                                "生成音效任务已提交，是否前往任务中心查看进度？", takeConfirm -> {
                            if (takeConfirm) {
                                GenerateSoundEffectFragment.this.mActivity.enter(new AIMusicTaskListFragment(
                                        GenerateSoundEffectFragment.this.mActivity,
                                        RecognizerType.SONO_AI_GENERATE_SOUND, false, true));
                            }
                        });
                    }
                }, body, false);
    }

    /**
     * Reads back a body built by submit. When the body cannot be parsed nothing changes, and
     * missing fields keep their current values.
     */
    @Override
    public void restoreFromRequestBody(String requestBody) {
        JSONObject json = AIMusicTaskRequestParser.parse(requestBody);
        if (json == null) {
            return;
        }
        prompt = AIMusicTaskRequestParser.getString(json, "prompt", prompt);
        String modelValue = json.getString("model");
        if (!Fusion.isEmpty(modelValue)) {
            model = AIMusicTaskRequestParser.parseModel(modelValue);
        }
        Boolean loop = json.getBoolean("soundLoop");
        if (loop != null) {
            soundLoop = loop;
        }
        // Preset tempos map back to their preset mode and any other positive tempo becomes MANUAL.
        // manualBpm is set in every case, so 120 gives P120 with a pre-fill of 120, and 95 gives
        // MANUAL 95. A missing or non-positive tempo leaves the BPM state untouched.
        Integer tempo = json.getInteger("soundTempo");
        if (tempo != null && tempo > 0) {
            manualBpm = tempo;
            switch (tempo) {
                case 60:
                    bpmMode = BpmMode.P60;
                    break;
                case 80:
                    bpmMode = BpmMode.P80;
                    break;
                case 100:
                    bpmMode = BpmMode.P100;
                    break;
                case 120:
                    bpmMode = BpmMode.P120;
                    break;
                case 140:
                    bpmMode = BpmMode.P140;
                    break;
                case 160:
                    bpmMode = BpmMode.P160;
                    break;
                case 180:
                    bpmMode = BpmMode.P180;
                    break;
                default:
                    bpmMode = BpmMode.MANUAL;
                    manualBpm = tempo;
                    break;
            }
        }
        // An empty key or "Any" in any letter case clears the key. Otherwise a trailing "m" means
        // minor, so "F#m" gives mode 2 and "F#" gives mode 1, and the text is kept as given even
        // if it is not in the arrays.
        String key = json.getString("soundKey");
        if (Fusion.isEmpty(key) || "Any".equalsIgnoreCase(key)) {
            keyMode = 0;
            soundKey = "Any";
        } else {
            if (key.endsWith("m")) {
                keyMode = 2;
            } else {
                keyMode = 1;
            }
            soundKey = key;
        }
    }

    /**
     * Returns the fixed label for this screen.
     */
    @Override
    public String getPromptText() {
        return "生成音效";
    }

    /**
     * The twelve roots in ascending semitone order, written with sharps. MINOR_KEYS repeats them
     * with the "m" suffix.
     */
    private static final String[] MAJOR_KEYS = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
    };
    private static final String[] MINOR_KEYS = {
            "Cm", "C#m", "Dm", "D#m", "Em", "Fm", "F#m", "Gm", "G#m", "Am", "A#m", "Bm"
    };
}
