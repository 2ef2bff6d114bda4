/*
 * Lists the user's uploaded audio, either normal uploads or the voice library, and uploads a newly
 * chosen file. A file picked in FileSelectorActivity comes back as a FileSelectEvents through
 * rxBusEvent, which asks for confirmation and hands off to startUploadAudio. startUploadAudio
 * validates on the UI thread, then probes the duration on uploadExecutor. For voice files it may
 * offer to trim to 30 seconds. beginUpload trims if asked and calls doUploadWithBsYun, which
 * uploads, stores the record and reloads page 1. The single shared loading dialog and lastProgress
 * tie these steps together, and the one-thread executor runs probing, trimming and uploading in
 * submission order.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.module.aimusic.utils.UploadedAudioItemHelper;
import com.elvator.dmaudioeditor.module.aimusic.utils.UploadedAudioStore;
import com.elvator.dmaudioeditor.module.aimusic.utils.UserUploadedAudioRemoteStore;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.FFmpegCmdCallback;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.callback.IFFmpegCmdAction;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.BsYun;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadedAudioListFragment extends CommonPageListFragment {
    /**
     * 100 MiB, or 104,857,600 bytes. It applies only to non-voice types and is checked on the UI
     * thread before any work is queued.
     */
    private static final long NORMAL_MAX_FILE_SIZE = 100 * 1024 * 1024L;
    /**
     * 10 MiB, or 10,485,760 bytes, for the voice library. It is checked on the worker after the
     * duration probe, and again on the trimmed file.
     */
    private static final long VOICE_MAX_FILE_SIZE = 10 * 1024 * 1024L;

    private final UploadedAudioSelectCallback selectCallback;
    private final UploadedAudioType uploadedAudioType;
    /**
     * Bound to the looper of the thread that builds the fragment. rxBusEvent uses it to delay the
     * confirmation dialog.
     */
    private final Handler uiHandler = new Handler(Looper.myLooper());
    private LoadingDialog uploadLoadingDialog;
    /**
     * A single worker thread, so a duration probe, trim or upload never overlaps another and runs
     * in the order queued.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Percent last pushed to the dialog. beginUpload resets it, and the progress listener updates
     * it to throttle UI updates.
     */
    private int lastProgress = 0;

    public UploadedAudioListFragment(CommonListActivity mActivity, UploadedAudioSelectCallback selectCallback) {
        this(mActivity, selectCallback, UploadedAudioType.NORMAL);
    }

    public UploadedAudioListFragment(CommonListActivity mActivity, UploadedAudioSelectCallback selectCallback,
            UploadedAudioType uploadedAudioType) {
        super(mActivity);
        this.selectCallback = selectCallback;
        // A null type falls back to NORMAL, so every VOICE_LIBRARY comparison below treats it as a
        // normal upload.
        this.uploadedAudioType = uploadedAudioType != null ? uploadedAudioType : UploadedAudioType.NORMAL;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes so the path chosen in FileSelectorActivity, opened from onCmdItemClicked,
        // arrives in rxBusEvent.
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof FileSelectEvents) {
            final String audioPath = ((FileSelectEvents) event).getFilePath();
            if (TextUtils.isEmpty(audioPath)) {
                return;
            }
            final File audioFile = new File(audioPath);
            // Missing paths and directories are dropped silently here. startUploadAudio repeats
            // these checks because it is also re-entered after login.
            if (!audioFile.exists() || audioFile.isDirectory()) {
                return;
            }
            // The confirmation is posted 200 ms later on uiHandler rather than opened inline.
            uiHandler.postDelayed(() -> {
                int uploadPoint = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SONO_AI_UPLOAD_AUDIO);
                StringBuilder builder = new StringBuilder();
                // The cost clause is added only for a positive price, so a zero price gives just
                // the question.
                if (uploadPoint > 0) {
                    builder.append("上传音频需消耗").append(uploadPoint).append("个点币，");
                }
                builder.append("确定要上传当前选择的音频并生成链接吗？");
                ConfirmDialog.open(mActivity, builder.toString(), confirm -> {
                    if (confirm) {
                        startUploadAudio(audioPath, audioFile.getName());
                    }
                });
            }, 200);
        }
    }

    @Override
    protected void syncItems(final int page) {
        // Fetches one page for the current type. The subscriber's retry callback re-requests the
        // same page when it receives TRUE.
        AIMusicHttpMethods.getInstance().listUploadedAudio(new BaseSubscriber<QueryResponse<UserUploadedAudio>>(getBaseActivity(),
                "正在获取上传音频列表", confirm -> {
            // Boolean.TRUE.equals treats a null answer as no retry.
            if (Boolean.TRUE.equals(confirm)) {
                syncItems(page);
            }
        }) {
            @Override
            protected void onSuccessful(QueryResponse<UserUploadedAudio> response) {
                List<UserUploadedAudio> audioList = response.getItems();
                List<BaseListItem> baseListItems = new ArrayList<>();
                if (audioList != null) {
                    for (UserUploadedAudio audio : audioList) {
                        // Null entries are skipped. Each remaining item keeps its
                        // UploadedAudioData as the entity that onItemClicked reads back.
                        if (audio == null) {
                            continue;
                        }
                        UploadedAudioData audioData = audio.toUploadedAudioData();
                        baseListItems.add(new BaseListItem(audioData.getItem(), audioData.getDescription(), audioData));
                    }
                }
                setItems(baseListItems, response.getPage());
                // needRefresh is set by the base refresh path, so the spoken confirmation happens
                // only for refreshes, not ordinary page loads.
                if (needRefresh) {
                    needRefresh = false;
                    Fusion.syncTTS("刷新成功");
                }
            }

            @Override
            protected void onContentNull() {
                // An empty result is turned into an empty page of size 20 with hasNext false, so
                // the base list stops asking for more.
                Pagination pagination = new Pagination(page, 20);
                pagination.setHasNext(false);
                setItems(new ArrayList<>(), pagination);
                needRefresh = false;
                Fusion.syncTTS("暂无上传的音频");
            }
        }, uploadedAudioType, page);
    }

    @Override
    protected void onItemClicked(BaseListItem baseListItem) {
        Object entity = baseListItem.getEntity();
        if (!(entity instanceof UploadedAudioData)) {
            return;
        }
        UploadedAudioData audioData = (UploadedAudioData) entity;
        // With no callback the list is in browse mode and opens the action menu, whose callback
        // removes the item. With a callback it acts as a picker: it returns the data and closes.
        if (selectCallback == null) {
            UploadedAudioItemHelper.openActionMenu(this, mActivity, baseListItem, currentItem -> removeAndRefresh(currentItem));
            return;
        }
        selectCallback.onUploadedAudioSelected(audioData);
        back();
    }

    @Override
    public String getPromptText() {
        return uploadedAudioType == UploadedAudioType.VOICE_LIBRARY ? "我的音色库" : mActivity.getString(R.string.ai_music_upload_zone_normal);
    }

    public interface UploadedAudioSelectCallback {
        void onUploadedAudioSelected(UploadedAudioData audioData);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // The voice library uses its own fixed texts, while other types read string resources.
        // Both commands are added ahead of the base list items.
        String addDesc = uploadedAudioType == UploadedAudioType.VOICE_LIBRARY
                ? "单条时长不超过30秒、大小不超过10MB，支持wav/mp3/pcm/ogg_opus"
                : mActivity.getString(R.string.ai_music_audio_source_upload_description);
        listItems.add(new CmdListItem(R.string.ai_music_audio_source_upload,
                uploadedAudioType == UploadedAudioType.VOICE_LIBRARY
                        ? "\u4e0a\u4f20\u97f3\u8272"
                        : mActivity.getString(R.string.ai_music_audio_source_upload),
                addDesc));
        listItems.add(new CmdListItem(R.string.refresh, mActivity.getString(R.string.refresh)));
        super.fillListView(listItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning while an upload dialog is still showing re-announces that the upload is in
        // progress.
        if (uploadLoadingDialog != null && uploadLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在上传，请稍后");
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.ai_music_audio_source_upload) {
            // Only opens the picker. The result comes back asynchronously through
            // FileSelectEvents.
            FileSelectorActivity.intentActivity(mActivity, 0);
        } else if (cmdStrId == R.string.refresh) {
            refresh();
        } else {
            super.onCmdItemClicked(item);
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a spoken message. Format and
     * 100 MiB checks are cheap file checks; the duration and 10 MiB voice checks happen on the
     * worker.
     */
    private void startUploadAudio(String audioPath, String audioName) {
        if (Fusion.isEmpty(audioPath)) {
            Fusion.syncForceTTS("请先选择需要上传的音频");
            return;
        }
        File audioFile = new File(audioPath);
        if (!audioFile.exists() || audioFile.isDirectory()) {
            Fusion.syncForceTTS("所选音频文件无效，请重新选择");
            return;
        }
        if (uploadedAudioType == UploadedAudioType.VOICE_LIBRARY && !isSupportedVoiceFile(audioFile.getName())) {
            Fusion.syncForceTTS("我的音色库仅支持wav、mp3、pcm、ogg_opus格式");
            return;
        }
        // For example, a 150 MB normal upload is rejected here. Voice files skip this check and
        // are held to 10 MiB later.
        if (uploadedAudioType != UploadedAudioType.VOICE_LIBRARY && audioFile.length() > NORMAL_MAX_FILE_SIZE) {
            Fusion.syncForceTTS("音频文件不能超过100兆");
            return;
        }
        if (Fusion.isEmpty(AEApplication.getInstance().getBsyApiKey())
                || Fusion.isEmpty(AEApplication.getInstance().getBsyApiSecret())) {
            Fusion.syncForceTTS("系统异常：配置缺失");
            return;
        }
        // A user id of zero or less means not logged in. After login the same path and name are
        // retried from the start.
        if (AEApplication.getInstance().getUser_2().getId() <= 0) {
            BaseSubscriber.loginInvalid(mActivity, confirm -> startUploadAudio(audioPath, audioName));
            return;
        }
        showUploadLoadingDialog(uploadedAudioType == UploadedAudioType.VOICE_LIBRARY ? "正在检查音色时长..." : "正在准备上传...");
        uploadExecutor.execute(() -> {
            int duration = getAudioDuration(audioFile);
            // Durations round up, so a 30.2 s clip probes as 31 and triggers the trim prompt,
            // while exactly 30.0 s passes. An unreadable duration is 0 and passes, and over-30s
            // files skip the size check until they are trimmed.
            if (uploadedAudioType == UploadedAudioType.VOICE_LIBRARY && duration > 30) {
                mActivity.runOnUiThread(() -> {
                    dismissUploadLoadingDialog();
                    ConfirmDialog.open(mActivity,
                            "所选音色超过30秒，是否自动截取前30秒后上传？截取文件仅作本次上传使用，不会保存到本地。",
                            confirm -> {
                                if (confirm) {
                                    // Passes 30 as the duration, since the trimmed file holds only
                                    // the first 30 seconds.
                                    beginUpload(audioFile, audioName, 30, true);
                                }
                            });
                });
                return;
            }
            if (uploadedAudioType == UploadedAudioType.VOICE_LIBRARY
                    && audioFile.length() > VOICE_MAX_FILE_SIZE) {
                mActivity.runOnUiThread(() -> {
                    dismissUploadLoadingDialog();
                    Fusion.syncForceTTS("音色文件不能超过10兆");
                });
                return;
            }
            mActivity.runOnUiThread(() -> {
                dismissUploadLoadingDialog();
                beginUpload(audioFile, audioName, duration, false);
            });
        });
    }

    private void beginUpload(final File sourceAudioFile, final String audioName, final int duration,
            final boolean temporaryTrim) {
        // The dialog is replaced, not reused, so an earlier dialog is cancelled first.
        showUploadLoadingDialog(temporaryTrim ? "正在截取前30秒..." : "正在上传音频...");
        Fusion.syncForceTTS(temporaryTrim ? "开始截取并上传" : "开始上传");
        lastProgress = 0;
        uploadExecutor.execute(() -> {
            File uploadAudioFile = sourceAudioFile;
            boolean needDeleteTempFile = false;
            try {
                if (temporaryTrim) {
                    uploadAudioFile = trimFirstThirtySeconds(sourceAudioFile);
                    // Marked for deletion right after trimming, so the finally block removes the
                    // temporary file whether the size check, upload or record step throws.
                    needDeleteTempFile = true;
                    if (uploadAudioFile == null || !uploadAudioFile.exists()) {
                        throw new IllegalStateException("截取前30秒失败");
                    }
                    if (uploadAudioFile.length() > VOICE_MAX_FILE_SIZE) {
                        throw new IllegalArgumentException("截取后的音色文件不能超过10兆");
                    }
                }
                doUploadWithBsYun(uploadAudioFile, audioName, duration);
            } catch (Exception e) {
                Log.e("UploadedAudioListFragment", "上传准备失败", e);
                final String msg = e.getMessage();
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> {
                        dismissUploadLoadingDialog();
                        Fusion.syncForceTTS("上传失败：" + (Fusion.isEmpty(msg) ? "未知错误" : msg));
                    });
                }
            } finally {
                // Failing to delete the temporary file is only logged and does not affect the
                // upload result.
                if (needDeleteTempFile && uploadAudioFile != null && uploadAudioFile.exists()
                        && !uploadAudioFile.delete()) {
                    Log.w("UploadedAudioListFragment", "未能删除临时截取文件: " + uploadAudioFile.getAbsolutePath());
                }
            }
        });
    }

    private void doUploadWithBsYun(File audioFile, String audioName, int duration) throws Exception {
        // Captured once and used both as the progress denominator and as the size stored with the
        // record.
        final long total = audioFile.length();
        ProgressListener progressListener = (ProgressEvent event) -> {
            if (total > 0 && null != mActivity) {
                // Multiplies in long before dividing: 130,000 of 2,000,000 bytes gives 13,000,000
                // / 2,000,000 = 6 percent.
                int percent = (int) (total > 0 ? (event.getBytesTransferred() * 100 / total) : 0);

                // Updates the dialog only after a gain of at least 5 points, or at 100. From 5, a
                // value of 9 is skipped but 10 is shown.
                if (percent - lastProgress >= 5 || percent == 100) {
                    lastProgress = percent;
                    mActivity.runOnUiThread(() -> {
                        if (null != uploadLoadingDialog && uploadLoadingDialog.isShowing()) {
                            uploadLoadingDialog.setProgress("正在上传音频：" + percent + "%");
                        }
                    });
                }
            }
        };
        // Returns the link string on this worker thread. Only the listener's UI updates are posted
        // to the main thread.
        String uploadUrl = BsYun.getInstance().upload(audioFile, progressListener);
        // If the activity is gone, it stops before storing a record or touching the UI.
        if (null == mActivity || mActivity.isFinishing()) {
            return;
        }
        if (Fusion.isEmpty(uploadUrl)) {
            mActivity.runOnUiThread(() -> {
                dismissUploadLoadingDialog();
                Fusion.syncForceTTS("上传失败：未获取到上传链接");
            });
            return;
        }
        // Falls back to the file's own name, which for a trimmed upload is the generated cache
        // name.
        String actualAudioName = Fusion.isEmpty(audioName) ? audioFile.getName() : audioName;
        // Stores the type, link, name, duration in seconds and size in bytes. A false result is
        // explained by the remote store's last error.
        boolean recordResult = UploadedAudioStore.addRecord(uploadedAudioType, uploadUrl, actualAudioName,
                duration, total);
        if (null != mActivity && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(() -> {
                dismissUploadLoadingDialog();
                if (!recordResult) {
                    String error = UserUploadedAudioRemoteStore.getLastError();
                    Fusion.syncForceTTS("上传失败：" + (Fusion.isEmpty(error) ? "请稍后重试" : error));
                } else {
                    Fusion.syncForceTTS("上传成功");
                    // Reloads the first page so the new upload appears.
                    syncItems(1);
                }
            });
        }
    }

    private File trimFirstThirtySeconds(File sourceFile) throws Exception {
        // A unique name in the cache directory keeps concurrent or leftover trims from colliding.
        File tmpAudioFile = new File(mActivity.getCacheDir(), "voice_trim_" + UUID.randomUUID() + ".mp3");
        // The latch turns FFmpeg's callbacks into a blocking wait on the worker. Cancel, error and
        // complete each release it, but only completion marks success.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        FFmpegCmdCallback callback = new FFmpegCmdCallback() {
            @Override
            public void onCancel(String s) {
                latch.countDown();
            }

            @Override
            public void onComplete(String s) {
                success.set(true);
                latch.countDown();
            }

            @Override
            public void onError(String component, int line, String errorMsg) {
                Log.e("UploadedAudioListFragment", "FFmpeg截取失败: " + errorMsg);
                latch.countDown();
            }

            @Override
            public void onProgress(String s, int i, long l) {
            }

            @Override
            public void onStart(String s) {
            }
        };
        IFFmpegCmdAction action = new IFFmpegCmdAction("音色截取", callback);
        // Keeps the first 30 seconds, drops any video stream, re-encodes to MP3 at 192 kbps, and
        // uses -y to overwrite the target.
        FFmpegCommand.runCmd(new String[]{"ffmpeg", "-i", sourceFile.getAbsolutePath(), "-t", "30", "-vn",
                "-c:a", "libmp3lame", "-b:a", "192k", "-y", tmpAudioFile.getAbsolutePath()}, action);
        // Waits at most 5 minutes. A timeout, a reported failure, or a missing or empty output
        // deletes the file and returns null, which beginUpload turns into an error.
        boolean finished = latch.await(5, TimeUnit.MINUTES);
        if (!finished || !success.get() || !tmpAudioFile.exists() || tmpAudioFile.length() == 0) {
            if (tmpAudioFile.exists() && !tmpAudioFile.delete()) {
                Log.w("UploadedAudioListFragment", "未能删除无效临时文件: " + tmpAudioFile.getAbsolutePath());
            }
            return null;
        }
        return tmpAudioFile;
    }

    /**
     * Matches the extension case-insensitively, so "Song.MP3" passes and ".m4a" fails. An empty
     * name is rejected.
     */
    private boolean isSupportedVoiceFile(String name) {
        if (Fusion.isEmpty(name)) {
            return false;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".wav")
                || lowerName.endsWith(".mp3")
                || lowerName.endsWith(".pcm")
                || lowerName.endsWith(".ogg")
                || lowerName.endsWith(".opus")
                || lowerName.endsWith(".ogg_opus");
    }

    /**
     * Cancels without clearing the field, so later isShowing checks read the dialog's own state.
     */
    private void dismissUploadLoadingDialog() {
        if (uploadLoadingDialog != null) {
            uploadLoadingDialog.cancel();
        }
    }

    /**
     * Cancels any previous dialog first, so at most one upload dialog is shown at a time.
     */
    private void showUploadLoadingDialog(String message) {
        dismissUploadLoadingDialog();
        uploadLoadingDialog = new LoadingDialog(mActivity, true);
        uploadLoadingDialog.setProgressDefaultText(message);
        uploadLoadingDialog.show();
    }

    /**
     * Returns seconds rounded up, for example 30,001 ms gives 31,000 / 1000 = 31. It returns 0
     * when the duration metadata is missing or reading fails.
     */
    private int getAudioDuration(File audioFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioFile.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                long milliseconds = Long.parseLong(duration);
                // Round up to whole seconds
                return (int) ((milliseconds + 999) / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Releases the retriever on every path, including after a parse failure.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
