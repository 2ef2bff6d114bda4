/*
 * Downloads one generated audio file from a URL into a chosen folder and records it as a project
 * export. The constructor fixes the default folder. The list screen lets the user change the
 * folder (through a file-selector event) or the file name, then confirm. beginDownload runs
 * downloadFile through RxJava, and downloadFile streams the body with OkHttp. Progress, error and
 * finish are sent as ExportBean values, where a progress of 100 means the file is saved. On
 * success saveDownloadData adds an export record unless one exists, and a custom-source download
 * also reports a download count. currentDownloadCall and the loading dialog are shared with
 * onBackPressedDialog so a running download can be cancelled.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download;

import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.push.ApiResponse;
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
 * AI音乐下载界面Fragment
 */
public class AIMusicDownloadFragment extends BaseFragment {
    /**
     * Log tag shared by the instance code and the static saveDownloadData.
     */
    private static final String TAG = "AIMusicDownloadFragment";
    
    // 下载相关成员变量
    private String downloadUrl;
    private String downloadName;
    private String downloadFolder;
    private LoadingDialog downloadLoadingDialog;
    /**
     * Kept so onBackPressedDialog can cancel the request that is in flight; it is set each time
     * downloadFile runs.
     */
    private Call currentDownloadCall;
    /**
     * Last percentage sent to the subscriber; beginDownload resets it to 0, and downloadFile uses
     * it to thin out progress updates.
     */
    private int lastDownloadProgress = 0;
    
    // 保存下载记录所需的数据
    private RecognizerType recognizerType;
    /**
     * recognizerType chooses both the folder and the export type; taskId is only passed on to
     * saveDownloadData.
     */
    private String taskId;
    
    // 自定义音源下载相关字段
    private Long sourceId;  // 音源ID（自定义音源时传入）
    /**
     * The download count is reported only when both sourceId and songIndex are non-null.
     */
    private Integer songIndex;  // 索引（自定义音源时传入）
    
    /**
     * 获取UI提示文本
     */
    @Override
    public String getPromptText() {
        return "下载配置界面";
    }
    
    /**
     * 构造函数（简化版本，默认保存到项目文件夹）
     * 注意：下载成功后会根据业务类型保存到相应的ProjectExport记录
     */
    public AIMusicDownloadFragment(CommonListActivity activity, String downloadUrl, String downloadName, 
                                   RecognizerType recognizerType, String taskId) {
        // Passing null for sourceId and songIndex means a finished download never calls
        // incrementDownloadCount.
        this(activity, downloadUrl, downloadName, recognizerType, taskId, null, null);
    }
    
    /**
     * 构造函数（完整版本，支持音源下载）
     * @param activity 活动实例
     * @param downloadUrl 下载URL
     * @param downloadName 下载文件名
     * @param recognizerType 业务类型
     * @param taskId 任务ID
     * @param sourceId 音源ID（自定义音源时传入，其他业务传null）
     * @param songIndex 索引（自定义音源时传入，其他业务传null）
     */
    public AIMusicDownloadFragment(CommonListActivity activity, String downloadUrl, String downloadName,
                                   RecognizerType recognizerType, String taskId, Long sourceId, Integer songIndex) {
        super(activity);
        this.downloadUrl = downloadUrl;
        this.downloadName = downloadName;
        this.recognizerType = recognizerType;
        this.taskId = taskId;
        this.sourceId = sourceId;
        this.songIndex = songIndex;
        
        // 下载目录根据业务类型区分：
        // SEED_AUDIO_GENERATE -> AI有声
        // 其他 -> AI音乐
        String baseFolder = FileManager.getProjectDir();
        // SEED_AUDIO_GENERATE goes under one top folder and every other type under the other, with
        // a subfolder named by recognizerType.getDescription(), so recognizerType must not be
        // null.
        String mainFolder = (recognizerType == RecognizerType.SEED_AUDIO_GENERATE) ? "AI有声" : "AI音乐";
        downloadFolder = baseFolder + File.separator + mainFolder + File.separator + recognizerType.getDescription();
        // Created at once so the default folder shown in the list already exists before the user
        // picks another.
        FileManager.mkdirs(downloadFolder);
    }
    
    @Override
    public void initUIConfig() {
        // Registering FileSelectEvents is what routes the folder picked in FileSelectorActivity
        // back into rxBusEvent.
        super.initUIConfig();
        
        // 添加文件选择事件观察者
        addObservable(FileSelectEvents.class);
    }
    
