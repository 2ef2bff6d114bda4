/*
 * Builds the settings list for AI song or instrumental generation, lets the user edit it, and
 * submits the result as one JSON request. Either constructor seeds the shared generation state:
 * one restores it from a saved song, the other starts fresh with only the instrumental flag set.
 * fillListView turns that state into rows, and onCmdItemClicked reacts to taps after the base
 * class handles them. The start row validates, shows a price confirmation, and only then calls
 * startGenerate, which posts to one of two endpoints. restoreFromRequestBody rebuilds the state
 * from an earlier request body.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.SonoAiPersonaListFragment;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenerateMusicFragment extends AIBaseMusicFragment implements AIMusicTaskEditable {
    private String personaId = null;
    private String personaName = "";

    public GenerateMusicFragment(CommonListActivity activity, SonoAiSongInfo songInfo) {
        super(activity);
        // 编辑恢复模式
        this.instrumental = songInfo.isInstrumental();
        // A custom-mode song maps to type 1 and an inspiration-mode song to type 0, the same
        // values fillListView and startGenerate branch on.
        this.type = songInfo.isCustomMode() ? 1 : 0;
        this.prompt = songInfo.getTips();
        this.songName = songInfo.getName();
        this.lyrics = songInfo.getLyc();
        // Tags are split on ", ", the same separator startGenerate uses to join styles, so "pop,
        // rock" comes back as [pop, rock].
        this.selectedStyles = Fusion.isEmpty(songInfo.getTags()) ? new ArrayList<>() : Arrays.asList(songInfo.getTags().split(", "));
        // "m" gives 1, any other non-empty gender gives 2, and startGenerate maps these back, with
        // 2 sending "f" and 1 sending "m".
        this.sex = Fusion.isEmpty(songInfo.getVocalGender()) ? 0 : ("m".equals(songInfo.getVocalGender()) ? 1 : 2); // 0=未选, 1=男, 2=女
    }

    /**
     * Only the instrumental flag is set here, so every other setting keeps the value it already
     * has.
     */
    public GenerateMusicFragment(CommonListActivity activity, boolean instrumental) {
        super(activity);
        this.instrumental = instrumental;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // The help row text depends on whether lyrics are part of the output.
        if (instrumental) {
            listItems.add(new CmdListItem(R.string.help_guide, "生成纯音乐说明", "使用不同模型生成不带歌词的纯音乐。灵感模式下系统将根据提示词来随机生成纯音乐；自定义模式下可以自定义歌曲的名称、风格。"));
        } else {
            listItems.add(new CmdListItem(R.string.help_guide, "生成音乐说明", "使用不同模型生成带有歌词的音乐。灵感模式下系统将根据提示词来随机生成音乐；自定义模式下可以自定义歌曲的名称、歌词、风格。"));
        }
        listItems.add(new CmdListItem(R.string.ai_music_type, mActivity.getString(R.string.ai_music_type), type == 0 ? "灵感模式" : "自定义模式"));
        // Inspiration mode (type 0) asks only for a prompt and language; custom mode (type 1)
        // shows title, lyrics, styles, weights and persona instead.
        if (type == 0) {
            listItems.add(new CmdListItem(R.string.ai_music_prompt, mActivity.getString(R.string.ai_music_prompt), Fusion.isEmpty(prompt) ? "未设置，必填" : prompt));
            addGenLanguageListItem(listItems);
        }
        listItems.add(new CmdListItem(R.string.ai_music_model, mActivity.getString(R.string.ai_music_model), model.getTitle() + "，" + model.getDescription()));
        if (type == 1) {
            listItems.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name), Fusion.isEmpty(songName) ? "未设置，必填" : songName));
            // Lyrics rows appear only for vocal songs, matching startGenerate, which sends lyrics
            // only when instrumental is false.
            if (!instrumental) {
                listItems.add(new CmdListItem(R.string.ai_music_lyrics, mActivity.getString(R.string.ai_music_lyrics), Fusion.isEmpty(lyrics) ? "未设置，必填" : lyrics));
                addCopyrightLyricsSubmitEnhanceItemIfNeeded(listItems);
            }
            listItems.add(new CmdListItem(R.string.ai_music_style, mActivity.getString(R.string.ai_music_style), selectedStyles.isEmpty() ? "未选择，必选" : String.join("，", selectedStyles)));
            listItems.add(new CmdListItem(R.string.ai_music_negative_tags, mActivity.getString(R.string.ai_music_negative_tags), negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles), mActivity.getString(R.string.ai_music_negative_tags_description)));
            listItems.add(new CmdListItem(R.string.ai_music_style_weight, mActivity.getString(R.string.ai_music_style_weight), styleWeight + "%", mActivity.getString(R.string.ai_music_style_weight_description)));
            listItems.add(new CmdListItem(R.string.ai_music_weirdness_constraint, mActivity.getString(R.string.ai_music_weirdness_constraint), weirdnessConstraint + "%", mActivity.getString(R.string.ai_music_weirdness_constraint_description)));
            listItems.add(new CmdListItem(R.string.ai_music_persona_select, mActivity.getString(R.string.ai_music_persona_select), Fusion.isEmpty(personaName) ? "未选择（可选）" : personaName, mActivity.getString(R.string.ai_music_persona_select_description)));
        }

        // The gender row shows only for custom vocal songs, and sex indexes into sex_list for its
        // label.
        if (!instrumental && type == 1) {
            listItems.add(new CmdListItem(R.string.ai_music_gender, mActivity.getString(R.string.ai_music_gender),
                    sex_list[sex], mActivity.getString(R.string.ai_music_gender_description)));
        }
        listItems.add(new CmdListItem(R.string.ai_music_start_generate, mActivity.getString(R.string.ai_music_start_generate)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The base class runs first for every row, so this method adds only the persona, type and
        // start behaviour.
        super.onCmdItemClicked(item);
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.ai_music_persona_select) {
            // A null result from the persona list leaves the earlier selection in place.
            mActivity.enter(new SonoAiPersonaListFragment(mActivity, persona -> {
                if (persona == null) return;
                this.personaId = persona.getPersonaId();
                this.personaName = persona.getItem();
            }));
        } else if (cmdStrId == R.string.ai_music_type) {
            // When type reads 0 here, the persona is dropped, so a later switch back to custom
            // mode starts with none selected.
            if (type == 0) {
                personaId = null;
                personaName = "";
            }
        } else if (cmdStrId == R.string.ai_music_start_generate) {
            // A false result from checkError stops here, and no price dialog is shown.
            if (!checkError()) return;
            int generatePrice = AEApplication.getInstance().getAiMusicPriceByType(
                    instrumental ? RecognizerType.SONO_AI_GENERATE_INSTRUMENTAL : RecognizerType.SONO_AI_GENERATE
            );
            // startGenerate runs only when the user confirms the dialog showing this price.
            ConfirmDialog.open(this, getReportContent(generatePrice), b -> { if (b) startGenerate(); });
        }
    }


    @Override
    public void startGenerate() {
        Map<String, Object> param = new HashMap<>();
        // In inspiration mode the prompt goes through buildPromptForSubmit. In custom mode the
        // lyrics are sent under "prompt", and a custom instrumental request sends no prompt at
        // all.
        if (type == 0) {
            param.put("customMode", Boolean.FALSE);
            param.put("prompt", buildPromptForSubmit(prompt));
        } else {
            param.put("customMode", Boolean.TRUE);
            if (!instrumental) param.put("prompt", lyrics);
            putCopyrightLyricsSubmitEnhanceParam(param);
            // Lists are joined with ", ", so [pop, rock] becomes "pop, rock", which the saved-song
            // constructor can split back apart.
            param.put("style", String.join(", ", selectedStyles));
            param.put("negativeTags", String.join(", ", negativeStyles));
            param.put("styleWeight", ToolUtil.get2Number(styleWeight));
            param.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
            param.put("title", songName);
            param.put("bigStyles", String.join(", ", selectedBigStyles));
            // The personaId key is omitted entirely when no persona is chosen.
            if (!Fusion.isEmpty(personaId)) {
                param.put("personaId", personaId);
            }
        }
        // These keys are sent in both modes with the same fixed audioWeight and an empty callback
        // URL.
        param.put("audioWeight", 1);
        param.put("instrumental", instrumental);
        param.put("model", model.name());
        param.put("callBackUrl", "");

        // With sex 0 the vocalGender key is left out, so no gender is requested.
        if (sex != 0) param.put("vocalGender", sex == 2 ? "f" : "m");

        String body = JSON.toJSONString(param);

        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> stringDataResponse) {
                // The fragment leaves first, so the activity is captured to open the follow-up
                // dialog and the task list.
                GenerateMusicFragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                CommonListActivity activity = GenerateMusicFragment.this.mActivity;
                ConfirmDialog.open(activity, GenerateMusicFragment.this.getPromptText() + "任务已提交，是否去任务中心中查看进度？", b -> {
                    if (b) {
                        activity.enter(new AIMusicTaskListFragment(activity, instrumental ? RecognizerType.SONO_AI_GENERATE_INSTRUMENTAL : RecognizerType.SONO_AI_GENERATE, false, true));
                    }
                });
            }
        };
        // Both endpoints receive the same body, and only the instrumental flag decides which one
        // is called.
        if (instrumental) {
                AIMusicHttpMethods.getInstance().generateInstrumental(subscriber, body, true);
        } else {
            AIMusicHttpMethods.getInstance().generate(subscriber, body, true);
        }
    }

    @Override
    public String getPromptText() {
        // This text is used both in the progress message and in the submitted-task dialog.
        return instrumental ? mActivity.getString(R.string.ai_music_generate_pure_music) : mActivity.getString(R.string.ai_music_generate_music);
    }

    /**
     * The price is taken from the caller, and the message tells the user that two songs will be
     * produced.
     */
    public String getReportContent(int startGeneratePrice) {
        return instrumental ? "即将为您按要求生成两首不带歌词的纯音乐，需消耗" + startGeneratePrice + "个点币，是否确定生成？" : "即将为您按要求生成两首带歌词的音乐，需消耗" + startGeneratePrice + "个点币，是否确定生成？";
    }

    @Override
    public RecognizerType findCurrentType() {
        // This uses the same type mapping as the price lookup and the task-list navigation.
        return instrumental ? RecognizerType.SONO_AI_GENERATE_INSTRUMENTAL : RecognizerType.SONO_AI_GENERATE;
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        JSONObject json = AIMusicTaskRequestParser.parse(requestBody);
        // If parsing fails, the current settings stay as they are.
        if (json == null) return;
        restoreBaseMusicParams(json);
        // fastjson's getString returns null when the key is missing, which leaves personaName
        // empty on the next line.
        personaId = json.getString("personaId");
        // The request carries no persona name, so the id is shown in its place.
        personaName = Fusion.isEmpty(personaId) ? "" : personaId;
    }
}
