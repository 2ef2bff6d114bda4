/*
 * Lets the user pick an already generated track from the task center and submit it for vocal and
 * instrument stem separation. A SelectEvent from the task list, or restoreFromRequestBody with a
 * saved request, fills the audio id, task id and source name. fillListView shows that source, and
 * onCmdItemClicked refuses to submit until an audio id is set. After a price confirmation,
 * startGenerate sends a "split_stem" request. On success the screen closes, the completion
 * heartbeat starts, and the user is offered the task list filtered to this task type.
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

/**
 * 全曲分离入口。
 * 从任务中心选取已生成音乐并提交人声乐器分离。
 */
public class FullTrackSeparationFragment extends BaseFragment implements AIMusicTaskEditable {
    /**
     * Set only by a SelectEvent or a restored request; an empty audioId blocks submission.
     */
    private String audioId;
    private String taskId;
    /**
     * Shown in the list only when audioId is non-empty, so a stale name is never displayed without
     * an id.
     */
    private String audioSourceName = "";

    public FullTrackSeparationFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to SelectEvent so rxBusEvent receives the track picked in the task center.
        addObservable(SelectEvent.class);
    }

    /** 处理任务中心返回的音乐选择事件，记录音频来源并逐级返回。 */
    @Override
    public void rxBusEvent(Object data) {
        if (data instanceof SelectEvent) {
            SelectEvent event = (SelectEvent) data;
            audioId = event.getId();
            taskId = event.getTaskId();
            audioSourceName = event.getTitle();
            // Pops three levels of the activity's screen stack; the count has to match how deep
            // the selection flow is when the event arrives.
            mActivity.back();
            mActivity.back();
            mActivity.back();
        }
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, getPromptText() + "说明",
                "从音乐音轨分离出各种乐器的声音，适用于：需要单独音轨用于混音、提取特定乐器、制作伴奏或无伴奏版本。"));
        items.add(new CmdListItem(R.string.ai_music_audio_source, "从任务中心中选择音乐", Fusion.isEmpty(audioId) ? "未选择" : audioSourceName));
        items.add(new CmdListItem(R.string.ai_music_start_separation, mActivity.getString(R.string.ai_music_start_separation)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        super.onCmdItemClicked(cmdListItem);
        switch (cmdListItem.cmdStrId) {
            case R.string.ai_music_audio_source:
                mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
                break;
            case R.string.ai_music_start_separation:
                if (Fusion.isEmpty(audioId)) { // 未选择来源时提示
                    Fusion.syncTTS("请先选择音乐");
                    return;
                }
                // The price is read from the application at click time, so the dialog shows the
                // current cost for this task type.
                ConfirmDialog.open(this, "即将为您从该音乐音轨中分离出各种乐器的声音，需消耗" + AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_VOCAL_INSTRUMENTAL) + "个点币，是否确定分离？", ok -> {
                    if (ok) startGenerate();
                });
                break;
        }
    }

    private void startGenerate() {
        Map<String, Object> map = new HashMap<>();
        map.put("audioId", audioId);
        map.put("taskId", taskId);
        map.put("callBackUrl", "");
        map.put("type", "split_stem");
        // Stores the source title in the request so restoreFromRequestBody can recover it later.
        map.put("service_song_name", audioSourceName); // 透传音源歌名
        String json = JSON.toJSONString(map);

        BaseSubscriber<DataResponse<String>> subscriber = new BaseSubscriber<DataResponse<String>>(mActivity, "正在" + getPromptText()) {
            @Override
            protected void onSuccessful(DataResponse<String> dataResponse) {
                // Closes this fragment before starting the heartbeat and asking whether to open
                // the task list.
                back();
                TaskCompletionChecker.getInstance().startHeartbeat();
                ConfirmDialog.open(mActivity, getPromptText() + "任务已提交，是否去任务中心中查看进度？", ok -> {
                    if (ok) {
                        mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SONO_AI_VOCAL_INSTRUMENTAL, false, true));
                    }
                });
            }
        };

        AIMusicHttpMethods.getInstance().vocalInstrumental(subscriber, json, true);
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_full_track_separation);
    }

    @Override
    public void restoreFromRequestBody(String jsonData) {
        // If parsing yields null, the current state is kept unchanged.
        JSONObject data = AIMusicTaskRequestParser.parse(jsonData);
        if (data == null) {
            return;
        }
        // Missing keys overwrite these fields with null, while the source name falls back to its
        // current value.
        audioId = data.getString("audioId");
        taskId = data.getString("taskId");
        audioSourceName = AIMusicTaskRequestParser.getString(data, "service_song_name", audioSourceName);
    }
}
