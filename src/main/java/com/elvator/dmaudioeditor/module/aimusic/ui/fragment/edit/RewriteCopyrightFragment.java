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
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewriteCopyrightFragment extends AIBaseMusicFragment implements AIMusicTaskEditable {
    /**
     * Empty strings mean no source has been chosen; every check on these three uses Fusion.isEmpty
     * rather than null.
     */
    private String coverTaskId = "";
    private String coverClipId = "";
    private String audioSourceName = "";

    /**
     * Stays null unless a persona is picked or restored; startGenerate adds "personaId" only when
     * it is non-empty, and only in custom mode.
     */
    private String personaId = null;
    private String personaName = "";

    public RewriteCopyrightFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public RecognizerType findCurrentType() {
        // The same RecognizerType is reused for the price lookup, the submit call and the
        // task-list filter, so changing it changes all three.
        return RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_COVER;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.help_guide, mActivity.getString(R.string.ai_music_copyright_rewrite_guide_title), mActivity.getString(R.string.ai_music_copyright_rewrite_guide_desc)));
        // The row shows the "not selected" text until a clip id exists, even if a name was stored
        // without one.
        list.add(new CmdListItem(R.string.ai_music_audio_source, mActivity.getString(R.string.ai_music_audio_source), Fusion.isEmpty(coverClipId) ? "未选择" : audioSourceName));
        list.add(new CmdListItem(R.string.ai_music_type, mActivity.getString(R.string.ai_music_type), type == 0 ? "灵感模式" : "自定义模式"));
        // Rows depend on type and instrumental, so any toggle of either must be followed by
        // refreshListView for rows to appear or vanish.
        if (type == 0) {
            list.add(new CmdListItem(R.string.ai_music_prompt, mActivity.getString(R.string.ai_music_prompt), Fusion.isEmpty(prompt) ? "未设置，必填" : prompt));
            addGenLanguageListItem(list);
        }
        list.add(new CmdListItem(R.string.ai_music_model, mActivity.getString(R.string.ai_music_model), model.getTitle() + "，" + model.getDescription()));
        list.add(new CmdListItem(R.string.ai_music_tp, mActivity.getString(R.string.ai_music_tp), instrumental ? "纯音乐" : "普通音乐"));
        list.add(new CmdListItem(R.string.ai_music_audio_weight, mActivity.getString(R.string.ai_music_audio_weight), getAudioWeightDesc(), mActivity.getString(R.string.ai_music_audio_weight_description)));
        if (type == 1) {
            list.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name), Fusion.isEmpty(songName) ? "未设置，必填" : songName));
            if (!instrumental) {
                list.add(new CmdListItem(R.string.ai_music_lyrics, mActivity.getString(R.string.ai_music_lyrics), Fusion.isEmpty(lyrics) ? "未设置，必填" : lyrics));
                addCopyrightLyricsSubmitEnhanceItemIfNeeded(list);
            }
            // Styles are joined with a full-width comma for display, but startGenerate joins them
            // with ", " for the request.
            list.add(new CmdListItem(R.string.ai_music_style, mActivity.getString(R.string.ai_music_style), selectedStyles.isEmpty() ? "未选择，必选" : String.join("，", selectedStyles)));
            list.add(new CmdListItem(R.string.ai_music_negative_tags, mActivity.getString(R.string.ai_music_negative_tags), negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles), mActivity.getString(R.string.ai_music_negative_tags_description)));
            list.add(new CmdListItem(R.string.ai_music_style_weight, mActivity.getString(R.string.ai_music_style_weight), styleWeight + "%", mActivity.getString(R.string.ai_music_style_weight_description)));
            list.add(new CmdListItem(R.string.ai_music_weirdness_constraint, mActivity.getString(R.string.ai_music_weirdness_constraint), weirdnessConstraint + "%", mActivity.getString(R.string.ai_music_weirdness_constraint_description)));
        }
        if (!instrumental && type == 1) {
            // sex indexes sex_list directly, so it must stay within that array's bounds.
            list.add(new CmdListItem(R.string.ai_music_gender, mActivity.getString(R.string.ai_music_gender), sex_list[sex], mActivity.getString(R.string.ai_music_gender_description)));
        }
        list.add(new CmdListItem(R.string.ai_music_start_copyright_rewrite, mActivity.getString(R.string.ai_music_start_copyright_rewrite)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The base handler runs first, so the cases below see type and other inherited fields as
        // it left them.
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.ai_music_start_copyright_rewrite:
                // Both ids are required because startGenerate sends them as the cover source;
                // without them nothing is submitted.
                if (Fusion.isEmpty(coverTaskId) || Fusion.isEmpty(coverClipId)) {
                    Fusion.syncForceTTS("请先选择音频来源");
                    return;
                }
                if (!checkError()) return;
                // The cost shown is fetched per call from the application for this recognizer
                // type, and startGenerate runs only when the user confirms.
                ConfirmDialog.open(this,
                        "即将为您按要求生成两首同旋律的参考作品的翻唱音乐，" +
                                "需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_COVER) + "个点币，" +
                                "是否确定生成？", yes -> {
                            if (yes) startGenerate();
                        });
                break;
            case R.string.ai_music_audio_source:
                mActivity.enter(new AudioSourceSelectFragment(mActivity, new AudioSourceSelectFragment.AudioSourceSelectCallback() {
                    @Override
                    public void onDomesticAudioSelected(String taskId, String clipId, String audioName) {
                        // Only this callback stores a source; the three fields are replaced
                        // together so name and ids always describe the same clip.
                        coverTaskId = taskId;
                        coverClipId = clipId;
                        audioSourceName = audioName;
                        updateItem(R.string.ai_music_audio_source, audioSourceName, null, 0, true);
                    }

                    @Override
                    public void onAudioSourceSelected(String filePath, String fileName) {
                    }
                }, true));
                break;

            case R.string.ai_music_type:
                // A type of 0 clears the persona so that a later switch back to custom mode does
                // not silently reuse the old one.
                if (type == 0) {
                    // 切换到灵感模式时重置人声信息
                    personaId = null;
                    personaName = "";
                }
                break;

            case R.string.ai_music_persona_select:
                mActivity.enter(new SonoAiPersonaListFragment(mActivity, (persona) -> {
                    // A null persona, which presumably means the picker was left without choosing,
                    // keeps the previous persona.
                    if (persona == null) return;
                    personaId = persona.getPersonaId();
                    personaName = persona.getItem();
                }));
                break;
            case R.string.ai_music_tp:
                // Flipping instrumental also rewrites this row's description in place, and
                // refreshListView then rebuilds the list so the lyrics and gender rows follow the
                // new value.
                instrumental = !instrumental;
                item.cmdDes = instrumental ? "纯音乐" : "普通音乐";
                Fusion.syncTTS("已切换为" + item.cmdDes);
                refreshListView();
                break;
        }
    }

    @Override
    public void startGenerate() {
        // 动态构建参数，只包含必要的参数
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("taskId", coverTaskId);
        parameters.put("clipId", coverClipId);
        parameters.put("service_song_name", audioSourceName);
        // In inspiration mode the prompt goes through buildPromptForSubmit; in custom mode
        // "prompt" carries the lyrics instead, and only when not instrumental, so an instrumental
        // custom request has no "prompt" key.
        if (type == 0) {
            parameters.put("customMode", false);
            parameters.put("prompt", buildPromptForSubmit(prompt));
        } else {
            parameters.put("customMode", true);
            if (!instrumental) {
                parameters.put("prompt", lyrics);
            }
            putCopyrightLyricsSubmitEnhanceParam(parameters);
            parameters.put("style", String.join(", ", selectedStyles));
            parameters.put("negativeTags", String.join(", ", negativeStyles));
            // Both percentage values are passed through ToolUtil.get2Number before sending, as is
            // audioWeight below.
            parameters.put("styleWeight", ToolUtil.get2Number(styleWeight));
            parameters.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
            parameters.put("title", songName);
            parameters.put("bigStyles", String.join(", ", selectedBigStyles));
            if (!Fusion.isEmpty(personaId)) {
                parameters.put("personaId", personaId);
            }
        }
        parameters.put("audioWeight", ToolUtil.get2Number(audioWeight));
        parameters.put("instrumental", instrumental);
        parameters.put("model", model.name());
        // A sex value of 0 sends no gender; 2 maps to "f" and any other non-zero value maps to
        // "m", for example 1 gives "m".
        if (sex != 0) {
            parameters.put("vocalGender", sex == 2 ? "f" : "m");
        }

        String requestBody = JSON.toJSONString(parameters);

        // The progress text is "正在" followed by the fragment's prompt text; only the success path
        // is overridden here.
        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> data) {
                // The form is left before the heartbeat starts and the follow-up dialog opens, so
                // the task list, if chosen, is entered from the previous screen.
                RewriteCopyrightFragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(RewriteCopyrightFragment.this.mActivity, RewriteCopyrightFragment.this.getPromptText() + "任务已提交，是否去任务中心中查看进度？", yes -> {
                    if (yes) {
                        RewriteCopyrightFragment.this.mActivity.enter(new AIMusicTaskListFragment(RewriteCopyrightFragment.this.mActivity, RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_COVER, false, true));
                    }
                });
            }
        };
        AIMusicHttpMethods.getInstance().cnSubmitMusic(subscriber, requestBody, true, RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_COVER);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_copyright_rewrite);
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        // A body that cannot be parsed returns early and leaves every field as it was.
        JSONObject jsonObject = AIMusicTaskRequestParser.parse(requestBody);
        if (jsonObject == null) return;
        restoreBaseMusicParams(jsonObject);
        // A missing key leaves personaId null here, which matches the "not chosen" state used by
        // startGenerate.
        personaId = jsonObject.getString("personaId");
        coverTaskId = jsonObject.getString("taskId");
        coverClipId = jsonObject.getString("clipId");
        // Bodies that use the snake_case keys "task_id" or "cover_clip_id" are accepted as a
        // fallback when the camelCase keys are absent or empty.
        if (Fusion.isEmpty(coverTaskId)) {
            coverTaskId = jsonObject.getString("task_id");
        }
        if (Fusion.isEmpty(coverClipId)) {
            coverClipId = jsonObject.getString("cover_clip_id");
        }
        // The display name is read from "service_song_name" with coverClipId as the fallback. It
        // is not touched when no clip id was found.
        if (!Fusion.isEmpty(coverClipId)) {
            audioSourceName = AIMusicTaskRequestParser.getString(jsonObject, "service_song_name", coverClipId);
        }
    }
}
