/*
 * Runs a one-at-a-time batch download of audio items into a chosen folder, then records each
 * finished file. The list shows a folder row and a start row. Confirming start calls
 * beginBatchDownload, which shows a loading dialog and calls downloadNextFile(0). Each item is
 * fetched by downloadFile through OkHttp, and the ExportBean results arrive on the main thread,
 * where a final result or an error starts the next index. The downloadCalls map and the
 * downloadsCancelled flag are shared by the download threads and the back-confirmation callback,
 * and both are guarded by the map's lock.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.bean.TaskItem;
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
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * AI音乐批量下载配置页面
 */
public class AIMusicBatchDownloadFragment extends BaseFragment {
    
    private static final String TAG = "AIMusicBatchDownloadFragment";
    
    /**
     * Downloaded in list order: getInfo() gives the URL, getTitle() gives the display name, and
     * getId() gives a 1-based number used for the server-side count.
     */
    private List<TaskItem> downloadItems;
    private RecognizerType recognizerType;
    private String taskId;
    private String baseName;
    /**
     * When this is null, no server count request is sent for any item.
     */
    private Long sourceId; // 需要传递sourceId用于增加下载次数
    
    /**
     * Defaults to the folder built in the constructor and is replaced only by a directory chosen
     * in the selector; downloadFile reads it each time it builds a file path.
     */
    private String downloadFolder;
    
    // 批量下载进度对话框（用于实际的下载过程）
    private LoadingDialog batchDownloadLoadingDialog;
    
    // OkHttp Call对象管理，用于支持退出时取消所有下载
    private Map<String, okhttp3.Call> downloadCalls = new HashMap<>();
    // 是否已强制结束（与downloadCalls一同在其锁内访问）
    private boolean downloadsCancelled = false;
    
    // 批量下载进度追踪
    private int completedCount = 0;
    /**
     * totalCount is used only in the progress text. completedCount grows only for files that
     * finished with a non-empty path, so skipped or failed items make the final spoken count
     * smaller than totalCount.
     */
    private int totalCount = 0;
    