    @Override
    public void rxBusEvent(Object object) {
        // Other event types are ignored, as are empty paths and paths that no longer exist on
        // disk.
        if (object instanceof FileSelectEvents) {
            FileSelectEvents event = (FileSelectEvents) object;
            String filePath = event.getFilePath();
            
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            
            // 处理文件夹选择事件（type = 2）
            if (event.getType() == 2) {
                if (!file.isDirectory()) {
                    return;
                }
                // Only a type-2 event that points at a real directory replaces the folder;
                // updateItem then refreshes the row keyed by R.string.export_folder.
                downloadFolder = file.getAbsolutePath();
                updateItem(R.string.export_folder, downloadFolder, true);
            }
        }
    }
    
    @Override
    public void fillListView(List<ListItem> listItemList) {
        // 下载目录
        CmdListItem folderItem = new CmdListItem(R.string.export_folder, mActivity.getString(R.string.export_folder), downloadFolder);
        // The string ids given to these items are the same ids onCmdItemClicked switches on.
        listItemList.add(folderItem);
        
        // 文件名
        String nameDes = Fusion.isEmpty(downloadName) ? "未设置，点击可修改" : downloadName + "，点击可修改";
        CmdListItem nameItem = new CmdListItem(R.string.export_name, "文件名", nameDes);
        listItemList.add(nameItem);
        
        // 确定下载
        CmdListItem confirmItem = new CmdListItem(R.string.confirm, "确定下载");
        listItemList.add(confirmItem);
    }
    
    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        int cmdStrId = cmdListItem.cmdStrId;
        if (cmdStrId == R.string.confirm) {
            // The download starts only after the user confirms; a negative answer does nothing.
            ConfirmDialog.open(this, "确定开始下载音频吗？", (result) -> {
                if (result) {
                    beginDownload();
                }
            });
        } else if (cmdStrId == R.string.export_folder) {
            // 使用 FileSelectorActivity，type=2 表示选择文件夹
            FileSelectorActivity.intentActivity(mActivity, 2);
        } else if (cmdStrId == R.string.export_name) {
            // The validator rejects an empty name or one over 50 characters. On accept, the
            // clicked item's description is edited in place and refreshModel redraws the list, so
            // fillListView is not run again.
            InputDialog.openInput(mActivity, "请输入文件名", null, downloadName,
                    1, new Validator() {
                        @Override
                        public String isValid(String content) {
                            if (Fusion.isEmpty(content)) {
                                return "内容不可为空！";
                            }
                            // A 51-character name fails here; exactly 50 is accepted.
                            if (content.length() > 50) {
                                return "最多可输入50个字符！";
                            }
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return "输入内容不可为空，最多可输入50个字符";
                        }

                        @Override
                        public int getMaxLength() {
                            return 50;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return false;
                        }
                    }, (models) -> {
                        downloadName = models;
                        cmdListItem.cmdDes = models + "，点击可修改";
                        refreshModel();
                    });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 如果正在下载，语音提示"正在下载，请稍后"
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            // Returning to the screen while the loading dialog is still showing repeats the
            // "downloading" prompt.
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }
    
