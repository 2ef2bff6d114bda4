/*
 * Shows a three-row list for saving a remote video: the target folder, the file name and a confirm
 * row. It then streams the file over HTTP into that folder and records it as an AI-music export.
 * The folder comes back later as a FileSelectEvents through the RxBus after FileSelectorActivity
 * is opened with type 2, and the name comes from an InputDialog. Confirming runs beginDownload,
 * which wraps downloadFile in an Observable; the OkHttp callback emits ExportBean values that a
 * main-thread subscriber turns into dialog text and speech. downloadLoadingDialog and
 * currentDownloadCall are shared with onResume and onBackPressedDialog so a running transfer can
 * be announced or cancelled.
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
 * AI音乐视频下载Fragment
 * 负责视频下载的交互逻辑，包括：
 * 1. 显示下载配置界面
 * 2. 处理文件夹和文件名选择
 * 3. 执行下载操作
 */
public class AIMusicVideoDownloadFragment extends BaseFragment {
    private static final String TAG = "AIMusicVideoDownloadFragment";
    
    // 下载相关参数
    private String downloadUrl;
    /**
     * Name as typed by the user; downloadFile adds the .mp4 suffix only when it is missing, so
     * this field may lack it.
     */
    private String downloadName;
    private RecognizerType recognizerType;
    private String taskId;
    /**
     * Starts as the default project subfolder and is replaced only by a directory that arrives in
     * a FileSelectEvents of type 2.
     */
    private String downloadFolder;
    
    // 下载进度相关
    private LoadingDialog downloadLoadingDialog;
    /**
     * Null until the first download starts; onBackPressedDialog cancels it, and the read loop in
     * downloadFile checks isCanceled after each chunk.
     */
    private Call currentDownloadCall; // 当前下载任务的Call对象，用于取消操作
    /**
     * Written from the OkHttp callback thread; a progress event is sent only when the new value
     * exceeds this one by more than 5 points.
     */
    private int lastDownloadProgress = 0; // 上次下载进度，用于限流
    
    public AIMusicVideoDownloadFragment(CommonListActivity activity, String downloadUrl, String downloadName, 
                                    RecognizerType recognizerType, String taskId) {
        super(activity);
        this.downloadUrl = downloadUrl;
        this.downloadName = downloadName;
        this.recognizerType = recognizerType;
        this.taskId = taskId;
        
        // 默认保存到工程目录的AI音乐/视频文件夹
        String defaultFolder = FileManager.getProjectDir() + File.separator + "AI音乐" + File.separator + "视频";
        // Created up front so the folder shown in the first row exists before the user picks
        // another one.
        FileManager.mkdirs(defaultFolder);
        this.downloadFolder = defaultFolder;
    }
    
    /**
     * 初始化UI配置，注册文件选择事件
     */
    @Override
    public void initUIConfig() {  
        super.initUIConfig();
        // Registers for FileSelectEvents so that rxBusEvent receives the path picked in
        // FileSelectorActivity.
        addObservable(FileSelectEvents.class);
    }
                
    //接收RxBus发送过来的对象
    @Override
    public void rxBusEvent(Object evt) {
        if (evt instanceof FileSelectEvents){
            String filePath = ((FileSelectEvents) evt).getFilePath();
            
            // An empty or missing path is ignored and the previous folder stays selected.
            if(TextUtils.isEmpty(filePath)){
                return;
            }
            File dstFile = new File(filePath);
            if(!dstFile.exists()){
                return;
            }
            int fileSelectType = ((FileSelectEvents) evt).getType();
            // 2 表示选择文件夹
            if(fileSelectType == 2){
                // Only a directory may replace downloadFolder; a plain file picked in folder mode
                // is dropped.
                if(!dstFile.isDirectory()){
                    return;
                }
                
                downloadFolder = dstFile.getAbsolutePath();
                updateItem(R.string.export_folder, downloadFolder, true);
            }
        }
    }

    /**
     * 填充ListView的内容，主要是导出路径和文件名选择项
     */
    @Override
    public void fillListView(List<ListItem> data) {
        // 添加导出文件夹选择项
        data.add(new CmdListItem(R.string.export_folder, mActivity.getString(R.string.export_folder), downloadFolder));
        
        // 文件名选择项描述
        String downloadNameStr = Fusion.isEmpty(downloadName) ? "未设置，点击可修改" : downloadName + "，点击可修改";
        // Built only when the list is filled; after a new name is entered, onCmdItemClicked edits
        // cmdDes on the row directly.
        data.add(new CmdListItem(R.string.export_name, "文件名", downloadNameStr));
        
        // 确认按钮
        data.add(new CmdListItem(R.string.confirm, "确定下载"));
    }

