/*
 * Collects the settings for extending an uploaded or selected piece of music from a chosen time
 * point, then submits them as a JSON request. fillListView renders the form rows from the
 * fragment's fields and the base class's shared music settings, and onCmdItemClicked updates those
 * fields or opens pickers whose callbacks write back into them. The start time arrives separately
 * as a PosSelectEvent through rxBusEvent. Submitting goes through source, base and time checks,
 * then a price confirmation, then startGenerate. restoreFromRequestBody refills the same fields
 * from an earlier request body.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.AIBaseMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.SonoAiPersonaListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.AudioSourceSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.PosSelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AIMusicTaskEditable so that a stored task request can be loaded back into this form
 * through restoreFromRequestBody.
 */
public class UploadExtendFragment extends AIBaseMusicFragment implements AIMusicTaskEditable {

    /**
     * Holds either a local file path or an http(s) URL, which selectTimePos tells apart; it is
     * sent as uploadUrl, and while it is empty both time selection and submission are refused.
     */
    private String audioSourcePath = "";
    private String audioSourceName = "";
    /**
     * Stays null when no persona is chosen; it is only sent in custom mode and only when
     * non-empty.
     */
    private String personaId = null;
    private String personaName = "";
    /**
     * Start position in milliseconds, where 0 means unset; submission is blocked at 0, and picking
     * a new audio source resets it to 0.
     */
    private long continueAtMs = 0;

