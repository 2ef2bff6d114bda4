/*
 * Builds a form for an accompaniment task on an uploaded vocal, where each list row shows one
 * setting and clicking it opens a sub-screen, input dialog or selector activity that writes back
 * into this fragment's fields. List choices come back through callbacks handed to the entered
 * fragments. Percentage choices come back through onActivityResult, keyed by request code. The
 * start row checks the required fields and asks for confirmation with the price, then posts the
 * fields as a JSON body. restoreFromRequestBody refills the same fields from such a body, so the
 * keys written by startAddInstrumental and read there must stay in step.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import android.app.Activity;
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

/** 智能伴奏 */
public class AddInstrumentalFragment extends BaseFragment implements AIMusicTaskEditable {

    /**
     * Each selector launch uses one of these codes, and onActivityResult tells the three results
     * apart only by them, so they must stay distinct.
     */
    private static final int STYLE_WEIGHT_REQUEST_CODE = 9201;
    private static final int WEIRDNESS_REQUEST_CODE = 9202;
    private static final int AUDIO_WEIGHT_REQUEST_CODE = 9303;

    /**
     * An empty string means no source has been chosen; both the source row placeholder and the
     * start check test for it.
     */
    private String uploadUrl = "";
    /**
     * Shown in the source row in place of the placeholder once uploadUrl is non-empty.
     */
    private String audioSourceName = "";
    private String title = "";
    private AIMusicModel model = AIMusicModel.V6;
    /**
     * Passed to StyleSelectFragment as the current selection and replaced as a whole by its
     * callback, which also sets selectedBigStyles.
     */
    private List<String> selectedStyles = new ArrayList<>();
    private List<String> selectedBigStyles = new ArrayList<>();
    private List<String> negativeStyles = new ArrayList<>();
    /**
     * Whole percentages in 0..100 as returned by the percent selector, shown with a "%" suffix.
     */
    private int styleWeight = 50;
    private int weirdnessConstraint = 50;
    /**
     * Held as hundredths and shown as a fraction, so the default 85 displays as "0.85".
     */
    protected int audioWeight = 85;

    public AddInstrumentalFragment(CommonListActivity ctx) {
        super(ctx);
    }

