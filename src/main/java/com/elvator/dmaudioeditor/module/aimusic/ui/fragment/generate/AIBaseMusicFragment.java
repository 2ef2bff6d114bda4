/*
 * Holds the shared settings for AI music generation screens and the click handling that edits
 * them. A command click opens a sub-fragment, an input dialog or the selector activity.
 * Sub-fragment and dialog callbacks write straight into the protected fields, while selector
 * results come back through onActivityResult, matched by request code. checkError checks those
 * fields against the current mode, and restoreBaseMusicParams refills them from a stored JSON
 * request. fillListView and startGenerate are empty here, and findCurrentType and getPromptText
 * return null and an empty string.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.AIMusicGenLanguage;
import com.elvator.dmaudioeditor.enums.AIMusicModel;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.LyricsInputFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.NegativeStyleSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.PromptOptimizeSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.StyleSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AIBaseMusicFragment extends BaseFragment {

    /**
     * Options for the vocal picker ("unspecified", "male", "female"); sex is set from the picked
     * item's entity, cast to int.
     */
    protected static final String[] sex_list = {"不指定", "男声", "女声"};
    /**
     * These codes tell the three selector results apart in onActivityResult, so they must stay
     * distinct.
     */
    protected static final int STYLE_WEIGHT_REQUEST_CODE = 9301;
    protected static final int WEIRDNESS_REQUEST_CODE = 9302;
    protected static final int AUDIO_WEIGHT_REQUEST_CODE = 9303;

    /**
     * 0 is inspiration mode and 1 is custom mode, matching the labels set on toggle; many checks
     * allow an action only when this is 1.
     */
    protected int type = 0;
    protected String songName = "";
    protected String prompt = "";
    protected AIMusicModel model = AIMusicModel.V6;
    protected String lyrics = "";
    protected List<String> selectedStyles = new ArrayList<>();
    protected List<String> selectedBigStyles = new ArrayList<>();
    protected List<String> negativeStyles = new ArrayList<>();
    /**
     * Percent values in 0..100, matching the selector ranges; audioWeight is shown as a ratio by
     * getAudioWeightDesc.
     */
    protected int styleWeight = 50;
    protected int weirdnessConstraint = 50;
    protected int audioWeight = 85;
    protected int sex = 0;
    protected boolean instrumental = false;
    protected AIMusicGenLanguage genLanguage = AIMusicGenLanguage.DEFAULT;
    /**
     * Shown only in custom, non-instrumental mode with lyrics present, and sent whenever the mode
     * is custom and not instrumental.
     */
    protected boolean copyrightLyricsSubmitEnhance = true;

    public AIBaseMusicFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(java.util.List<com.elvator.common.ListItem> listModel) {

    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.ai_music_type:
                // Flips between the two modes; cmdDes is updated before refreshListView so the
                // spoken and listed label match the new mode.
                type = type == 0 ? 1 : 0;
                item.cmdDes = type == 0 ? "灵感模式" : "自定义模式";
                Fusion.syncTTS("已切换为" + item.cmdDes);
                refreshListView();
                break;
            case R.string.ai_music_lyrics:
                // The lambda parameter shadows the field, hence the explicit this.lyrics in the
                // callback.
                mActivity.enter(new LyricsInputFragment(mActivity, lyrics, lyrics -> {
                    this.lyrics = lyrics;
                    refreshModel();
                }));
                break;
            case R.string.ai_music_model:
                // Each entry carries its enum constant as entity, which the pick callback casts
                // back to AIMusicModel.
                List models = new ArrayList<>();
                for (AIMusicModel model : AIMusicModel.values()) {
                    models.add(new BaseListItem(model.getTitle(), model.getDescription(), model));
                }
                mActivity.enter(new BaseListCommonFragment(mActivity, item1 -> {
                    this.model = (AIMusicModel) ((BaseListItem) item1).getEntity();
                    // The picker closes itself through back() once a choice is stored.
                    mActivity.back();
                }, models, "模型选择界面"));
                break;
            case R.string.ai_music_prompt:
                // findCurrentType returns null in this class; unlike the lyrics callback, this one
                // does not call refreshModel.
                mActivity.enter(new PromptOptimizeSelectFragment(mActivity, prompt, findCurrentType(), true, prompt -> {
                    this.prompt = prompt;
                }));
                break;
            case R.string.ai_music_style:
                // Both style lists are replaced together, so the broad and detailed selections
                // stay in step.
                mActivity.enter(new StyleSelectFragment(mActivity, selectedStyles, (bigStyles, styles) -> {
                    this.selectedStyles = styles;
                    this.selectedBigStyles = bigStyles;
                }));
                break;
            case R.string.ai_music_gender:
                mActivity.enter(new StringCommonFragment(mActivity, item1 -> {
                    this.sex = (int) ((BaseListItem) item1).getEntity();
                    mActivity.back();
                }, sex_list, "人声选择界面"));
                break;
            case R.string.ai_music_style_weight:
                // Return rather than break, so nothing opens outside custom mode; audio weight
                // below has no such check.
                if (type != 1) {
                    Fusion.syncForceTTS("只有自定义模式下才可设置风格强度");
                    return;
                }
                openPercentSelector("请设置风格强度，当前为", styleWeight, STYLE_WEIGHT_REQUEST_CODE);
                break;
            case R.string.ai_music_weirdness_constraint:
                if (type != 1) {
                    Fusion.syncForceTTS("只有自定义模式下才可设置怪异度");
                    return;
                }
                openPercentSelector("请设置怪异度，当前为", weirdnessConstraint, WEIRDNESS_REQUEST_CODE);
                break;
            case R.string.ai_music_audio_weight:
                openAudioWeightSelector("请设置音频影响力，当前为", audioWeight, AUDIO_WEIGHT_REQUEST_CODE);
                break;
            case R.string.ai_music_song_name:
                // The validator rejects empty names and names over 80 characters, and getMaxLength
                // caps input at the same 80.
                InputDialog.openInput(this, "请输入歌名", songName, 1, new Validator() {
                    @Override
                    public String isValid(String s) {
                        if (Fusion.isEmpty(s)) {
                            return "歌名不能为空";
                        } else if (s.length() > 80) {
                            return "歌名不能超过80个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "歌名不能为空，最多可输入80个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 80;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, str -> {
                    this.songName = str;
                    // updateItem rewrites only the song name row with the accepted text.
                    updateItem(R.string.ai_music_song_name, str);
                });
                break;
            case R.string.ai_music_gen_language:
                openGenLanguageSelect(item);
                break;
            case R.string.ai_music_negative_tags:
                if (type != 1) {
                    Fusion.syncForceTTS("只有自定义模式下才可设置排除风格");
                    return;
                }
                mActivity.enter(new NegativeStyleSelectFragment(mActivity, negativeStyles, styles -> {
                    // A null result becomes an empty list, so later code can use negativeStyles
                    // without a null check.
                    this.negativeStyles = styles == null ? new ArrayList<>() : styles;
                    refreshListView();
                }));
                break;
            case R.string.ai_music_copyright_lyrics_submit_enhance:
                // Toggles the flag; the label and the spoken text both use the new value.
                copyrightLyricsSubmitEnhance = !copyrightLyricsSubmitEnhance;
                item.cmdDes = copyrightLyricsSubmitEnhance ? "已开启" : "已关闭";
                Fusion.syncTTS(copyrightLyricsSubmitEnhance ? "已开启" : "已关闭");
                refreshModel();
                break;
        }
    }

    /**
     * Opens the selector with one slider from 0 to 100, starting at currentValue, with a "%"
     * suffix; the chosen value returns as "SelectResult1" under requestCode.
     */
    protected void openPercentSelector(String counterPrompt, int currentValue, int requestCode) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 0);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", currentValue);
        intent.putExtra("CounterPrompt1", "," + counterPrompt);
        intent.putExtra("PromptSuffix1", "%");
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same single 0..100 slider as openPercentSelector, but with multiplier 100 and no "%" suffix.
     */
    protected void openAudioWeightSelector(String counterPrompt, int currentValue, int requestCode) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 100);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", currentValue);
        intent.putExtra("CounterPrompt1", "," + counterPrompt);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Turns the stored percent into a two-decimal ratio, e.g. 85 / 100.0 = 0.85, giving "0.85".
     */
    protected String getAudioWeightDesc() {
        double ratio = audioWeight / 100.0;
        return String.format("%.2f", ratio);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector or missing data leaves every value unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == STYLE_WEIGHT_REQUEST_CODE) {
            // If "SelectResult1" is absent, the current value is kept as the default.
            styleWeight = data.getIntExtra("SelectResult1", styleWeight);
            updateItem(R.string.ai_music_style_weight, styleWeight + "%");
            Fusion.syncForceTTS("风格强度设置成功");
        } else if (requestCode == WEIRDNESS_REQUEST_CODE) {
            weirdnessConstraint = data.getIntExtra("SelectResult1", weirdnessConstraint);
            updateItem(R.string.ai_music_weirdness_constraint, weirdnessConstraint + "%");
            Fusion.syncForceTTS("怪异度设置成功");
        } else if (requestCode == AUDIO_WEIGHT_REQUEST_CODE) {
            audioWeight = data.getIntExtra("SelectResult1", audioWeight);
            updateItem(R.string.ai_music_audio_weight, getAudioWeightDesc());
            Fusion.syncForceTTS("音频影响力设置成功");
        }
    }

    public RecognizerType findCurrentType() {
        return null;
    }

    @Override
    public String getPromptText() {
        return "";
    }

    /**
     * Stops at the first failure, speaks its message and returns false. For example, type 1,
     * instrumental true, empty lyrics and empty styles passes the lyrics check and fails on
     * styles. Empty lyrics only matter in custom, non-instrumental mode.
     */
    public boolean checkError() {
        if (type == 1 && !instrumental && Fusion.isEmpty(lyrics)) {
            Fusion.syncTTS("歌词不能为空！");
            return false;
        }
        if (type == 0 && Fusion.isEmpty(prompt)) {
            Fusion.syncTTS("提示词不能为空！");
            return false;
        }
        if (type == 1 && Fusion.isEmpty(selectedStyles)) {
            Fusion.syncTTS("风格不能为空！");
            return false;
        }
        if (type == 1 && Fusion.isEmpty(songName)) {
            Fusion.syncForceTTS("歌名不能为空！");
            return false;
        }

        return true;
    }

    public void startGenerate() {

    }

    /**
     * The chosen generation language decides, through applyIfNeeded, how the source text is
     * changed.
     */
    protected String buildPromptForSubmit(String source) {
        return AIMusicGenLanguage.applyIfNeeded(genLanguage, source);
    }

    /**
     * Lists every AIMusicGenLanguage; picking one stores it, updates the row's description and
     * closes the picker without refreshing the list.
     */
    private void openGenLanguageSelect(final CmdListItem item) {
        List languages = new ArrayList<>();
        for (AIMusicGenLanguage language : AIMusicGenLanguage.values()) {
            languages.add(new BaseListItem(language.getDisplayName(), null, language));
        }
        mActivity.enter(new BaseListCommonFragment(mActivity, selected -> {
            genLanguage = (AIMusicGenLanguage) ((BaseListItem) selected).getEntity();
            item.cmdDes = genLanguage.getDisplayName();
            mActivity.back();
        }, languages, mActivity.getString(R.string.ai_music_gen_language)));
    }

    protected void addGenLanguageListItem(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.ai_music_gen_language, mActivity.getString(R.string.ai_music_gen_language), genLanguage.getDisplayName()));
    }

    /**
     * Same custom and non-instrumental condition as putCopyrightLyricsSubmitEnhanceParam, plus
     * non-empty lyrics.
     */
    protected boolean shouldShowCopyrightLyricsSubmitEnhance() {
        return type == 1 && !instrumental && !Fusion.isEmpty(lyrics);
    }

    protected void addCopyrightLyricsSubmitEnhanceItemIfNeeded(List<ListItem> listItems) {
        if (!shouldShowCopyrightLyricsSubmitEnhance()) {
            return;
        }
        listItems.add(new CmdListItem(
                R.string.ai_music_copyright_lyrics_submit_enhance,
                mActivity.getString(R.string.ai_music_copyright_lyrics_submit_enhance),
                copyrightLyricsSubmitEnhance ? "已开启" : "已关闭",
                mActivity.getString(R.string.ai_music_copyright_lyrics_submit_enhance_desc)));
    }

    protected void putCopyrightLyricsSubmitEnhanceParam(Map<String, Object> param) {
        // Unlike the display check, this does not require lyrics, so the flag is sent even when
        // lyrics are empty.
        if (type == 1 && !instrumental) {
            param.put("copyrightLyricsSubmitEnhance", copyrightLyricsSubmitEnhance);
        }
    }

    /**
     * Fields whose keys are absent or empty keep their current values, except sex, which is always
     * reassigned.
     */
    protected void restoreBaseMusicParams(JSONObject json) {
        if (json == null) {
            return;
        }

        Boolean customMode = json.getBoolean("customMode");
        if (customMode != null) {
            type = customMode ? 1 : 0;
        }
        // Read after customMode, so when both keys exist defaultParamFlag decides the mode.
        Boolean defaultParamFlag = json.getBoolean("defaultParamFlag");
        if (defaultParamFlag != null) {
            type = defaultParamFlag ? 1 : 0;
        }
        Boolean instrumentalFlag = json.getBoolean("instrumental");
        if (instrumentalFlag != null) {
            this.instrumental = instrumentalFlag;
        }
        String modelCode = json.getString("model");
        if (!Fusion.isEmpty(modelCode)) {
            this.model = AIMusicTaskRequestParser.parseModel(modelCode);
        }

        // Falls back to the current songName when "title" is not found.
        songName = AIMusicTaskRequestParser.getString(json, "title", songName);
        // Called even when "vocalGender" is missing, so sex is always replaced by whatever
        // parseSex returns.
        sex = AIMusicTaskRequestParser.parseSex(json.getString("vocalGender"));
        // containsKey keeps the current weight when the key is missing, and parseWeightPercent is
        // given it as the fallback.
        if (json.containsKey("styleWeight")) {
            styleWeight = AIMusicTaskRequestParser.parseWeightPercent(json.get("styleWeight"), styleWeight);
        }
        if (json.containsKey("weirdnessConstraint")) {
            weirdnessConstraint = AIMusicTaskRequestParser.parseWeightPercent(json.get("weirdnessConstraint"), weirdnessConstraint);
        }
        if (json.containsKey("audioWeight")) {
            audioWeight = AIMusicTaskRequestParser.parseWeightPercent(json.get("audioWeight"), audioWeight);
        }

        String style = json.getString("style");
        if (!Fusion.isEmpty(style)) {
            selectedStyles = AIMusicTaskRequestParser.splitCommaTags(style);
        }
        // Read after "style", so a non-empty "tags" value overrides it.
        String tags = json.getString("tags");
        if (!Fusion.isEmpty(tags)) {
            selectedStyles = AIMusicTaskRequestParser.splitCommaTags(tags);
        }
        String negativeTags = json.getString("negativeTags");
        if (!Fusion.isEmpty(negativeTags)) {
            negativeStyles = AIMusicTaskRequestParser.splitCommaTags(negativeTags);
        }
        String bigStyles = json.getString("bigStyles");
        if (!Fusion.isEmpty(bigStyles)) {
            selectedBigStyles = AIMusicTaskRequestParser.splitCommaTags(bigStyles);
        }
        if (json.containsKey("copyrightLyricsSubmitEnhance")) {
            copyrightLyricsSubmitEnhance = json.getBooleanValue("copyrightLyricsSubmitEnhance");
        }

        // Must run after type and instrumental are restored above, since they decide where the
        // text goes. Inspiration mode, or custom mode when instrumental, puts it in prompt;
        // otherwise it becomes lyrics. In every case the lyrics enhancement is stripped first.
        String promptText = json.getString("prompt");
        if (!Fusion.isEmpty(promptText)) {
            String cleanedPrompt = AIMusicTaskRequestParser.stripCopyrightLyricsEnhancement(promptText);
            if (type == 0) {
                prompt = cleanedPrompt;
            } else {
                if (!instrumental) {
                    lyrics = cleanedPrompt;
                } else {
                    prompt = cleanedPrompt;
                }
            }
        }
    }
}