    /**
     * 开始下载音频
     */
    private void beginDownload() {
        // Both checks run before any dialog or request is created, so a missing URL or name only
        // triggers a spoken message.
        if (Fusion.isEmpty(downloadUrl)) {
            Fusion.syncForceTTS("下载链接为空");
            return;
        }
        
        if (Fusion.isEmpty(downloadName)) {
            Fusion.syncForceTTS("文件名不能为空");
            return;
        }
        
        // 显示加载对话框
        downloadLoadingDialog = new LoadingDialog(mActivity, true);
        // Cancelling the dialog is routed to onBackPressedDialog, which asks for confirmation
        // before stopping the request.
        downloadLoadingDialog.show();
        downloadLoadingDialog.setProgress("正在下载，请稍后");
        downloadLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        
        // 提示语音
        Fusion.syncForceTTS("正在下载，请稍后");
        // Reset for each download so the first update is sent once progress passes 5%.
        lastDownloadProgress = 0;
        
        // 使用 RxJava 异步下载文件
        addSubscribe(Observable.<ExportBean>create(this::downloadFile)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                        // Every completion path closes the dialog: success, error beans (which are
                        // followed by onCompleted) and cancellation.
                        downloadLoadingDialog.cancel();
                    }
                    
                    @Override
                    public void onError(Throwable e) {
                        downloadLoadingDialog.cancel();
                        // Only exceptions that escape the Rx chain reach here; download failures
                        // arrive as error beans in onNext instead.
                        Fusion.syncForceTTS("下载失败：" + e.getMessage());
                    }
                    
                    @Override
                    public void onNext(ExportBean exportBean) {
                        // A bean is read in three ways: progress of 100 or more is the finished
                        // file, 1–99 is a progress update, and 0 carries an error message.
                        String errorMsg = exportBean.getErrorMsg();
                        long progress = exportBean.getProgress();
                        
                        if (progress >= 100) {
                            downloadLoadingDialog.cancel();
                            String filePath = exportBean.getFilePath();
                            // The save, count and back steps need a path; a 100 bean without one
                            // only closes the dialog.
                            if (!Fusion.isEmpty(filePath)) {
                                // 更新相册，让文件在系统中可见
                                FileUtils.updateGallery(mActivity, filePath);
                                
                                // 根据业务类型保存到相应的ProjectExport记录
                                saveDownloadData(recognizerType, downloadName, taskId, filePath);
                                
                                // 如果是自定义音源下载，增加下载次数
                                if (sourceId != null && songIndex != null) {
                                    // The result of the count report is ignored either way, so a
                                    // failed count never undoes a completed download.
                                    AIMusicHttpMethods.getInstance()
                                        .incrementDownloadCount(new BaseSubscriber<ApiResponse>(mActivity) {
                                            @Override
                                            protected void onSuccessful(ApiResponse apiResponse) {
                                                // 下载计数增加成功，不需要额外处理
                                            }
                                            
                                            @Override
                                            protected void onFailure(ApiResponse apiResponse) {
                                                // 下载计数增加失败，不影响下载流程
                                            }
                                        }, sourceId, songIndex);
                                }
                                
                                // 下载成功提示语音
                                Fusion.syncForceTTS("下载成功！");
                                // 自动返回上一级
                                back();
                            }
                        } else if (progress > 0) {
                            // The dialog text is updated in place with the percentage, for example
                            // "已下载：12%".
                            downloadLoadingDialog.setProgress("已下载：" + progress + "%");
                        } else if (!Fusion.isEmpty(errorMsg)) {
                            // Failure beans from downloadFile carry progress 0 plus a message,
                            // which is spoken here.
                            Fusion.syncForceTTS(errorMsg);
                        }
                    }
                }));
    }
    
    /**
     * 下载文件
     */
    private void downloadFile(rx.Subscriber<? super ExportBean> subscriber) {
        // Runs on the io scheduler, but enqueue returns at once; the body is read later on
        // OkHttp's callback thread, and every signal after that is emitted from that thread.
        try {
            // 根据下载URL确定文件扩展名
            String extension = ".mp3";
            // The URL is checked in the order wav, flac, m4a, with mp3 as the default. For
            // example, ".../a.FLAC" is lowercased and gives ".flac".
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
            
            // 确保文件名有扩展名
            String fileName = downloadName;
            // A name of "demo" becomes "demo.mp3" for an mp3 URL, while "demo.mp3" is left as it
            // is.
            if (!fileName.endsWith(extension)) {
                fileName = fileName + extension;
            }
            
            String filePath = downloadFolder + File.separator + fileName;
            
            // 确保目录存在
            File dir = new File(downloadFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            // 检查文件是否已存在，如果存在则删除
            File outputFile = new File(filePath);
            // An existing file with the same name is removed first, so a new download replaces it.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            
            // 使用OkHttp下载文件
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            
            // Stored before enqueue so a cancel from onBackPressedDialog can reach this call.
            currentDownloadCall = client.newCall(request);
            currentDownloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A cancelled call emits nothing here; the user already chose to leave the
                    // screen.
                    if (!call.isCanceled()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        subscriber.onCompleted();
                    }
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status becomes an error bean carrying the code, and the response
                    // is closed, since the body is not read.
                    if (!response.isSuccessful()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
                        subscriber.onCompleted();
                        response.close();
                        return;
                    }
                    
                    // OkHttp reports -1 when the length is unknown, and in that case no progress
                    // beans are sent.
                    long total = response.body().contentLength();
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;
                    
                    byte[] buffer = new byte[8192];
                    int read;
                    long downloaded = 0;
                    
                    try {
                        outputStream = new FileOutputStream(outputFile);
                        // Cancellation is checked after each 8 KB read, so a cancelled call stops
                        // writing within one buffer.
                        while ((read = inputStream.read(buffer)) != -1 && !call.isCanceled()) {
                            outputStream.write(buffer, 0, read);
                            downloaded += read;
                            
                            if (total > 0) {
                                // For example, with total 1000 bytes and 70 downloaded, progress
                                // is 7. Since 7 - 0 > 5, it is sent and stored; the next one goes
                                // out only once progress reaches 13. Values of 100 are left for
                                // the final bean.
                                int progress = (int) (downloaded * 100 / total);
                                if (progress < 100 && progress - lastDownloadProgress > 5) {
                                    subscriber.onNext(new ExportBean(progress, null, null));
                                    lastDownloadProgress = progress;
                                }
                            }
                        }
                        
                        outputStream.flush();
                        
                        // After a cancel, the partial file is deleted and the stream completes
                        // with no result bean.
                        if (call.isCanceled()) {
                            // 删除未完成的文件
                            outputFile.delete();
                            subscriber.onCompleted();
                        } else {
                            // The final bean is the only one that carries filePath;
                            // beginDownload's onNext uses it to save the record.
                            subscriber.onNext(new ExportBean(100, null, filePath));
                            subscriber.onCompleted();
                        }
                    } catch (IOException e) {
                        // 删除未完成的文件
                        outputFile.delete();
                        // An IOException caused by cancelling is not reported, but the stream
                        // still completes after the partial file is deleted.
                        if (!call.isCanceled()) {
                            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        }
                        subscriber.onCompleted();
                    } finally {
                        // Both streams are closed whether the copy finished, was cancelled or
                        // failed.
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Errors before the request is enqueued, such as OkHttp rejecting the URL, become an
            // error bean followed by completion.
            Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
            subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
            subscriber.onCompleted();
        }
    }
    
    /**
     * 保存下载数据到相应的ProjectExport记录
     * 检查是否已存在，如果存在则不重复保存
     */
    public static void saveDownloadData(RecognizerType recognizerType, String exportName, 
                                        String taskId, String downloadFilePath) {
        try {
            // Static, so it can record any file that already exists on disk; a missing file is
            // silently skipped.
            File downloadFile = new File(downloadFilePath);
            if (!downloadFile.exists()) {
                return;
            }
            
            String filePath = downloadFile.getAbsolutePath();
            
            // SEED_AUDIO_GENERATE -> AI_AUDIO，其他 -> AI_MUSIC
            ProjectExportType exportType;
            // The type is chosen the same way as the folder in the constructor. The lookup uses
            // the absolute path and the type's ordinal, and a new record is inserted only when no
            // match is found.
            if (recognizerType == RecognizerType.SEED_AUDIO_GENERATE) {
                exportType = ProjectExportType.AI_AUDIO;
            } else {
                exportType = ProjectExportType.AI_MUSIC;
            }
            // 检查是否已存在（通过文件路径和导出类型），如果存在则不保存
            ProjectExportService.queryByFilePathAndType(
                filePath, exportType.ordinal(),
                existingExport -> {
                    // 文件已存在，不重复保存
                    Log.d(TAG, "文件已存在，跳过保存: " + filePath);
                },
                () -> {
                    // 文件不存在，保存新记录
                    ProjectExportService.insertExport(exportType, downloadFile, null);
                }
            );
        } catch (Exception e) {
            // Database or file errors are logged and not rethrown, so the caller's success flow
            // goes on.
            Log.e(TAG, "保存下载数据失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Returns false while the download dialog is showing, so the back action is held for the
     * confirm dialog, and true otherwise, so it goes ahead.
     */
    public boolean onBackPressedDialog() {
        // 如果正在下载中，显示提示
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行下载任务，是否强制结束？", (result) -> {
                if (result) {
                    // The dialog is closed first and the call is cancelled next, so the callback
                    // deletes the partial file and sends no failure message.
                    downloadLoadingDialog.cancel();
                    // 取消下载
                    if (currentDownloadCall != null) {
                        currentDownloadCall.cancel();
                    }
                    // Goes back a level only after the user confirms the forced stop.
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            return false;
        }
        return true;
    }
}
