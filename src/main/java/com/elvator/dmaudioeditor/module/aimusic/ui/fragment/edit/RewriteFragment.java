/*
 * Builds the cover ("翻唱") screen: a list of setting rows that turns the user's choices into one
 * upload-cover request. fillListView decides which rows appear from two fields kept by the base
 * class: type (0 is the prompt-driven mode, 1 the custom mode) and instrumental. onCmdItemClicked
 * lets the base class handle a click first, then stores the audio source and persona picked in
 * child screens. It flips instrumental and gates the start button on a chosen source, a passing
 * checkError and a confirmed price. startGenerate turns the same fields into a JSON body for
 * uploadCover, and restoreFromRequestBody fills them back in from an earlier task's request body.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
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
import java.util.Objects;

/**
 * 翻唱页面
 */
public class RewriteFragment extends AIBaseMusicFragment implements AIMusicTaskEditable {
    /**
     * An empty audioSourcePath means no source is chosen; the start button refuses to proceed
     * until it is set, and its value is sent as uploadUrl.
     */
    private String audioSourcePath = "", audioSourceName = "";
    /**
     * A null or empty personaId means no persona; it is only sent in custom mode, and only when
     * non-empty.
     */
    private String personaId = null;
    private String personaName = "";

    public RewriteFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public RecognizerType findCurrentType() {
        // The same type is used for the price shown before generating and for the task list opened
        // after a successful submit.
        return RecognizerType.SONO_AI_UPLOAD_COVER;
    }

