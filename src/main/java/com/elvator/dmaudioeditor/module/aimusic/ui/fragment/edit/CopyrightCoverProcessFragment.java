/*
 * Shows a small settings list for one local audio file, then on the start click runs a chain of
 * steps. The chain confirms the cost, uploads the file on a worker thread, creates and then
 * submits the upload on the server, checks the task every FETCH_INTERVAL ms, and saves the record
 * on another worker thread. Each step starts the next from its success callback, with worker
 * results handed back through runOnUiThread, so the steps run in order. instrumental and enhance
 * are read at submit time, so toggling them before the start button sets what is sent.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.utils.CopyrightUploadedAudioStore;
import com.elvator.dmaudioeditor.module.aimusic.utils.UserUploadedAudioRemoteStore;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.BsYun;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 参考作品上传处理：上传本地音频，由服务端处理成可翻唱的参考作品（cn/create-audio-upload、
 * cn/submit-audio-upload，再以 cn/fetch 查询结果），最后保存带 taskId、clipId 的版权上传记录。
 */
public class CopyrightCoverProcessFragment extends BaseFragment {

    /**
     * 3000 ms between status checks, so a task that stays in processing is checked about 20 times
     * a minute.
     */
    private static final long FETCH_INTERVAL = 3000;
    /**
     * Indexes 0 to 3 are the enhance levels; enhance holds the index and is sent to the server as
     * that number.
     */
    private static final int[] ENHANCE_NAMES = {R.string.ai_music_copyright_enhance_off,
            R.string.ai_music_copyright_enhance_light, R.string.ai_music_copyright_enhance_medium,
            R.string.ai_music_copyright_enhance_heavy};