    public UploadExtendFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to PosSelectEvent so that rxBusEvent receives the chosen time positions.
        addObservable(PosSelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        super.rxBusEvent(object);
        if (object instanceof PosSelectEvent) {
            PosSelectEvent posSelectEvent = (PosSelectEvent) object;
            // Stores the position and refreshes only the continue-at row instead of rebuilding the
            // whole list.
            this.continueAtMs = posSelectEvent.getPosition();
            updateItem(R.string.ai_music_continue_at, getContinueAtDesc(), true);
        }
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide,"上传并扩展音乐说明", "上传或选择一段音乐，并在指定时间点开始进行扩展生成。适用于：延长歌曲、补全尾奏、扩展氛围段落等。"));

        // Shows the source name only once a path is set, so a name left over without a path still
        // displays as not selected.
        items.add(new CmdListItem(R.string.ai_music_audio_source, mActivity.getString(R.string.ai_music_audio_source),
                Fusion.isEmpty(audioSourcePath) ? "未选择" : audioSourceName));
        items.add(new CmdListItem(R.string.ai_music_type, mActivity.getString(R.string.ai_music_type),
                this.type == 0 ? "灵感模式" : "自定义模式"));
        // Inspiration mode (type 0) shows only the prompt and the language rows.
        if (type == 0) {
            items.add(new CmdListItem(R.string.ai_music_prompt, mActivity.getString(R.string.ai_music_prompt),
                    Fusion.isEmpty(prompt) ? "未设置，必填" : prompt));
            addGenLanguageListItem(items);
        }
        items.add(new CmdListItem(R.string.ai_music_model, mActivity.getString(R.string.ai_music_model),
                model.getTitle() + "，" + model.getDescription()));
        items.add(new CmdListItem(R.string.ai_music_tp, mActivity.getString(R.string.ai_music_tp),
                instrumental ? "纯音乐" : "普通音乐"));
        items.add(new CmdListItem(R.string.ai_music_audio_weight, mActivity.getString(R.string.ai_music_audio_weight),
                getAudioWeightDesc(), mActivity.getString(R.string.ai_music_audio_weight_description)));
        // Custom mode (type 1) adds the detailed rows; the lyrics and gender rows are left out for
        // instrumental tracks.
        if (type == 1) {
            items.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name),
                    Fusion.isEmpty(songName) ? "未设置，必填" : songName));
            if (!instrumental) {
                items.add(new CmdListItem(R.string.ai_music_lyrics, mActivity.getString(R.string.ai_music_lyrics),
                        !Fusion.isEmpty(lyrics) ? lyrics : "未设置，必填"));
                addCopyrightLyricsSubmitEnhanceItemIfNeeded(items);
            }
            items.add(new CmdListItem(R.string.ai_music_style, mActivity.getString(R.string.ai_music_style),
                    selectedStyles.isEmpty() ? "未选择，必选" : String.join("，", selectedStyles)));
            items.add(new CmdListItem(R.string.ai_music_negative_tags, mActivity.getString(R.string.ai_music_negative_tags),
                    negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles),
                    mActivity.getString(R.string.ai_music_negative_tags_description)));
            items.add(new CmdListItem(R.string.ai_music_style_weight, mActivity.getString(R.string.ai_music_style_weight),
                    styleWeight + "%", mActivity.getString(R.string.ai_music_style_weight_description)));
            items.add(new CmdListItem(R.string.ai_music_weirdness_constraint, mActivity.getString(R.string.ai_music_weirdness_constraint),
                    weirdnessConstraint + "%", mActivity.getString(R.string.ai_music_weirdness_constraint_description)));
            items.add(new CmdListItem(R.string.ai_music_persona_select, mActivity.getString(R.string.ai_music_persona_select),
                    !Fusion.isEmpty(personaName) ? personaName : "未选择（可选）", mActivity.getString(R.string.ai_music_persona_select_description)));
            if (!instrumental) {
                items.add(new CmdListItem(R.string.ai_music_gender, mActivity.getString(R.string.ai_music_gender),
                        sex_list[sex], mActivity.getString(R.string.ai_music_gender_description)));
            }
        }
        // Any positive position shows its description; 0 shows the required hint.
        items.add(new CmdListItem(R.string.ai_music_continue_at, mActivity.getString(R.string.ai_music_continue_at),
                continueAtMs > 0 ? getContinueAtDesc() : "未设置，必填（秒）", "可进入播放界面右滑选择开始扩展的时间点。"));
        items.add(new CmdListItem(R.string.ai_music_start_extend, mActivity.getString(R.string.ai_music_start_extend)));
    }

    @Override
    public RecognizerType findCurrentType() {
        return RecognizerType.SONO_AI_UPLOAD_EXTEND;
    }

    private String getContinueAtDesc() {
        // Rounds to whole seconds; for example, 83600 ms gives 83.6, which rounds to 84, and the
        // result is "84 秒（" followed by the TimeUtil formatting and "）".
        return "" + Math.round(continueAtMs / 1000.0) + " 秒（" + TimeUtil.formatTimeTaskInMs(continueAtMs) + "）";
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.ai_music_audio_source:
                // The callback clears continueAtMs because a time point chosen for the previous
                // audio would not fit the new one.
                mActivity.enter(new AudioSourceSelectFragment(mActivity, (path, name) -> {
                    this.audioSourcePath = path;
                    this.audioSourceName = name;
                    this.continueAtMs = 0;
                }));
                break;
            case R.string.ai_music_continue_at:
                // Passes the current position so the player can open at the point that was already
                // chosen.
                selectTimePos(continueAtMs);
                break;
            case R.string.ai_music_persona_select:
                mActivity.enter(new SonoAiPersonaListFragment(mActivity, (persona) -> {
                    // A null result leaves the previously chosen persona in place.
                    if (persona == null) {
                        return;
                    }
                    this.personaId = persona.getPersonaId();
                    this.personaName = persona.getItem();
                }));
                break;
            case R.string.ai_music_start_extend:
                // The checks run in order: the source, then the base class's checkError, then the
                // time point; each failure stops before the paid confirmation dialog, and the
                // first and last failures also announce themselves by TTS.
                if (Fusion.isEmpty(audioSourcePath)) {
                    Fusion.syncForceTTS("请先选择音频来源");
                    return;
                }
                if (!checkError()) {
                    return;
                }
                if (continueAtMs == 0) {
                    Fusion.syncForceTTS("请先选择开始扩展的时间点（秒）");
                    return;
                }
                // The price is looked up for this task type, and startGenerate runs only when the
                // user confirms.
                ConfirmDialog.open(this, "即将为您按要求扩展音乐，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_UPLOAD_EXTEND) + "个点币，是否确定生成？", (clickOk) -> {
                    if (clickOk) {
                        startGenerate();
                    }
                });
                break;
            case R.string.ai_music_tp:
                // Updates the row text in place and speaks it, then refreshes the list because
                // instrumental decides whether the lyrics and gender rows appear.
                instrumental = !instrumental;
                item.cmdDes = instrumental ? "纯音乐" : "普通音乐";
                Fusion.syncTTS("已切换为" + item.cmdDes);
                refreshListView();
                break;
            case R.string.ai_music_type:
                // This runs after super.onCmdItemClicked, so it reads type as it is after the base
                // handling; in inspiration mode the persona is cleared because it is neither shown
                // nor sent.
                if (type == 0) {
                    personaId = null;
                    personaName = "";
                }
                break;
        }
    }

    @Override
    public void startGenerate() {
        Map<String, Object> params = new HashMap<>();
        params.put("uploadUrl", audioSourcePath);
        // True marks a custom-mode request.
        params.put("defaultParamFlag", type == 1);
        params.put("model", model.name());
        params.put("instrumental", instrumental);
        // Sends the same whole-second rounding that the label shows; for example, 2500 ms is sent
        // as 3.
        params.put("continueAt", (int) Math.round(continueAtMs / 1000.0));
        params.put("audioWeight", ToolUtil.get2Number(audioWeight));
        if (type == 0) {
            params.put("prompt", buildPromptForSubmit(prompt));
        } else {
            // In custom mode the prompt field carries the lyrics for vocal tracks and the prompt
            // text for instrumental tracks.
            params.put("prompt", instrumental ? prompt : lyrics);
            putCopyrightLyricsSubmitEnhanceParam(params);
            // Joins with ", " for the request, while the form row joins the same lists with a
            // full-width comma.
            params.put("style", String.join(", ", selectedStyles));
            params.put("negativeTags", String.join(", ", negativeStyles));
            params.put("styleWeight", ToolUtil.get2Number(styleWeight));
            params.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
            params.put("title", songName);
            if (!Fusion.isEmpty(personaId)) {
                params.put("personaId", personaId);
            }
            // Gender is sent only for vocal tracks with a non-zero sex index: index 2 maps to "f"
            // and any other non-zero index maps to "m".
            if (!instrumental && sex != 0) {
                params.put("vocalGender", sex == 2 ? "f" : "m");
            }
        }
        String json = JSON.toJSONString(params);

        // The subscriber shows the "正在" progress text while the request runs; on success it leaves
        // this form, starts the completion heartbeat and offers to open the task list filtered to
        // upload-extend tasks.
        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> o) {
                back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(mActivity, getPromptText() + "任务已提交，是否去任务中心中查看进度？", res -> {
                    if (res) {
                        mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SONO_AI_UPLOAD_EXTEND, false, true));
                    }
                });
            }
        };
        AIMusicHttpMethods.getInstance().uploadExtend(subscriber, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_upload_extend);
    }

    private void selectTimePos(long pos) {
        if (Fusion.isEmpty(audioSourcePath)) {
            Fusion.syncForceTTS("请先选择音频来源");
            return;
        }
        File psFile = new File(audioSourcePath);
        // An existing local file is checked first and opened in player mode 0; failing that, an
        // http or https URL is opened in mode 1; anything else is announced as missing.
        if (psFile.exists()) {
            // 本地文件
            PlayUiActivity.intentActivity(getBaseActivity(), audioSourceName, audioSourcePath, 0, pos, true);
        } else if (audioSourcePath.startsWith("http://") || audioSourcePath.startsWith("https://")) {
            // 网络文件
            PlayUiActivity.intentActivity(getBaseActivity(), audioSourceName, audioSourcePath, 1, pos, true);
        } else {
            Fusion.syncForceTTS("所选音频文件不存在");
        }
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        JSONObject root = AIMusicTaskRequestParser.parse(requestBody);
        if (root == null) {
            return;
        }
        // The base class restores the shared settings first; the fields below are the ones
        // specific to this form.
        restoreBaseMusicParams(root);
        this.personaId = root.getString("personaId");
        // Only the persona id is in the request body, so the id doubles as the display name, and
        // the name is empty when there is no id.
        this.personaName = Fusion.isEmpty(this.personaId) ? "" : this.personaId;
        String uploadUrl = root.getString("uploadUrl");
        if (!Fusion.isEmpty(uploadUrl)) {
            this.audioSourcePath = uploadUrl;
            // The display name comes from service_song_name and falls back to the URL itself.
            this.audioSourceName = AIMusicTaskRequestParser.getString(root, "service_song_name", uploadUrl);
        }
        // The parser converts the stored seconds back to milliseconds; when the key is absent, the
        // current value is kept.
        if (root.containsKey("continueAt")) {
            this.continueAtMs = AIMusicTaskRequestParser.secondsToMs(root.get("continueAt"));
        }
    }
}