    @Override
    public void fillListView(List<ListItem> lst) {
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.help_guide, "翻唱说明", "保留现有音乐核心旋律的同时将音轨转换为新样式来覆盖音轨。适用于：对当前版本不满意，需要新版本、探索不同的演绎方式。"));
        // 1. 添加对应的DIY列表
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_audio_source, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_audio_source), Fusion.isEmpty(audioSourcePath) ? "未选择" : audioSourceName));
        // Any type other than 0 is labelled as custom mode, matching the else branch in
        // startGenerate.
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_type, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_type), this.type == 0 ? "灵感模式" : "自定义模式"));
        // Only the prompt-driven mode lists a prompt row; custom mode takes its text from the
        // lyrics row instead.
        if (type == 0) {
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_prompt, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_prompt), Fusion.isEmpty(prompt) ? "未设置，必填" : prompt));
        }
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_model, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_model), model.getTitle() + "，" + model.getDescription()));
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_tp, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_tp), instrumental?"纯音乐":"普通音乐"));
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_audio_weight, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_audio_weight), getAudioWeightDesc(), mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_audio_weight_description)));
        if (type == 1) {
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_song_name, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_song_name), Fusion.isEmpty(songName) ? "未设置，必填" : songName));
            // Lyrics are only asked for when the song has vocals, matching startGenerate, which
            // sends lyrics as prompt only when instrumental is false.
            if (!instrumental) {
                lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_lyrics, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_lyrics), Fusion.isEmpty(lyrics) ? "未设置，必填" : lyrics));
                addCopyrightLyricsSubmitEnhanceItemIfNeeded(lst);
            }
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_style, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_style), selectedStyles.isEmpty() ? "未选择，必选" : String.join("，", selectedStyles)));
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_negative_tags, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_negative_tags), negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles), mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_negative_tags_description)));
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_style_weight, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_style_weight), styleWeight + "%", mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_style_weight_description)));
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_weirdness_constraint, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_weirdness_constraint), weirdnessConstraint + "%", mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_weirdness_constraint_description)));
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_persona_select, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_persona_select), Fusion.isEmpty(personaName) ? "未选择（可选）" : personaName, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_persona_select_description)));
        }
        // sex indexes sex_list directly, so it must stay within that array's bounds; the row shows
        // only for vocal tracks in custom mode.
        if (!instrumental && type == 1) {
            lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_gender, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_gender), sex_list[sex], mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_gender_description)));
        }
        lst.add(new CmdListItem(com.elvator.dmaudioeditor.R.string.ai_music_start_rewrite, mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_start_rewrite)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        // The base handler runs before this switch, so every case below sees the fields as the
        // base class leaves them after its own handling of the same click.
        super.onCmdItemClicked(listItem);
        switch (listItem.cmdStrId) {
            case com.elvator.dmaudioeditor.R.string.ai_music_audio_source:
                // The chosen path and name arrive through the callback; the row text is updated in
                // place rather than rebuilding the list.
                mActivity.enter(new AudioSourceSelectFragment(mActivity, (audioPath, audioName) -> {
                                audioSourcePath = audioPath;
                                audioSourceName = audioName;
                                updateItem(com.elvator.dmaudioeditor.R.string.ai_music_audio_source, audioName, true);
                }));
                break;
            case com.elvator.dmaudioeditor.R.string.ai_music_persona_select:
                // 进入人声选择界面
                mActivity.enter(new SonoAiPersonaListFragment(mActivity, sonoAiPersona -> {
                    // A null result keeps the previously chosen persona unchanged.
                    if (sonoAiPersona == null) {
                        return;
                    }
                    RewriteFragment.this.personaId = sonoAiPersona.getPersonaId();
                    RewriteFragment.this.personaName = sonoAiPersona.getItem();
                }));
                break;
            case com.elvator.dmaudioeditor.R.string.ai_music_type:
                // When the mode is 0 after the base handler, the persona is cleared, because only
                // custom mode lists and sends it.
                if (type == 0) {
                    RewriteFragment.this.personaId = null;
                    RewriteFragment.this.personaName = "";
                }
                break;
            case com.elvator.dmaudioeditor.R.string.ai_music_tp:
                // 在"普通音乐"与"纯音乐"之间切换
                instrumental = !instrumental;
                // The clicked item's description is set before the refresh so the spoken
                // confirmation uses the new label.
                listItem.cmdDes = instrumental ? "纯音乐" : "普通音乐";
                Fusion.syncTTS("已切换为" + listItem.cmdDes);
                // The list must be rebuilt because fillListView adds the lyrics and gender rows
                // only when instrumental is false.
                refreshListView();
                break;
            case com.elvator.dmaudioeditor.R.string.ai_music_start_rewrite:
                // The checks run in order: a chosen source first, then the base class's
                // checkError, and only then the paid confirmation.
                if (Fusion.isEmpty(audioSourcePath)) {
                    Fusion.syncForceTTS("请先选择音频来源");
                    return;
                }
                if (!checkError()) {
                    return;
                }
                // The price comes from the application for this cover type, and generation starts
                // only when the user answers yes.
                ConfirmDialog.open(this, "即将为您按要求生成两首同旋律的翻唱音乐，需消耗"+AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_UPLOAD_COVER)+"个点币，是否确定生成？", yes->{
                    if (yes) {
                        startGenerate();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void startGenerate() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("uploadUrl", audioSourcePath);
        // Mode 0 sends only the prompt text. The custom branch sends title, styles, weights and an
        // optional persona.
        if (type == 0) {
            paramMap.put("customMode", false);
            paramMap.put("prompt", prompt);
        } else {
            paramMap.put("customMode", true);
            if (!instrumental) {
                // In custom mode the prompt key carries the lyrics, and it is left out entirely
                // for instrumental tracks.
                paramMap.put("prompt", lyrics);
            }
            putCopyrightLyricsSubmitEnhanceParam(paramMap);
            // Styles are joined with an ASCII comma and a space, unlike the full-width comma used
            // on screen. For example, [pop, rock] becomes "pop, rock", and an empty list becomes
            // "".
            paramMap.put("style", String.join(", ", selectedStyles));
            paramMap.put("negativeTags", String.join(", ", negativeStyles));
            paramMap.put("styleWeight", ToolUtil.get2Number(styleWeight)); // 风格匹配度
            paramMap.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
            paramMap.put("title", songName);
            paramMap.put("bigStyles", String.join(", ", selectedBigStyles));
            if (!Fusion.isEmpty(personaId)) {
                paramMap.put("personaId", personaId);
            }
        }
        // These keys are sent in both modes. The model is sent as its enum constant name.
        paramMap.put("audioWeight", ToolUtil.get2Number(audioWeight));
        paramMap.put("instrumental", instrumental);
        paramMap.put("model", model.name());
        paramMap.put("callBackUrl", "");
        // A sex of 0 omits vocalGender, 2 maps to "f" and any other nonzero value maps to "m".
        // This applies in both modes, even when the gender row is hidden.
        if (sex != 0) {
            paramMap.put("vocalGender", sex == 2 ? "f" : "m");
        }
        String gsonString = JSON.toJSONString(paramMap);

        // The loading text is "正在" followed by getPromptText.
        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> o) {
                // The screen is closed before the follow-up dialog, so the dialog and task list
                // are opened on the activity rather than on this fragment.
                RewriteFragment.this.back();
                // The heartbeat is started only after the server accepts the task.
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(RewriteFragment.this.mActivity, RewriteFragment.this.getPromptText() + "任务已提交，是否去任务中心中查看进度？", yes->{
                    if (yes) {
                        RewriteFragment.this.mActivity.enter(new AIMusicTaskListFragment(RewriteFragment.this.mActivity, RecognizerType.SONO_AI_UPLOAD_COVER, false, true));
                    }
                });
            }
        };
        AIMusicHttpMethods.getInstance().uploadCover(subscriber, gsonString, true);

    }

    @Override
    public String getPromptText() {
        // This text labels both the loading message and the success prompt.
        return mActivity.getString(com.elvator.dmaudioeditor.R.string.ai_music_rewrite);
    }

    /**
     * 从接口返回的任务 raw 恢复可编辑字段
     */
    @Override
    public void restoreFromRequestBody(String rawRequestBody) {
        // A null parse result returns early and leaves every field untouched.
        JSONObject o = AIMusicTaskRequestParser.parse(rawRequestBody);
        if (o == null) return;
        // Shared fields are restored by the base class first; the cover-specific fields below are
        // restored afterwards.
        restoreBaseMusicParams(o);
        String restoredPersonaId = o.getString("personaId");
        // When the restored persona differs, the shown name follows it; the id stands in for the name.
        if (!Objects.equals(restoredPersonaId, personaId)) {
            personaName = Fusion.isEmpty(restoredPersonaId) ? "" : restoredPersonaId;
        }
        // The id is always overwritten, even with null, so a task without a persona clears the
        // current one.
        personaId = restoredPersonaId;
        String url = o.getString("uploadUrl");
        // An empty or missing uploadUrl keeps the current source. Otherwise the name is read from
        // service_song_name, with the URL passed as the fallback.
        if (!Fusion.isEmpty(url)) {
            audioSourcePath = url;
            audioSourceName = AIMusicTaskRequestParser.getString(o, "service_song_name", url);
        }
    }
}