    private final String filePath;
    private final String audioName;
    private final Runnable onDone;
    /**
     * Handler on the main looper, so delayed checks run on the UI thread like the other callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean instrumental = false;
    private int enhance = 0;

    public CopyrightCoverProcessFragment(CommonListActivity activity, String filePath, String fileName, Runnable onDone) {
        super(activity);
        this.filePath = filePath;
        this.audioName = fileName;
        this.onDone = onDone;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, mActivity.getString(R.string.ai_music_copyright_notice),
                mActivity.getString(R.string.ai_music_copyright_upload_tip)));
        items.add(new CmdListItem(R.string.ai_music_copyright_audio_name,
                mActivity.getString(R.string.ai_music_copyright_audio_name), audioName));
        items.add(new CmdListItem(R.string.ai_music_copyright_is_instrumental,
                mActivity.getString(R.string.ai_music_copyright_is_instrumental), instrumental ? "是" : "否"));
        items.add(new CmdListItem(R.string.ai_music_copyright_upload_enhance,
                mActivity.getString(R.string.ai_music_copyright_upload_enhance),
                mActivity.getString(ENHANCE_NAMES[enhance]),
                mActivity.getString(R.string.ai_music_copyright_upload_enhance_desc)));
        items.add(new CmdListItem(R.string.ai_music_copyright_start_upload,
                mActivity.getString(R.string.ai_music_copyright_start_upload)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        // Each tap flips the flag and rewrites that item's value text in place.
        if (item.cmdStrId == R.string.ai_music_copyright_is_instrumental) {
            instrumental = !instrumental;
            updateItem(R.string.ai_music_copyright_is_instrumental, instrumental ? "是" : "否", true);
        } else if (item.cmdStrId == R.string.ai_music_copyright_upload_enhance) {
            // The level cycles 0, 1, 2, 3 and back; for example from 3, (3 + 1) % 4 = 0 returns to
            // off.
            enhance = (enhance + 1) % ENHANCE_NAMES.length;
            updateItem(R.string.ai_music_copyright_upload_enhance, mActivity.getString(ENHANCE_NAMES[enhance]), true);
        } else if (item.cmdStrId == R.string.ai_music_copyright_start_upload) {
            // A non-positive user id means not logged in, so the login handler runs instead of the
            // upload.
            if (AEApplication.getInstance().getUser_2().getId() <= 0) {
                BaseSubscriber.loginInvalid(mActivity, b -> {
                });
                return;
            }
            // The price for this type is only shown in the confirmation text; the upload starts
            // only when the dialog reports true.
            int price = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_AUDIO);
            ConfirmDialog.open(this, "上传参考作品需消耗" + price + "个点币，确定要上传并处理当前音频吗？", b -> {
                if (b) {
                    startUpload();
                }
            });
        }
    }

    private void startUpload() {
        final File file = new File(filePath);
        Fusion.syncForceTTS("开始上传");
        // The upload call blocks, so it runs off the UI thread; its URL is handed back to the UI
        // thread before any further request.
        new Thread(() -> {
            String url = BsYun.getInstance().upload(file);
            mActivity.runOnUiThread(() -> {
                // An empty URL means the upload gave no address, so the chain stops here with a
                // spoken message.
                if (Fusion.isEmpty(url)) {
                    Fusion.syncForceTTS("上传失败：未获取到上传链接");
                    return;
                }
                // file.length() is read after the upload and stored as the record size; for a file
                // that does not exist it is 0.
                createUpload(url, file.length());
            });
        }).start();
    }

    private void createUpload(String url, long size) {
        Map<String, Object> param = new HashMap<>();
        param.put("uploadUrl", url);
        param.put("title", audioName);
        AIMusicHttpMethods.getInstance().cnCreateAudioUpload(new BaseSubscriber<DataResponse<String>>(mActivity, "正在上传参考作品") {
            @Override
            protected void onSuccessful(DataResponse<String> response) {
                Map<String, Object> submit = new HashMap<>();
                // The id returned by the create step names the upload in the submit request,
                // together with the two user choices.
                submit.put("uploadId", response.getObject());
                submit.put("instrumental", instrumental);
                submit.put("enhance", enhance);
                AIMusicHttpMethods.getInstance().cnSubmitAudioUpload(new BaseSubscriber<DataResponse<String>>(mActivity, "正在处理参考作品") {
                    @Override
                    protected void onSuccessful(DataResponse<String> taskResponse) {
                        // The task id from submit is what gets polled; url and size ride along so
                        // they reach saveRecord.
                        fetchTask(taskResponse.getObject(), url, size);
                    }
                }, JSON.toJSONString(submit), true);
            }
        }, JSON.toJSONString(param), true);
    }

    /**
     * 查询处理结果，处理中则隔一段时间再查
     */
    private void fetchTask(String taskId, String url, long size) {
        AIMusicHttpMethods.getInstance().cnFetchTask(new BaseSubscriber<DataResponse<String>>(mActivity, false) {
            @Override
            protected void onSuccessful(DataResponse<String> response) {
                JSONObject task = JSON.parseObject(response.getObject());
                String status = task.getString("status");
                // Three outcomes: failed speaks the server's error message and stops, done reads
                // the result, and anything else schedules another check.
                if ("failed".equals(status)) {
                    Fusion.syncForceTTS("处理失败：" + task.getString("errorMessage"));
                } else if (!"done".equals(status)) {
                    // Any status other than failed or done, including a missing one, schedules
                    // another check, so polling goes on until one of those two arrives.
                    handler.postDelayed(() -> fetchTask(taskId, url, size), FETCH_INTERVAL);
                } else {
                    // rawData is itself a JSON string and is parsed a second time, then the clip
                    // array is reached through data and response.
                    JSONArray clips = JSON.parseObject(task.getString("rawData"))
                            .getJSONObject("data").getJSONObject("response").getJSONArray("sunoData");
                    // Only the first clip is used; its duration and id go into the record.
                    JSONObject clip = clips.getJSONObject(0);
                    saveRecord(url, clip.getIntValue("duration"), size, taskId, clip.getString("id"));
                }
            }
        }, taskId);
    }

    private void saveRecord(String url, int duration, long size, String taskId, String clipId) {
        new Thread(() -> {
            // The record is written on a worker thread; its boolean result picks the message, and
            // on false the text comes from UserUploadedAudioRemoteStore.getLastError().
            boolean saved = CopyrightUploadedAudioStore.addRecord(url, audioName, duration, size, taskId, clipId);
            mActivity.runOnUiThread(() -> {
                if (!saved) {
                    Fusion.syncForceTTS("上传失败：" + UserUploadedAudioRemoteStore.getLastError());
                    return;
                }
                Fusion.syncForceTTS("上传成功");
                // back() is called before onDone, so the caller's callback runs after this screen
                // has been left.
                back();
                if (onDone != null) {
                    onDone.run();
                }
            });
        }).start();
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_copyright_cover_process);
    }
}
