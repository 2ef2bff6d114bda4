/*
 * Lets the user set a file name and save folder for an audio result at a remote URL, then
 * downloads it to disk with a spoken and on-screen progress display. fillListView builds the
 * command rows, and onCmdItemClicked handles them: it edits the name, opens a folder picker whose
 * choice comes back as a FileSelectEvents bus event, or confirms and calls beginDownload.
 * beginDownload shows a cancellable loading dialog and subscribes on the main thread to an
 * Observable fed by downloadFile. downloadFile enqueues an OkHttp call and streams the body to a
 * file, emitting ExportBean progress values. A final value of 100 with a path updates the gallery,
 * records the export and goes back. A back press during the download asks whether to cancel
 * currentDownloadCall.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.download;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 音源分离下载音频文件界面
 *
 */
public class SourceSeparationDownloadFragment extends BaseFragment {

    // 下载文件信息
    private String downloadUrl;
    /**
     * Name as edited by the user; it may lack an extension, which downloadFile appends when
     * building the output path.
     */
    private String downloadName;
    /**
     * Starts as a subfolder of the project directory and is replaced by any directory picked in
     * the file selector.
     */
    private String downloadFolder;
    /**
     * Passed through to saveDownloadData together with the final output path.
     */
    private int taskId;

    // 下载加载对话框
    private LoadingDialog downloadLoadingDialog;
    /**
     * Assigned in downloadFile so onBackPressedDialog can cancel it; the OkHttp callbacks check
     * isCanceled to stop writing and to suppress error reports.
     */
    private Call currentDownloadCall;
    /**
     * Last percentage sent to the subscriber, used to throttle progress events; beginDownload
     * resets it to 0 so each new download reports from the start.
     */
    private int lastDownloadProgress = 0;


    /**
     * The default folder is created here so the path shown in the save-location row exists before
     * any download starts.
     */
    public SourceSeparationDownloadFragment(CommonListActivity activity, String downloadUrl, String downloadName, int taskId) {
        super(activity);
        this.downloadUrl = downloadUrl;
        this.downloadName = downloadName;
        this.taskId = taskId;
        // 设置默认下载文件夹
        downloadFolder = FileManager.getProjectDir() + File.separator + "AI音源分离";
        FileManager.mkdirs(downloadFolder);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to FileSelectEvents so rxBusEvent receives the directory picked in
        // FileSelectorActivity.
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof FileSelectEvents) {
            FileSelectEvents fileSelectEvents = (FileSelectEvents) event;
            String filePath = fileSelectEvents.getFilePath();
            // An empty path or a path that no longer exists is ignored, leaving downloadFolder
            // unchanged.
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }

