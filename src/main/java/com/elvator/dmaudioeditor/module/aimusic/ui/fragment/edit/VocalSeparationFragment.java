/*
 * Lets the user pick an earlier generated track from the task center and submit a request to split
 * it into vocal and accompaniment parts. Choosing a track opens the task list, and the result
 * comes back as a SelectEvent through rxBusEvent, which stores the track's id, task id and title.
 * Submission requires the id, asks for a price confirmation, then posts a fixed-type JSON request
 * through vocalRemoval. restoreFromRequestBody reads those same three values back from a saved
 * request.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskEditable;
import com.elvator.dmaudioeditor.module.aimusic.utils.AIMusicTaskRequestParser;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VocalSeparationFragment extends BaseFragment implements AIMusicTaskEditable {

    /**
     * Display title of the chosen track; it is also sent as service_song_name so that
     * restoreFromRequestBody can show it again.
     */
    private String audioSourceName = "";
    /**
     * Both ids are null until a SelectEvent arrives or a request is restored; only audioId is
     * checked before submitting.
     */
    private String audioId;
    private String taskId;

    public VocalSeparationFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to SelectEvent so that rxBusEvent receives the track picked in the task list.
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof SelectEvent) {
            SelectEvent selectEvent = (SelectEvent) object;
            this.audioId = selectEvent.getId();
            this.taskId = selectEvent.getTaskId();
            this.audioSourceName = selectEvent.getTitle();

            // Calls back three times after a selection; the count has to match the number of
            // screens the selection flow stacked above this form.
            mActivity.back();
            mActivity.back();
            mActivity.back();
        }
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, getPromptText() + "说明", "将音乐音轨分割为人声和伴奏两个独立的部分，适用于：制作卡拉OK版本、提取清唱、获取纯伴奏。"));
        // The title is shown only once audioId is set.
        items.add(new CmdListItem(R.string.ai_music_audio_source, "从任务中心中选择音乐",
                Fusion.isEmpty(audioId) ? "未选择" : audioSourceName));
        items.add(new CmdListItem(R.string.ai_music_start_separation, mActivity.getString(R.string.ai_music_start_separation)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.ai_music_audio_source:
                // Opens the task list as a picker; the choice does not come back here directly but
                // arrives later as a SelectEvent.
                mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
                break;
            case R.string.ai_music_start_separation:
                if (Fusion.isEmpty(this.audioId)) {
                    Fusion.syncTTS("请先选择音乐");
                    return;
                }
                // The price is looked up under the vocal-removal task type, and the request is
                // sent only when the user confirms.
                ConfirmDialog.open(this, "即将为您从该音乐音轨中分离出人声和伴奏，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_VOCAL_REMOVAL) + "个点币，是否确定分离？", (clickOk) -> {
                    if (clickOk) {
                        startGenerate();
                    }
                });
                break;
        }
    }

    private void startGenerate() {
        Map<String, Object> params = new HashMap<>();
        params.put("audioId", this.audioId);
        params.put("taskId", this.taskId);
        // The callback URL is sent empty and the operation type is fixed, so every request from
        // this form asks for the same separation.
        params.put("callBackUrl", "");
        params.put("type", "separate_vocal");
        params.put("service_song_name", this.audioSourceName);
        String json = JSON.toJSONString(params);

        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> o) {
                // On success the form is left, the completion heartbeat is started, and the user
                // is offered the task list filtered to vocal-removal tasks.
                back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(mActivity, getPromptText() + "任务已提交，是否去任务中心中查看进度？", (res) -> {
                    if (res) {
                        mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SONO_AI_VOCAL_REMOVAL, false, true));
                    }
                });
            }
        };
        AIMusicHttpMethods.getInstance().vocalRemoval(subscriber, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_vocal_separation);
    }

    @Override
    public void restoreFromRequestBody(String requestBody) {
        JSONObject root = AIMusicTaskRequestParser.parse(requestBody);
        if (root == null) {
            return;
        }
        this.audioId = root.getString("audioId");
        this.taskId = root.getString("taskId");
        // The title falls back to the current value when the saved request has no
        // service_song_name.
        this.audioSourceName = AIMusicTaskRequestParser.getString(root, "service_song_name", this.audioSourceName);
    }
}