    /**
     * 处理列表项点击事件
     */
    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        int id = listItem.cmdStrId;
        // Rows are told apart by the string resource id that fillListView gave each one as
        // cmdStrId.
        if (id == R.string.confirm) {
            // 确认下载
            ConfirmDialog.open(this, "确定开始下载视频吗？", (isOk) -> {
                if(isOk) {
                    beginDownload();
                }
            });
        } else if (id == R.string.export_folder) {
            // 选择导出文件夹（2 表示选择文件夹）
            FileSelectorActivity.intentActivity(mActivity, 2);
        } else if (id == R.string.export_name) {
            // 输入文件名
            InputDialog.openInput(mActivity, "请输入文件名", null, downloadName, 1, new Validator() {
                @Override
                public String isValid(String text) {
                    // Empty text and text over 50 characters are rejected with a message, and null
                    // means the text is accepted; getMaxLength returns the same 50.
                    if(Fusion.isEmpty(text)) {
                        return "内容不可为空！";
                    }
                    if(text.length() > 50) {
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
            }, result -> {
                // Updates both the field that downloadFile reads and the row text in place, so
                // refreshModel can redraw the list without fillListView running again.
                downloadName = result;
                listItem.cmdDes = result + "，点击可修改";
                refreshModel();
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 如果下载对话框正在显示，播报下载状态
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            // The dialog text is not spoken by itself, so the running download is announced again
            // when the screen resumes.
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }
    
    /**
     * 开始下载视频
     */
    private void beginDownload() {
        // Both checks run before the dialog is created, so invalid input only produces a spoken
        // message.
        if (Fusion.isEmpty(downloadUrl)) {
            Fusion.syncForceTTS("下载链接为空");
            return;
        }
        
        if (Fusion.isEmpty(downloadName)) {
            Fusion.syncForceTTS("文件名不能为空");
            return;
        }
        
        downloadLoadingDialog = new LoadingDialog(mActivity, true);
        downloadLoadingDialog.show();
        downloadLoadingDialog.setProgress("正在下载，请稍后");
        // Cancelling the dialog goes through onBackPressedDialog, which asks for confirmation
        // before it stops the HTTP call.
        downloadLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        Fusion.syncForceTTS("正在下载，请稍后");
        // Resets the throttle for this run; a value left from an earlier download, such as 95,
        // would otherwise hold back every update below 100.
        lastDownloadProgress = 0;
        
        // create runs downloadFile on an io thread, but enqueue returns at once, so later events
        // arrive on OkHttp threads; observeOn delivers them on the main thread, and
        // onBackpressureBuffer queues any that arrive faster than they are handled.
        addSubscribe(
            Observable
                .<ExportBean>create(this::downloadFile)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {

                    @Override
                    public void onCompleted() {
                        // Runs after both success and failure, because downloadFile reports
                        // failures through onNext with error text and then completes.
                        downloadLoadingDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        downloadLoadingDialog.cancel();
                        Fusion.syncForceTTS("下载失败：" + throwable.getMessage());
                    }

                    @Override
                    public void onNext(ExportBean exportBean) {
                        String errorMsg = exportBean.getErrorMsg();
                        long progress = exportBean.getProgress();
                        // Progress 100 carries the saved path, 1 to 99 is an update, and 0 with
                        // errorMsg is a failure; for example, progress 0 with "下载失败：服务器返回错误 404"
                        // is spoken.
                        if (progress >= 100) {
                            downloadLoadingDialog.cancel();
                            String filePath = exportBean.getFilePath();
                            if (!Fusion.isEmpty(filePath)) {
                                FileUtils.updateGallery(mActivity, filePath);
                                // 保存数据库记录
                                saveDownloadData(recognizerType, downloadName, taskId, filePath);
                                Fusion.syncForceTTS("下载成功！");
                                // Only a finished download with a path leaves the screen; after a
                                // failure the list stays open so the user can try again.
                                back();
                            }
                        } else if (progress > 0) {
                            downloadLoadingDialog.setProgress("已下载：" + progress + "%");
                        } else if (!Fusion.isEmpty(errorMsg)) {
                            Fusion.syncForceTTS(errorMsg);
                        }
                    }
                })
        );
    }
    
    /**
     * 下载文件
     */
    private void downloadFile(Subscriber<? super ExportBean> subscriber) {
        try {
            // 确保文件名有.mp4后缀
            String fileName = downloadName;
            // The check is case-sensitive: "clip" becomes "clip.mp4", while "clip.MP4" becomes
            // "clip.MP4.mp4".
            if (!fileName.endsWith(".mp4")) {
                fileName += ".mp4";
            }
            
            // 完整的文件路径
            String filePath = downloadFolder + File.separator + fileName;

            File folder = new File(downloadFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            
            // 输出文件，已存在则先删除
            File outputFile = new File(filePath);
            if (outputFile.exists()) {
                // A file with the same name is deleted before the request is sent, not after the
                // download succeeds.
                outputFile.delete();
            }
            
            // 创建OkHttpClient
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();

            // 发起异步请求
            currentDownloadCall = client.newCall(request);
            // downloadFile returns right after enqueue, and the Observable stays open until a
            // callback calls onCompleted.
            currentDownloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failure caused by cancelling emits nothing, because the code that
                    // cancelled has already closed the dialog.
                    if (!call.isCanceled()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
                        subscriber.onCompleted();
                        // On a non-2xx status the body is never read, so the response is closed
                        // here before returning.
                        response.close();
                        return;
                    }

                    // OkHttp returns -1 when the length is unknown; then no progress updates are
                    // sent, only the final 100.
                    long contentLength = response.body().contentLength();
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;

                    try {
                        outputStream = new FileOutputStream(outputFile);
                        // The loop ends at end of stream or once the call is cancelled, and this
                        // is checked after each read of up to 8192 bytes.
                        while ((bytesRead = inputStream.read(buffer)) != -1 && !call.isCanceled()) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;

                            // 更新进度
                            if (contentLength > 0) {
                                // For example, 3,000,000 of 10,000,000 bytes gives 30. The check
                                // below 100 keeps 100 for the final event that carries the path,
                                // and the step larger than 5 gives updates such as 6, 12, 18.
                                int progress = (int) ((totalBytesRead * 100) / contentLength);
                                if (progress < 100 && progress - lastDownloadProgress > 5) {
                                    subscriber.onNext(new ExportBean(progress, null, null));
                                    lastDownloadProgress = progress;
                                }
                            }
                        }

                        outputStream.flush();

                        // A cancelled transfer removes the partial file and completes with no
                        // result event.
                        if (call.isCanceled()) {
                            // 删除不完整的文件
                            outputFile.delete();
                            subscriber.onCompleted();
                        } else {
                            // This final event carries filePath, which onNext needs to update the
                            // gallery and the database.
                            subscriber.onNext(new ExportBean(100, null, filePath));
                            subscriber.onCompleted();
                        }
                    } catch (IOException e) {
                        // 删除不完整的文件
                        outputFile.delete();
                        if (!call.isCanceled()) {
                            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        }
                        subscriber.onCompleted();
                    } finally {
                        // Runs on every path after the body was opened, so both streams get
                        // closed.
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Catches errors raised before the request is queued, such as Request.Builder
            // rejecting a malformed URL, and reports them like download errors.
            Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
            subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
            subscriber.onCompleted();
        }
    }
    
    /**
     * 保存下载数据到数据库
     */
    public static void saveDownloadData(RecognizerType recognizerType, String downloadName, String taskId, String filePath) {
        try {
            File file = new File(filePath);
            // Static, so it needs no fragment instance; nothing is recorded if the file is not on
            // disk.
            if (file.exists()) {
                // 查询是否已存在相同记录
                String absolutePath = file.getAbsolutePath();
                // Looks up by absolute path and the AI_MUSIC ordinal: the first callback means a
                // match, so the insert is skipped, and the second inserts a new row, so repeated
                // downloads to one path keep a single record.
                ProjectExportService.queryByFilePathAndType(absolutePath, 
                    ProjectExportType.AI_MUSIC.ordinal(),
                    existingInfo -> {
                        Log.d(TAG, "文件已存在，跳过保存: " + absolutePath);
                    },
                    () -> {            
                        // 保存新记录
                        ProjectExportService.insertExport(ProjectExportType.AI_MUSIC, file, null);
                    });
            }
        } catch (Exception e) {
            Log.e(TAG, "保存下载数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 系统返回键按下
     */
    public boolean onBackPressedDialog() {
        // Returns false while a download is running, holding back the back action until the user
        // confirms; otherwise it returns true so the normal back can proceed.
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行下载任务，是否强制结束？", isOk -> {
                if (isOk) {
                    downloadLoadingDialog.cancel();
                    if (currentDownloadCall != null) {
                        // Cancelling stops the read loop, which deletes the partial file, and
                        // onFailure stays silent for a cancelled call.
                        currentDownloadCall.cancel();
                    }
                    // Runs only after the user confirms, leaving this screen once the transfer has
                    // been cancelled.
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            return false;
        }
        return true;
    }
    @Override
    public String getPromptText() {
        return "视频下载配置界面";
    }
}