            switch (fileSelectEvents.getType()) {
                // Type 2 matches the value passed when opening the selector for the save location;
                // a selected regular file is ignored.
                case 2://结果保存目录
                    if (!file.isDirectory()) {
                        return;
                    }
                    downloadFolder = file.getAbsolutePath();
                    // Rewrites the description of the save-location row so the list shows the new
                    // folder.
                    updateItem(R.string.file_output_dir, downloadFolder, true);
                    break;
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> mListItems) {
        // The cmdStrId of each row is the key that onCmdItemClicked switches on.
        mListItems.add(new CmdListItem(R.string.help_guide, "下载说明", "设置文件名和保存位置，然后开始下载"));

        mListItems.add(new CmdListItem(R.string.file_output_name, "文件名", downloadName + "，点击可修改"));
        mListItems.add(new CmdListItem(R.string.file_output_dir, "保存位置", downloadFolder));
        mListItems.add(new CmdListItem(R.string.confirm, "开始下载"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.file_output_name:
                // The validator rejects empty input and input over 50 characters (a 51-character
                // name gets the limit message); returning null accepts the input.
                InputDialog.openInput(this, "请输入文件名", downloadName, 1, new Validator() {
                    @Override
                    public String isValid(String input) {
                        if (Fusion.isEmpty(input)) {
                            return "输入内容不可为空!";
                        } else if (input.length() > getMaxLength()) {
                            return "最多可输入50个字符";
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不可为空，最多可输入" + getMaxLength() + "个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 50; // 最多可输入50个字符
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, input -> {
                    // The clicked row's description is changed in place and refreshModel redraws
                    // the list, so the name row shows the new value without rebuilding the items.
                    downloadName = input;
                    item.cmdDes = downloadName + "，点击可修改";
                    refreshModel();
                });
                break;
            case R.string.file_output_dir:
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
            case R.string.confirm:
                // The download starts only after the user confirms; declining does nothing.
                ConfirmDialog.open(this, "确定开始下载音频吗？", confirmed -> {
                    if (confirmed) {
                        beginDownload();
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the fragment comes back to the foreground while the loading dialog is still up, the
        // in-progress message is spoken again.
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }

    /**
     * 开始下载文件
     */
    private void beginDownload() {
        // An empty URL or file name aborts with a spoken message before any dialog is shown or
        // request is made.
        if (Fusion.isEmpty(downloadUrl)) {
            Fusion.syncForceTTS("下载链接为空");
            return;
        }

        if (Fusion.isEmpty(downloadName)) {
            Fusion.syncForceTTS("文件名不能为空");
            return;
        }

        lastDownloadProgress = 0;
        downloadLoadingDialog = new LoadingDialog(mActivity, true);
        downloadLoadingDialog.show();

        downloadLoadingDialog.setProgress("正在下载，请稍后");
        // Cancelling the dialog is routed through onBackPressedDialog, which asks for confirmation
        // instead of stopping the download at once.
        downloadLoadingDialog.setCancelFunc(() -> {
            return onBackPressedDialog();
        });
        Fusion.syncForceTTS("正在下载，请稍后");
        // downloadFile runs on an io thread, but events arrive from OkHttp's callback thread;
        // observeOn moves every onNext and onCompleted to the main thread so the dialog and
        // navigation code run there, and onBackpressureBuffer queues the progress events.
        Observable.<ExportBean>create(this::downloadFile)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                        // downloadFile completes after its success, error and mid-stream-cancel
                        // paths, so this is where the dialog closes in those cases.
                        if (downloadLoadingDialog != null) {
                            downloadLoadingDialog.cancel();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (downloadLoadingDialog != null) {
                            downloadLoadingDialog.cancel();
                        }
                        Fusion.syncForceTTS("下载失败：" + e.getMessage());
                    }

                    @Override
                    public void onNext(ExportBean exportBean) {
                        String errorMsg = exportBean.getErrorMsg();
                        long progress = exportBean.getProgress();
                        // Values are classified by progress: 100 or more is success, 1 to 99 is an
                        // update, and 0 with a message is a failure. For example, ExportBean(0,
                        // "下载失败：…", null) speaks the message, and the onCompleted that follows
                        // closes the dialog.
                        if (progress >= 100) {
                            downloadLoadingDialog.cancel();
                            String outputPath = exportBean.getFilePath();
                            // The gallery update, database record and back navigation happen only
                            // when the final event carries a path.
                            if (!Fusion.isEmpty(outputPath)) {
                                // 更新系统媒体库
                                FileUtils.updateGallery(mActivity, outputPath);
                                // 保存数据到数据库
                                saveDownloadData(downloadName, taskId, outputPath);
                                
                                Fusion.syncForceTTS("下载成功！");
                                // 回到上一界面
                                back();
                            }
                        } else if (progress > 0) {
                            if (downloadLoadingDialog != null) {
                                downloadLoadingDialog.setProgress("已下载：" + progress + "%");
                            }
                        } else if (!Fusion.isEmpty(errorMsg)) {
                            Fusion.syncForceTTS(errorMsg);
                        }
                    }
                });
    }

    /**
     * 下载文件
     */
    private void downloadFile(Subscriber<? super ExportBean> subscriber) {
        try {
            // 根据URL确定文件扩展名
            String extension = ".mp3"; // 默认扩展名
            // Matches anywhere in the lower-cased URL, checking wav, then flac, then m4a:
            // ".../a.WAV?x=1" gives ".wav", while ".../a.ogg" keeps ".mp3".
            if (downloadUrl.contains(".")) {
                String lowerUrl = downloadUrl.toLowerCase();
                if (lowerUrl.contains(".wav")) {
                    extension = ".wav";
                } else if (lowerUrl.contains(".flac")) {
                    extension = ".flac";
                } else if (lowerUrl.contains(".m4a")) {
                    extension = ".m4a";
                }
            }

            // 确保文件名有正确的扩展名
            String finalDownloadName = downloadName;
            // "vocals" becomes "vocals.wav" for a wav URL, and "vocals.wav" stays unchanged;
            // "vocals.mp3" with a wav URL becomes "vocals.mp3.wav".
            if (!finalDownloadName.endsWith(extension)) {
                finalDownloadName += extension;
            }

            String outputPath = downloadFolder + File.separator + finalDownloadName;

            // 确保下载目录存在
            File downloadDir = new File(downloadFolder);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // 删除已存在的文件
            File outputFile = new File(outputPath);
            // Any file already at the target path is removed, so the download replaces it.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // 创建OkHttpClient
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();

            // 执行下载
            currentDownloadCall = client.newCall(request);
            currentDownloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // After a user cancel, no event is emitted here; onBackPressedDialog has
                    // already closed the dialog.
                    if (!call.isCanceled()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status is reported with its code, the stream completes, and the
                    // response is closed before returning.
                    if (!response.isSuccessful()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
                        subscriber.onCompleted();
                        response.close();
                        return;
                    }

                    // contentLength is -1 when the server gives no length; then totalBytes > 0
                    // fails, no intermediate progress is sent, and only the final 100 event
                    // arrives.
                    long totalBytes = response.body().contentLength();
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;

                    byte[] buffer = new byte[8192];
                    long downloadedBytes = 0;
                    int bytesRead;

                    try {
                        outputStream = new FileOutputStream(outputFile);
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // Cancellation is checked once per 8 KB chunk, before the chunk is
                            // written.
                            if (call.isCanceled()) {
                                break;
                            }

                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;

                            // 更新下载进度
                            if (totalBytes > 0) {
                                // With totalBytes 1,000,000 and 65,536 bytes read, progress is 6;
                                // 6 - 0 > 5, so it is sent and stored, and the next update needs
                                // more than 11. Values below 100 only are sent here, because 100
                                // is kept for the final event that carries the path.
                                int progress = (int) ((downloadedBytes * 100) / totalBytes);
                                if (progress < 100 && progress - lastDownloadProgress > 5) { // 进度增长超过5%时才更新
                                    subscriber.onNext(new ExportBean(progress, null, null));
                                    lastDownloadProgress = progress;
                                }
                            }
                        }

                        outputStream.flush();

                        // A cancel during streaming deletes the partial file and completes without
                        // a path, so the success branch never runs.
                        if (call.isCanceled()) {
                            outputFile.delete();
                            subscriber.onCompleted();
                        } else {
                            subscriber.onNext(new ExportBean(100, null, outputPath));
                            subscriber.onCompleted();
                        }
                    } catch (IOException e) {
                        // A read or write failure deletes the partial file, reports the error
                        // unless the call was cancelled, and always completes.
                        outputFile.delete();
                        if (!call.isCanceled()) {
                            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        }
                        subscriber.onCompleted();
                    } finally {
                        // Both streams are closed on every path; closing the input stream releases
                        // the response body.
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions raised while building the request, such as the IllegalArgumentException
            // OkHttp throws for a malformed URL, are reported as a progress-0 error event followed
            // by completion.
            subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
            subscriber.onCompleted();
        }
    }

    /**
     * 保存下载的数据到数据库
     */
    private void saveDownloadData(String fileName, int taskId, String outputPath) {
        try {
            File filePath = new File(outputPath);
            if (filePath.exists()) {
                // The first callback receives an existing record for this path and type and does
                // nothing; the second runs when none is found and inserts an AI_SEPARATION export,
                // so repeat downloads to one path are recorded once.
                ProjectExportService.queryByFilePathAndType(filePath.getAbsolutePath(), ProjectExportType.AI_SEPARATION.ordinal(), previousProjectExport -> {}, () -> {
                    ProjectExportService.insertExport(ProjectExportType.AI_SEPARATION, filePath, null);
                });
            }
        } catch (Exception e) {
            // 保存数据失败，但不影响下载结果
        }
    }

    /**
     * 返回事件
     */
    public boolean onBackPressedDialog() {
        // While the download dialog is showing, this returns false and opens a confirmation.
        // Confirming closes the dialog, cancels the HTTP call and returns to the previous level;
        // otherwise it returns true so the back action proceeds.
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行下载任务，是否强制结束？", confirmed -> {
                if (confirmed) {
                    downloadLoadingDialog.cancel();
                    if (currentDownloadCall != null) {
                        currentDownloadCall.cancel();
                    }
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getPromptText() {
        // Text this screen supplies through the getPromptText override.
        return "下载音频";
    }
}