    /**
     * Only stores the arguments and prepares the default folder; recognizerType must be non-null
     * because getDescription() is called on it.
     */
    public AIMusicBatchDownloadFragment(CommonListActivity mActivity, 
                                       List<TaskItem> downloadItems, 
                                       RecognizerType recognizerType,
                                       String taskId,
                                       String baseName,
                                       Long sourceId) {
        super(mActivity);
        this.downloadItems = downloadItems;
        this.recognizerType = recognizerType;
        this.taskId = taskId;
        this.baseName = baseName;
        this.sourceId = sourceId;
        
        // 构建下载文件夹路径
        String projectPath = FileManager.getProjectDir();
        // For a project dir P and a description D, the folder is P/AI音乐/D.
        downloadFolder = projectPath + File.separator + "AI音乐" + File.separator + recognizerType.getDescription();
        
        // 确保文件夹存在
        FileManager.mkdirs(downloadFolder);
    }
    
    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Registers for FileSelectEvents so the folder picker's result reaches rxBusEvent.
        addObservable(FileSelectEvents.class);
    }
    
    @Override
    public void rxBusEvent(Object obj) {
        // Empty paths, missing files, other event types and plain files are ignored. Only a type 2
        // event for an existing directory changes the folder, matching the mode 2 passed to
        // FileSelectorActivity, and updateItem then refreshes the row keyed by
        // R.string.export_folder.
        if (obj instanceof FileSelectEvents) {
            FileSelectEvents event = (FileSelectEvents) obj;
            String path = event.getFilePath();
            if (TextUtils.isEmpty(path))
                return;
            
            File f = new File(path);
            if (!f.exists())
                return;
            
            if (event.getType() == 2) { // SELECTOR_DIR
                if (f.isDirectory()) {
                    downloadFolder = f.getAbsolutePath();
                    updateItem(R.string.export_folder, downloadFolder, true);
                }
            }
        }
    }
    
    @Override
    public void fillListView(List<ListItem> list) {
        // The folder row uses R.string.export_folder as its id, which is the same id that
        // rxBusEvent later passes to updateItem.
        list.add(new CmdListItem(R.string.export_folder, mActivity.getString(R.string.export_folder), downloadFolder));
        list.add(new CmdListItem(R.string.confirm, "开始批量下载"));
    }
    
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.confirm:
                // 开始批量下载
                ConfirmDialog.open(this, "确定开始批量下载" + downloadItems.size() + "个音频吗？", isConfirm -> {
                    if (isConfirm) {
                        beginBatchDownload();
                    }
                });
                break;
            case R.string.export_folder:
                // 选择下载文件夹
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
        }
    }
    
    /**
     * 开始批量下载
     */
    private void beginBatchDownload() {
        if (downloadItems == null || downloadItems.isEmpty()) {
            Fusion.syncForceTTS("没有可下载的音频");
            return;
        }
        
        // 重置进度追踪
        totalCount = downloadItems.size();
        completedCount = 0;
        // Clearing the map and resetting the flag under the lock lets a new batch start after an
        // earlier forced stop; downloadFile reads the flag under the same lock.
        synchronized (downloadCalls) {
            downloadCalls.clear();
            downloadsCancelled = false;
        }
        
        // 创建全局下载进度对话框
        batchDownloadLoadingDialog = new LoadingDialog(mActivity, true);
        batchDownloadLoadingDialog.show();
        batchDownloadLoadingDialog.setProgress("正在下载，请稍后");
        // Cancelling the dialog goes through the same two-step confirmation as the back key.
        batchDownloadLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        Fusion.syncForceTTS("正在下载，请稍后");
        
        // 逐个下载
        downloadNextFile(0);
    }
    
    /**
     * 回到本页时，若批量下载仍在进行则再次播报提示。
     */
    @Override
    public void onResume() {
        super.onResume();
        // The dialog is still showing only while a batch has not finished or been cancelled.
        if (batchDownloadLoadingDialog != null && batchDownloadLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }
    
    /**
     * 逐个下载文件
     */
    private void downloadNextFile(int index) {
        // Running past the end finishes the batch: it closes the dialog, speaks completedCount and
        // leaves the page.
        if (index >= downloadItems.size()) {
            // 所有文件下载完成，关闭全局加载弹窗
            if (batchDownloadLoadingDialog != null) {
                batchDownloadLoadingDialog.cancel();
            }
            Fusion.syncForceTTS("批量下载完成！共下载" + completedCount + "个音频");
            back();
            return;
        }
        
        TaskItem item = downloadItems.get(index);
        String url = item.getInfo();
        String fileName = getFileName(item);
        
        // An empty URL is skipped by direct recursion without touching completedCount, so a run of
        // empty items is passed over within this one call.
        if (Fusion.isEmpty(url)) {
            // 跳过空URL，继续下一个
            downloadNextFile(index + 1);
            return;
        }
        
        // 更新进度提示(当前第几个/共几个)
        if (batchDownloadLoadingDialog != null) {
            // For example, index 2 with totalCount 5 shows "正在下载 3/5：" followed by the name.
            String progress = "正在下载 " + (index + 1) + "/" + totalCount + "：" + fileName;
            batchDownloadLoadingDialog.setProgress(progress);
        }
        
        // downloadFile runs on an IO thread but only enqueues the request, so the beans are
        // emitted from OkHttp's callback thread. observeOn moves onNext to the main thread, where
        // the counters and the next step run.
        addSubscribe(Observable.create((Subscriber<? super ExportBean> subscriber) -> downloadFile(subscriber, item, index))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                    }
                    
                    @Override
                    public void onError(Throwable e) {
                        // Reporting the error and moving on means one failing item does not stop
                        // the rest of the batch.
                        Fusion.syncForceTTS("下载失败：" + fileName + "，" + e.getMessage());
                        // 继续下一个
                        downloadNextFile(index + 1);
                    }
                    
                    @Override
                    public void onNext(ExportBean result) {
                        String errorMsg = result.getErrorMsg();
                        long progress = result.getProgress();
                        
                        // 下载完成（100%）
                        if (progress >= 100) {
                            String filePath = result.getFilePath();
                            // The media scan, database record, server count and completedCount
                            // happen only when a path came back; the spoken notice and the next
                            // step happen either way.
                            if (!Fusion.isEmpty(filePath)) {
                                // 更新媒体库
                                FileUtils.updateGallery(mActivity, filePath);
                                
                                // 保存到数据库
                                saveDownloadData(recognizerType, fileName, taskId, filePath);
                                
                                // 增加网络端下载次数
                                if (sourceId != null && !Fusion.isEmpty(item.getId())) {
                                    try {
                                        // id减1作为索引
                                        int subtitleIndex = Integer.parseInt(item.getId()) - 1;
                                        // The next download does not wait for this request, and
                                        // both of its outcomes are ignored.
                                        AIMusicHttpMethods.getInstance().incrementDownloadCount(
                                            new BaseSubscriber<ApiResponse>(mActivity) {
                                                @Override
                                                protected void onSuccessful(ApiResponse response) {
                                                    // 静默处理
                                                }
                                                
                                                @Override
                                                protected void onFailure(ApiResponse response) {
                                                    // 静默失败，不影响本地下载
                                                }
                                            },
                                            sourceId,
                                            subtitleIndex
                                        );
                                    } catch (NumberFormatException e) {
                                        // 如果id不是数字，跳过网络统计（不影响本地下载）
                                        android.util.Log.d(TAG, "TaskItem id is not a number, skip increment download count");
                                    }
                                }
                                
                                // 更新完成计数
                                completedCount++;
                            }
                            
                            Fusion.syncTTS(fileName + "下载完成");
                            // 继续下一个
                            downloadNextFile(index + 1);
                        } else if (progress <= 0 && !Fusion.isEmpty(errorMsg)) {
                            // 错误
                            Fusion.syncForceTTS(errorMsg);
                            // 继续下一个
                            downloadNextFile(index + 1);
                        }
                    }
                })
        );
    }
    
    /**
     * 获取文件名
     */
    private String getFileName(TaskItem item) {
        // Used both for the progress text and inside downloadFile, so both see the same name; for
        // example, baseName "歌" with an empty title gives "歌_未命名".
        String title = item.getTitle();
        if (Fusion.isEmpty(title)) {
            title = "未命名";
        }
        
        // 如果有基础名，添加前缀
        if (!Fusion.isEmpty(baseName)) {
            title = baseName + "_" + title;
        }
        
        return title;
    }
    
    /**
     * 下载单个文件
     */
    private void downloadFile(Subscriber<? super ExportBean> subscriber, TaskItem item, int index) {
        // Runs on the IO scheduler thread: it picks an extension, builds the target path,
        // registers the call so it can be cancelled, and enqueues it. Failures are sent as a
        // progress-0 bean with a message, not through onError.
        try {
            String url = item.getInfo();
            String fileName = getFileName(item);
            
            // 根据URL判断文件扩展名
            String extension = ".mp3";
            // The extension comes from a substring search of the lowercased URL, checked in the
            // order wav, flac, m4a, with mp3 as the default; for example, ".../a.FLAC?x=1" gives
            // ".flac".
            if (url.contains(".")) {
                String urlLower = url.toLowerCase();
                if (urlLower.contains(".wav")) {
                    extension = ".wav";
                } else if (urlLower.contains(".flac")) {
                    extension = ".flac";
                } else if (urlLower.contains(".m4a")) {
                    extension = ".m4a";
                }
            }
            
            // 确保文件扩展名
            if (!fileName.endsWith(extension)) {
                fileName = fileName + extension;
            }
            
            final String filePath = downloadFolder + File.separator + fileName;
            
            // 确保目录存在
            java.io.File dir = new java.io.File(downloadFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            final java.io.File outputFile = new java.io.File(filePath);
            // Names that resolve outside the folder, such as titles containing "../" segments, are
            // reported as a failure bean so the batch continues.
            if (!isInsideFolder(dir, outputFile)) {
                subscriber.onNext(new ExportBean(0, "下载失败：文件名无效", null));
                subscriber.onCompleted();
                return;
            }
            // Deleting first means an existing file with the same name is replaced by the new
            // download.
            if (outputFile.exists()) {
                outputFile.delete(); // 删除已存在的文件
            }
            
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .build();
            
            // 保存Call对象以便后续取消
            final okhttp3.Call call = client.newCall(request);
            // Registering the call and checking the flag in one lock means a call created after a
            // forced stop is cancelled at once, so none escapes the cancel loop in
            // onBackPressedDialog.
            synchronized (downloadCalls) {
                downloadCalls.put(url, call);
                if (downloadsCancelled) {
                    call.cancel();
                }
            }
            
            // A one-element array lets the anonymous callback update the last emitted percentage.
            final int[] lastProgress = {0}; // 记录上次更新的进度
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, java.io.IOException e) {
                    // 如果是取消操作，不通知错误（用户主动取消）
                    if (!call.isCanceled()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        subscriber.onCompleted();
                    }
                }
                
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                    // Any non-2xx code becomes a failure bean, and the response is closed because
                    // its body is never read.
                    if (!response.isSuccessful()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
                        subscriber.onCompleted();
                        response.close();
                        return;
                    }
                    
                    // contentLength is -1 when the size is unknown; the totalSize > 0 check then
                    // skips intermediate progress, so only the final 100 bean is sent.
                    long totalSize = response.body().contentLength();
                    java.io.InputStream inputStream = response.body().byteStream();
                    java.io.FileOutputStream outputStream = null;
                    long downloadedSize = 0;
                    
                    try {
                        outputStream = new java.io.FileOutputStream(outputFile);
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // 每次读取后检查是否被取消
                            if (call.isCanceled()) {
                                break;
                            }
                            
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedSize += bytesRead;
                            
                            // 进度增加超过5%才更新一次
                            if (totalSize > 0) {
                                // For example, 3,000,000 of 10,000,000 bytes gives 30. A bean is
                                // sent only when the value rises more than 5 above the last one
                                // sent, so the first is 6; values of 100 are held back so that
                                // only the final bean carries 100.
                                int progress = (int) (downloadedSize * 100 / totalSize);
                                
                                // 检查进度是否增加了5%以上（只在大于5%时才触发更新）
                                if (progress < 100 && progress - lastProgress[0] > 5) {
                                    subscriber.onNext(new ExportBean(progress, null, null));
                                    lastProgress[0] = progress;
                                }
                            }
                        }
                        
                        outputStream.flush();
                        
                        // 如果是取消操作，不发送完成结果
                        if (call.isCanceled()) {
                            // 删除未完成的文件
                            outputFile.delete();
                            subscriber.onCompleted();
                            return;
                        }
                        
                        subscriber.onNext(new ExportBean(100, null, filePath));
                        subscriber.onCompleted();
                    } catch (java.io.IOException e) {
                        // 删除未完成的文件
                        outputFile.delete();
                        if (!call.isCanceled()) {
                            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        }
                        subscriber.onCompleted();
                    } finally {
                        // Closing the input stream releases the response body and its connection.
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            });
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
            subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
            subscriber.onCompleted();
        }
    }
    
    /**
     * 判断文件是否位于指定文件夹之内
     */
    private static boolean isInsideFolder(java.io.File folder, java.io.File file) throws java.io.IOException {
        // Canonical paths resolve ".." and symlinks. Adding the separator to the prefix stops
        // sibling folders from matching, so /a/music does not accept /a/music2/x.
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    
    /**
     * 保存下载数据到数据库
     */
    public static void saveDownloadData(RecognizerType recognizerType, String exportName, String taskId, String filePath) {
        try {
            java.io.File file = new java.io.File(filePath);
            if (file.exists()) {
                String filePathAbsolute = file.getAbsolutePath();
                
                // 只有确认不存在时才保存，避免重复保存
                ProjectExportService.queryByFilePathAndType(
                    filePathAbsolute,
                    ProjectExportType.AI_MUSIC.ordinal(),
                    projectExportInfo -> {
                        // 已存在，跳过保存
                        android.util.Log.d(TAG, "文件已存在，跳过保存: " + filePathAbsolute);
                    },
                    () -> {
                        // 不存在，执行保存
                        ProjectExportService.insertExport(ProjectExportType.AI_MUSIC, file, null);
                    }
                );
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "保存下载数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * 退出/返回按键时触发
     * 批量下载任务强制执行，必须二次确认才能退出。
     *
     * @return 下载进行中返回false，否则返回true
     */
    public boolean onBackPressedDialog() {
        // While the batch dialog is showing, this returns false at once and asks for confirmation;
        // otherwise it returns true and back navigation can proceed. It also serves as the
        // dialog's cancel function.
        if (batchDownloadLoadingDialog != null && batchDownloadLoadingDialog.isShowing()) {
            // 立即弹出二次确认对话框，在此期间不等待
            ConfirmDialog.open(mActivity, "正在执行批量下载任务，是否强制结束？", 
                result -> {
                    if (result) {
                        // 用户确认：取消所有下载链接
                        synchronized (downloadCalls) {
                            // Setting the flag under the lock before cancelling lets downloadFile
                            // catch any call created after this point.
                            downloadsCancelled = true;
                            for (okhttp3.Call call : downloadCalls.values()) {
                                if (call != null) {
                                    call.cancel();
                                }
                            }
                        }
                        
                        // 关闭全局下载加载弹窗
                        if (batchDownloadLoadingDialog != null) {
                            batchDownloadLoadingDialog.cancel();
                        }
                        
                        // This leaves the page only after the calls are cancelled and the dialog
                        // is closed.
                        getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                    }
                    // 用户取消(result=false)：不做任何操作，停留在当前页面
                });
            return false;
        }
        return true;
    }

    @Override
    public String getPromptText() {
        // Fixed text describing this screen, returned to the caller of getPromptText.
        return "批量下载配置界面";
    }
}