    /**
     * Row order here is the display order, and each row is identified by its string resource id,
     * which onCmdItemClicked switches on. Summaries are built from the field values at the moment
     * this runs, with placeholder text for unset ones.
     */
    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "智能伴奏说明", "为指定的人声自动添加伴奏，用于探索已有旋律的可能性。需对作品本身有较强把握，新手慎用"));
        listItems.add(new CmdListItem(R.string.ai_music_audio_source, mActivity.getString(R.string.ai_music_audio_source), Fusion.isEmpty(uploadUrl) ? "从上传的音频中选择人声" : audioSourceName));
        listItems.add(new CmdListItem(R.string.ai_music_song_name, mActivity.getString(R.string.ai_music_song_name), Fusion.isEmpty(title) ? "未设置，必填" : title));
        listItems.add(new CmdListItem(R.string.ai_music_model, mActivity.getString(R.string.ai_music_model), model.getTitle() + "，" + model.getDescription()));
        listItems.add(new CmdListItem(R.string.ai_music_tags, mActivity.getString(R.string.ai_music_tags), selectedStyles.isEmpty() ? "未选择，用于控制音乐风格" : String.join("，", selectedStyles)));
        listItems.add(new CmdListItem(R.string.ai_music_negative_tags, mActivity.getString(R.string.ai_music_negative_tags), negativeStyles.isEmpty() ? "未选择（可选）" : String.join("，", negativeStyles), mActivity.getString(R.string.ai_music_negative_tags_description)));
        listItems.add(new CmdListItem(R.string.ai_music_audio_weight, mActivity.getString(R.string.ai_music_audio_weight), getAudioWeightDesc(), mActivity.getString(R.string.ai_music_audio_weight_description)));
        listItems.add(new CmdListItem(R.string.ai_music_style_weight, mActivity.getString(R.string.ai_music_style_weight), styleWeight + "%", mActivity.getString(R.string.ai_music_style_weight_description)));
        listItems.add(new CmdListItem(R.string.ai_music_weirdness_constraint, mActivity.getString(R.string.ai_music_weirdness_constraint), weirdnessConstraint + "%", mActivity.getString(R.string.ai_music_weirdness_constraint_description)));
        listItems.add(new CmdListItem(R.string.ai_music_start_add_instrumental, mActivity.getString(R.string.ai_music_start_add_instrumental)));
    }

    /**
     * Divides by 100.0 and keeps two decimals, e.g. 85 gives "0.85" and 100 gives "1.00";
     * String.format uses the default locale for the decimal separator.
     */
    protected String getAudioWeightDesc() {
        return String.format("%.2f", audioWeight / 100.0);
    }

    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        // Ids with no case below, such as the help row, get no extra action here.
        super.onCmdItemClicked(listItem);
        switch (listItem.cmdStrId) {
            case R.string.ai_music_audio_source:
                // onUploadedAudioSelected only stores the choice; the row text changes when the
                // list is next filled.
                mActivity.enter(new UploadedAudioListFragment(mActivity, this::onUploadedAudioSelected));
                break;
            // Each item wraps its enum constant as the entity, so the selection callback can cast
            // it back and then pop the sub-screen.
            case R.string.ai_music_model: {
                List<ListItem> items = new ArrayList<>();
                for (AIMusicModel m : AIMusicModel.values()) {
                    items.add(new BaseListItem(m.getTitle(), m.getDescription(), m));
                }
                mActivity.enter(new BaseListCommonFragment(mActivity, o -> {
                    model = (AIMusicModel) ((BaseListItem) o).getEntity();
                    mActivity.back();
                }, items, "模型选择"));
                break;
            }
            case R.string.ai_music_tags:
                // The current list is passed as the preselection; the callback swaps in both the
                // style and big-style lists.
                mActivity.enter(new StyleSelectFragment(mActivity, selectedStyles, (bigStyles, styles) -> {
                    selectedStyles = styles;
                    selectedBigStyles = bigStyles;
                }));
                break;
            case R.string.ai_music_song_name:
                // On accepted input the title is stored and its row updated in place, without
                // rebuilding the list.
                InputDialog.openInput(this, "请输入生成的音乐标题", title, 1,
                        new Validator() {
                            @Override
                            public String isValid(String value) {
                                // Returning null accepts the value; any returned string is the
                                // error message, so empty or over-80-character titles are
                                // rejected.
                                if (Fusion.isEmpty(value)) return "标题不能为空";
                                if (value.length() > 80) return "标题不能超过80个字符";
                                return null;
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
                        },
                        s -> {
                    title = s;
                    updateItem(R.string.ai_music_song_name, s);
                });
                break;
            case R.string.ai_music_negative_tags:
                mActivity.enter(new NegativeStyleSelectFragment(mActivity, negativeStyles, result -> {
                    // A null result becomes an empty list so the later isEmpty checks and
                    // String.join calls do not hit a NullPointerException.
                    negativeStyles = result == null ? new ArrayList<>() : result;
                    refreshListView();
                }));
                break;
            case R.string.ai_music_style_weight:
                // The chosen value arrives later in onActivityResult under
                // STYLE_WEIGHT_REQUEST_CODE.
                openPercentSelector("请设置风格强度，当前为", styleWeight, STYLE_WEIGHT_REQUEST_CODE);
                break;
            case R.string.ai_music_weirdness_constraint:
                openPercentSelector("请设置怪异度，当前为", weirdnessConstraint, WEIRDNESS_REQUEST_CODE);
                break;
            case R.string.ai_music_audio_weight:
                openAudioWeightSelector("请设置音频影响力，当前为", audioWeight, AUDIO_WEIGHT_REQUEST_CODE);
                break;
            case R.string.ai_music_start_add_instrumental:
                // Source, title and at least one style are checked in that order; the first
                // missing one is spoken and stops the launch. Negative tags are optional.
                if (Fusion.isEmpty(uploadUrl)) {
                    Fusion.syncForceTTS("请先从我上传的音频中选择一个音频链接");
                    return;
                }
                if (Fusion.isEmpty(title)) {
                    Fusion.syncForceTTS("请填写生成的音乐标题");
                    return;
                }
                if (selectedStyles.isEmpty()) {
                    Fusion.syncForceTTS("请选择至少一个风格标签");
                    return;
                }
                // The price is looked up for this task type and shown in the dialog; the request
                // is sent only if the user confirms.
                int price = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_ADD_INSTRUMENTAL);
                ConfirmDialog.open(this, "即将为所选音频智能伴奏伴奏，需消耗" + price + "个点币，是否确定？", isConfirmed -> {
                    if (isConfirmed) {
                        startAddInstrumental();
                    }
                });
                break;
        }
    }

    /**
     * A null selection is ignored, so the previous source stays.
     */
    private void onUploadedAudioSelected(UploadedAudioData data) {
        if (data == null) return;
        uploadUrl = data.getUrl();
        audioSourceName = data.getItem();
    }

    /**
     * Tag lists are joined with ", " here, while the rows join them with a full-width comma.
     * restoreFromRequestBody splits these strings back through splitCommaTags. The model goes out
     * as the enum name, not its title, which is the form parseModel reads back.
     */
    private void startAddInstrumental() {
        Map<String, Object> params = new HashMap<>();
        params.put("uploadUrl", uploadUrl);
        params.put("title", title);
        params.put("model", model.name());
        params.put("tags", String.join(", ", selectedStyles));
        params.put("negativeTags", String.join(", ", negativeStyles));
        params.put("styleWeight", ToolUtil.get2Number(styleWeight));
        params.put("weirdnessConstraint", ToolUtil.get2Number(weirdnessConstraint));
        params.put("audioWeight", ToolUtil.get2Number(audioWeight));
        params.put("callBackUrl", "");
        params.put("bigStyles", String.join(", ", selectedBigStyles));

        // fastjson turns the map into a single JSON object string used as the request body.
        String body = JSON.toJSONString(params);

        // Only the success path is overridden here; the second constructor argument is the
        // progress text.
        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在智能伴奏") {
            @Override
            protected void onSuccessful(DataResponse<String> response) {
                // Leaves the form first, then starts the task completion checker's heartbeat and
                // offers to open the task list filtered to this task type.
                AddInstrumentalFragment.this.back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(AddInstrumentalFragment.this.mActivity, "智能伴奏任务已提交，是否去任务中心查看进度？", isConfirmed -> {
                    if (isConfirmed) {
                        AddInstrumentalFragment.this.mActivity.enter(new AIMusicTaskListFragment(AddInstrumentalFragment.this.mActivity, RecognizerType.SONO_AI_ADD_INSTRUMENTAL, false, true));
                    }
                });
            }
        };

        AIMusicHttpMethods.getInstance().addInstrumental(subscriber, body, true);
    }

    /**
     * Opens a single selector over 0..100 starting at currentValue, with multiplier 0 and a "%"
     * suffix. Its value returns as the "SelectResult1" extra.
     */
    private void openPercentSelector(String prompt, int currentValue, int requestCode) {
        Intent select = new Intent(mActivity, SelectorWidgetActivity.class);
        select.putExtra("multiplier", 0);
        select.putExtra("Selectors", 1);
        select.putExtra("StartValue1", 0);
        select.putExtra("EndValue1", 100);
        select.putExtra("CurrentValue1", currentValue);
        select.putExtra("CounterPrompt1", "," + prompt);
        select.putExtra("PromptSuffix1", "%");
        mActivity.startActivityForResult(select, requestCode);
    }

    /**
     * Same as openPercentSelector except multiplier is 100 and no "%" suffix is set.
     */
    protected void openAudioWeightSelector(String prompt, int currentValue, int requestCode) {
        Intent select = new Intent(mActivity, SelectorWidgetActivity.class);
        select.putExtra("multiplier", 100);
        select.putExtra("Selectors", 1);
        select.putExtra("StartValue1", 0);
        select.putExtra("EndValue1", 100);
        select.putExtra("CurrentValue1", currentValue);
        select.putExtra("CounterPrompt1", "," + prompt);
        mActivity.startActivityForResult(select, requestCode);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_add_instrumental);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or data-less results leave every field unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        if (requestCode == STYLE_WEIGHT_REQUEST_CODE) {
            // The current value is the default, so a result without "SelectResult1" keeps it.
            styleWeight = data.getIntExtra("SelectResult1", styleWeight);
            updateItem(R.string.ai_music_style_weight, styleWeight + "%");
            Fusion.syncForceTTS("风格强度设置成功");
        } else if (requestCode == WEIRDNESS_REQUEST_CODE) {
            weirdnessConstraint = data.getIntExtra("SelectResult1", weirdnessConstraint);
            updateItem(R.string.ai_music_weirdness_constraint, weirdnessConstraint + "%");
            Fusion.syncForceTTS("怪异度设置成功");
        } else if (requestCode == AUDIO_WEIGHT_REQUEST_CODE) {
            audioWeight = data.getIntExtra("SelectResult1", audioWeight);
            // Formatted through getAudioWeightDesc so the row matches what fillListView shows.
            updateItem(R.string.ai_music_audio_weight, getAudioWeightDesc());
            Fusion.syncForceTTS("音频影响力设置成功");
        }
    }

    @Override
    public void restoreFromRequestBody(String json) {
        // A null parse result leaves all fields as they are. Below, an absent or empty key
        // likewise keeps the current value.
        JSONObject root = AIMusicTaskRequestParser.parse(json);
        if (root == null) return;

        uploadUrl = AIMusicTaskRequestParser.getString(root, "uploadUrl", uploadUrl);
        // When "service_song_name" is absent, the display name falls back to the uploadUrl just
        // restored above.
        audioSourceName = AIMusicTaskRequestParser.getString(root, "service_song_name", uploadUrl);
        title = AIMusicTaskRequestParser.getString(root, "title", title);

        // A missing or empty model string keeps the current model.
        String modelStr = root.getString("model");
        if (!Fusion.isEmpty(modelStr)) {
            model = AIMusicTaskRequestParser.parseModel(modelStr);
        }

        String tags = root.getString("tags");
        if (!Fusion.isEmpty(tags)) {
            // The stored tag string is split back into a list, replacing the current selection; an
            // empty string keeps it.
            selectedStyles = AIMusicTaskRequestParser.splitCommaTags(tags);
        }

        String negative = root.getString("negativeTags");
        if (!Fusion.isEmpty(negative)) {
            negativeStyles = AIMusicTaskRequestParser.splitCommaTags(negative);
        }

        String bigStyles = root.getString("bigStyles");
        if (!Fusion.isEmpty(bigStyles)) {
            selectedBigStyles = AIMusicTaskRequestParser.splitCommaTags(bigStyles);
        }

        // Weights are restored only when the key is present, and parseWeightPercent gets the raw
        // value plus the current weight as its fallback.
        if (root.containsKey("styleWeight")) {
            styleWeight = AIMusicTaskRequestParser.parseWeightPercent(root.get("styleWeight"), styleWeight);
        }
        if (root.containsKey("weirdnessConstraint")) {
            weirdnessConstraint = AIMusicTaskRequestParser.parseWeightPercent(root.get("weirdnessConstraint"), weirdnessConstraint);
        }
        if (root.containsKey("audioWeight")) {
            audioWeight = AIMusicTaskRequestParser.parseWeightPercent(root.get("audioWeight"), audioWeight);
        }
    }
}
