/*
 * Builds a list-based form for an AI task that adds vocals to an uploaded accompaniment track,
 * then submits it. fillListView renders one row per setting from the fragment's fields.
 * onCmdItemClicked routes each row to a child fragment, an input dialog, a selector activity or
 * the submit path. Their callbacks, or onActivityResult, write the chosen values back into those
 * same fields. startAddVocals serializes the fields into JSON for AIMusicHttpMethods.addVocals,
 * and restoreFromRequestBody refills them from an earlier request body so a past task can be
 * edited and resubmitted.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.enums.AIMusicModel;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.UploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.LyricsInputFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.NegativeStyleSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select.StyleSelectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.module.project.ui.widget.SelectorWidgetActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.ToolUtil;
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

public class AddVocalsFragment extends BaseFragment implements AIMusicTaskEditable {

    /**
     * Request codes handed to startActivityForResult; onActivityResult matches on them to decide
     * which of the three percentage fields a selector result updates, so the three values must
     * stay distinct.
     */
    private static final int STYLE_WEIGHT_REQUEST_CODE = 9101;
    private static final int WEIRDNESS_REQUEST_CODE = 9102;
    private static final int AUDIO_WEIGHT_REQUEST_CODE = 9103;

    public AddVocalsFragment(CommonListActivity parent) {
        super(parent);
    }

    /**
     * An empty uploadUrl is what marks "no audio source chosen", both for the row summary in
     * fillListView and for the first check before submitting.
     */
    private String uploadUrl = "";
    private String audioSourceName = "";
    private String prompt = "";
    private String title = "";
    private AIMusicModel model = AIMusicModel.V6;
    //风格列表
    private List<String> selectedStyles = new ArrayList<>();

    /**
     * Broader style categories that StyleSelectFragment reports alongside selectedStyles; they are
     * never shown in a row, only sent as bigStyles and restored from it.
     */
    private List<String> selectedBigStyles = new ArrayList<>();
    private List<String> negativeStyles = new ArrayList<>();
    /**
     * The three weights are whole percentages in the 0 to 100 range the selectors offer;
     * audioWeight is shown as a fraction by getAudioWeightDesc, while the other two are shown with
     * a "%" suffix.
     */
    private int styleWeight = 50;

    private int weirdnessConstraint = 50;
    protected int audioWeight = 85;


    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "添加人声说明", "为伴奏音频添加人声，用于验证已有编曲的合理性"));

        listItems.add(new CmdListItem(R.string.ai_music_audio_source, mActivity.getString(R.string.ai_music_audio_source),
                Fusion.isEmpty(uploadUrl) ? "从已上传的音频中选择伴奏。" : audioSourceName));
        listItems.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name),
                Fusion.isEmpty(title) ? "未设置，必填" : title));
        listItems.add(new CmdListItem(R.string.ai_music_lyrics, mActivity.getString(R.string.ai_music_lyrics),
                !Fusion.isEmpty(prompt) ? prompt : "未设置，必填"));
        listItems.add(new CmdListItem(R.string.ai_music_style, mActivity.getString(R.string.ai_music_style),
                selectedStyles.isEmpty() ? "未选择，用于控制音乐和人声风格" : String.join("，", selectedStyles)));
        listItems.add(new CmdListItem(R.string.ai_music_negative_tags, mActivity.getString(R.string.ai_music_negative_tags),
                negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles),
                mActivity.getString(R.string.ai_music_negative_tags_description)));

        listItems.add(new CmdListItem(R.string.ai_music_audio_weight, mActivity.getString(R.string.ai_music_audio_weight),
                getAudioWeightDesc(), mActivity.getString(R.string.ai_music_audio_weight_description)));
        listItems.add(new CmdListItem(R.string.ai_music_style_weight, mActivity.getString(R.string.ai_music_style_weight),
                styleWeight + "%", mActivity.getString(R.string.ai_music_style_weight_description)));
        listItems.add(new CmdListItem(R.string.ai_music_weirdness_constraint, mActivity.getString(R.string.ai_music_weirdness_constraint),
                weirdnessConstraint + "%", mActivity.getString(R.string.ai_music_weirdness_constraint_description)));
        listItems.add(new CmdListItem(R.string.ai_music_model, mActivity.getString(R.string.ai_music_model),
                model.getTitle() + "，" + model.getDescription()));
        listItems.add(new CmdListItem(R.string.ai_music_start_add_vocals, mActivity.getString(R.string.ai_music_start_add_vocals)));
    }

    /**
     * Turns the stored percentage into a two-decimal fraction, e.g. 85 gives 85 / 100.0 = 0.85 and
     * is shown as "0.85"; 5 gives "0.05".
     */
    protected String getAudioWeightDesc() {
        return String.format("%.2f", audioWeight / 100.0);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);

        switch (item.cmdStrId) {
            case R.string.ai_music_audio_source:
                // The selection comes back through onUploadedAudioSelected, which ignores a null
                // result.
                mActivity.enter(new UploadedAudioListFragment(mActivity, this::onUploadedAudioSelected));
                break;
            case R.string.ai_music_lyrics:
                // The lambda parameter is also named prompt, so the field has to be written
                // through this.prompt; a bare assignment would only change the parameter.
                mActivity.enter(new LyricsInputFragment(mActivity, prompt, prompt -> {
                    this.prompt = prompt;
                }));
                break;
            case R.string.ai_music_style:
                // The picker is seeded with the current selectedStyles and hands back the broad
                // and the fine style lists, in that order, replacing both fields together.
                mActivity.enter(new StyleSelectFragment(mActivity, selectedStyles, (selectedBigStyle, selectedStyles) -> {
                    this.selectedStyles = selectedStyles;
                    this.selectedBigStyles = selectedBigStyle;
                }));
                break;
            case R.string.ai_music_song_name:
                // The validator returns null for a valid title and an error message otherwise; the
                // 80-character limit appears in isValid, getLimitString and getMaxLength, so all
                // three must change together.
                InputDialog.openInput(this, "请输入生成的音乐标题", title, 1, new Validator() {
                    @Override
                    public String isValid(String name) {
                        if (Fusion.isEmpty(name)) return "标题不能为空";
                        else if (name.length() > 80) return "标题不能超过80个字符";
                        else return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "标题不能为空，最多可输入80个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 80;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, s -> {
                    title = s;
                    updateItem(R.string.ai_music_song_name, s);
                });
                break;
            case R.string.ai_music_model:
                // Builds one entry per enum constant, with the constant stored as the entity so
                // the click callback can cast it straight back to AIMusicModel.
                List<BaseListItem> modelList = new ArrayList<>();
                for (AIMusicModel m : AIMusicModel.values()) {
                    modelList.add(new BaseListItem(m.getTitle(), m.getDescription(), m));
                }
                mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
                    model = (AIMusicModel) ((BaseListItem) o).getEntity();
                    mActivity.back();
                }, modelList, "模型选择"));
                break;
            case R.string.ai_music_start_add_vocals:
                // Required fields are checked in a fixed order and only the first missing one is
                // reported; negative tags and the three weights are optional because they always
                // have a value.
                if (Fusion.isEmpty(uploadUrl)) {
                    Fusion.syncForceTTS("请先从我上传的音频中选择一个音频链接");
                } else if (Fusion.isEmpty(title)) {
                    Fusion.syncForceTTS("请填写歌名");
                } else if (Fusion.isEmpty(prompt)) {
                    Fusion.syncForceTTS("请填写歌词");
                } else if (selectedStyles.isEmpty()) {
                    Fusion.syncForceTTS("请选择至少一个风格");
                } else {
                    // The price is looked up each time the button is pressed, and the request is
                    // sent only if the user confirms.
                    ConfirmDialog.open(this,
                            "即将为所选音频添加人声，需消耗" +
                                    AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_ADD_VOCALS) + "个点币，是否确定？",
                            isSure -> {
                                if (isSure) {
                                    startAddVocals();
                                }
                            }
                    );
                }
                break;
            case R.string.ai_music_style_weight:
                openPercentSelector("请设置风格强度，当前为",
                        styleWeight, STYLE_WEIGHT_REQUEST_CODE);
                break;
            case R.string.ai_music_weirdness_constraint:
                openPercentSelector("请设置怪异度，当前为",
                        weirdnessConstraint, WEIRDNESS_REQUEST_CODE);
                break;
            case R.string.ai_music_negative_tags:
                mActivity.enter(new NegativeStyleSelectFragment(mActivity, negativeStyles, list -> {
                    // A null list from the picker is replaced by an empty one so the later isEmpty
                    // and String.join calls never receive null.
                    this.negativeStyles = list == null ? new ArrayList<>() : list;
                    refreshListView();
                }));
                break;
            case R.string.ai_music_audio_weight:
                openAudioWeightSelector("请设置音频影响力，当前为", audioWeight,
                        AUDIO_WEIGHT_REQUEST_CODE);
                break;
        }
    }

    /**
     * A null result means nothing was chosen, so the previous source and name are kept.
     */
    private void onUploadedAudioSelected(UploadedAudioData d) {
        if (d == null) {
            return;
        }
        uploadUrl = d.getUrl();
        audioSourceName = d.getItem();
    }

    private void startAddVocals() {
        // These keys are the ones restoreFromRequestBody reads back, so renaming one here breaks
        // restoring older tasks. Lists are joined with an ASCII ", ", unlike the full-width comma
        // used in the row summaries.
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("uploadUrl", uploadUrl);
        map.put("prompt", prompt);
        map.put("style", String.join(", ", selectedStyles));
        map.put("negativeTags", String.join(", ", negativeStyles));
        map.put("styleWeight", ToolUtil.get2Number(styleWeight));
        map.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
        map.put("model", model.name());
        map.put("bigStyles", String.join(", ", selectedBigStyles));
        map.put("callBackUrl", "");
        map.put("audioWeight", ToolUtil.get2Number(audioWeight));

        String json = JSON.toJSONString(map);

        // The subscriber is built with the activity and a progress message; only the success path
        // is overridden here.
        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在添加人声") {
            @Override
            protected void onSuccessful(DataResponse<String> o) {
                // On success the form is left first, the completion heartbeat is started, and then
                // the follow-up prompt is opened on the activity rather than on this fragment. A
                // positive answer opens the task list for the SONO_AI_ADD_VOCALS type.
                AddVocalsFragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(AddVocalsFragment.this.mActivity, "添加人声任务已提交，是否去任务中心查看进度？", t -> {
                    if (t) {
                        AddVocalsFragment.this.mActivity.enter(new AIMusicTaskListFragment(AddVocalsFragment.this.mActivity,
                                RecognizerType.SONO_AI_ADD_VOCALS, false, true));
                    }
                });
            }
        };
        AIMusicHttpMethods.getInstance().addVocals(subscriber, json, true);
    }

    /**
     * Asks SelectorWidgetActivity for one slider over 0 to 100, starting at the current value,
     * with a "%" suffix and a multiplier of 0. The chosen value comes back as SelectResult1 under
     * the given request code.
     */
    private void openPercentSelector(String msg, int value, int request) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 0);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", value);
        intent.putExtra("CounterPrompt1", "," + msg);
        intent.putExtra("PromptSuffix1", "%");
        mActivity.startActivityForResult(intent, request);
    }

    /**
     * Same single 0 to 100 slider as openPercentSelector, but with a multiplier of 100 and no
     * suffix; the result still arrives as the integer percentage stored in audioWeight.
     */
    protected void openAudioWeightSelector(String msg, int value, int request) {
        Intent intent = new Intent(mActivity, SelectorWidgetActivity.class);
        intent.putExtra("multiplier", 100);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 0);
        intent.putExtra("EndValue1", 100);
        intent.putExtra("CurrentValue1", value);
        intent.putExtra("CounterPrompt1", "," + msg);
        mActivity.startActivityForResult(intent, request);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_add_vocals);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so a cancelled selector or one without data leaves every value
        // unchanged. Each getIntExtra falls back to the current value when SelectResult1 is
        // absent.
        if (resultCode == -1 && data != null) {
            if (requestCode == STYLE_WEIGHT_REQUEST_CODE) {
                // Each branch stores the new value, refreshes only its own row through updateItem,
                // and then confirms the change through Fusion.syncForceTTS.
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
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        // If the body cannot be parsed into a JSON object, the parser returns null and the form
        // keeps its current values.
        JSONObject jo = AIMusicTaskRequestParser.parse(requestBody);
        if (jo == null) return;
        // Each getString call falls back to the field's current value when the key is missing, so
        // a partial body only overwrites what it contains.
        uploadUrl = AIMusicTaskRequestParser.getString(jo, "uploadUrl", uploadUrl);
        // When service_song_name is missing, the row falls back to showing the upload URL just
        // restored instead of the previous name.
        audioSourceName = AIMusicTaskRequestParser.getString(jo, "service_song_name", uploadUrl);
        title = AIMusicTaskRequestParser.getString(jo, "title", title);
        prompt = AIMusicTaskRequestParser.getString(jo, "prompt", prompt);
        // Model and tag lists are replaced only by non-empty strings; the tag strings are the
        // comma-joined values written by startAddVocals and are split back into lists.
        String m = jo.getString("model");
        if (!Fusion.isEmpty(m)) {
            model = AIMusicTaskRequestParser.parseModel(m);
        }
        String style = jo.getString("style");
        if (!Fusion.isEmpty(style)) {
            selectedStyles = AIMusicTaskRequestParser.splitCommaTags(style);
        }
        String negativeTags = jo.getString("negativeTags");
        if (!Fusion.isEmpty(negativeTags)) {
            negativeStyles = AIMusicTaskRequestParser.splitCommaTags(negativeTags);
        }
        String bigStyles = jo.getString("bigStyles");
        if (!Fusion.isEmpty(bigStyles)) {
            selectedBigStyles = AIMusicTaskRequestParser.splitCommaTags(bigStyles);
        }
        // The weights are read only when their key is present. The raw JSON value goes to
        // parseWeightPercent, with the current percentage as its fallback.
        if (jo.containsKey("styleWeight")) {
            styleWeight = AIMusicTaskRequestParser.parseWeightPercent(jo.get("styleWeight"), styleWeight);
        }
        if (jo.containsKey("weirdnessConstraint")) {
            weirdnessConstraint = AIMusicTaskRequestParser.parseWeightPercent(jo.get("weirdnessConstraint"), weirdnessConstraint);
        }
        if (jo.containsKey("audioWeight")) {
            audioWeight = AIMusicTaskRequestParser.parseWeightPercent(jo.get("audioWeight"), audioWeight);
        }
    }
}
