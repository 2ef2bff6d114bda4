/*
 * Lets the user pick a folder and a file name, then downloads one image URL into that folder with
 * progress reporting and cancellation. Folder changes arrive as file-selector events on the bus,
 * the name comes from an input dialog, and the confirm row starts beginDownload. The download runs
 * as an Rx Observable whose body enqueues an OkHttp call. The OkHttp callback emits ExportBean
 * progress, error or completion values, and these are delivered on the main thread to update the
 * loading dialog. downloadLoadingDialog, currentDownloadCall and lastDownloadProgress are shared
 * between the UI thread, the callback and the back-press handling.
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

public class AIImageDownloadFragment extends BaseFragment {
    
    private static final String TAG = "AIImageDownloadFragment";
    /**
     * Showing only while a download runs; onResume and onBackPressedDialog use this to detect an
     * active download.
     */
    private LoadingDialog downloadLoadingDialog;
    /**
     * Assigned in downloadFile before enqueue; cancelling it makes the read loop stop and delete
     * the partial file.
     */
    private Call currentDownloadCall; // 当前下载请求，用于取消
    /**
     * Reset to 0 by beginDownload and written from the OkHttp callback thread.
     */
    private int lastDownloadProgress = 0; // 上次下载进度，用于减少通知频率
    
    private String downloadUrl;
    private String downloadName;
    private String downloadFolder;

    public AIImageDownloadFragment(CommonListActivity commonListActivity, String downloadUrl, String downloadName) {
        super(commonListActivity);
        this.downloadUrl = downloadUrl;
        this.downloadName = downloadName;
        // Default folder under the project directory, created up front so the initial row points
        // to an existing path.
        this.downloadFolder = FileManager.getProjectDir() + File.separator + "我的图片";
        FileManager.mkdirs(downloadFolder);
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(FileSelectEvents.class);
    }

    @Override
    public void rxBusEvent(Object object) {
        if (object instanceof FileSelectEvents) {
            FileSelectEvents fileSelectEvents = (FileSelectEvents) object;
            String filePath = fileSelectEvents.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            
            // Type 2 is the directory selection started by the folder row. Other types are
            // ignored, as are empty paths, missing files and non-directories.
            if (fileSelectEvents.getType() == 2) {
                // 选择导出目录
                if (!file.isDirectory()) {
                    return;
                }
                downloadFolder = file.getAbsolutePath();
                updateItem(R.string.export_folder, downloadFolder, true);
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.export_folder, mActivity.getString(R.string.export_folder), downloadFolder));
        String nameStr = Fusion.isEmpty(downloadName) ? "未设置，点击可修改" : (downloadName + "，点击可修改");
        list.add(new CmdListItem(R.string.export_name, "文件名", nameStr));
        list.add(new CmdListItem(R.string.confirm, "确定下载"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.export_name: {
                // Accepts 1 to 50 characters. The result replaces downloadName and the row text,
                // and downloadFile appends the extension later if the name lacks it.
                InputDialog.openInput(mActivity, "请输入文件名", null, downloadName, 1, new Validator() {
                    @Override
                    public String isValid(String input) {
                        if (Fusion.isEmpty(input)) {
                            return "内容不可为空！";
                        } else if (input.length() > 50) {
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
                }, inputResult -> {
                    downloadName = inputResult;
                    item.cmdDes = inputResult + "，点击可修改";
                    refreshModel();
                });
                break;
            }
            case R.string.export_folder: {
                // 2：选择目录
                FileSelectorActivity.intentActivity(mActivity, 2);
                break;
            }
            case R.string.confirm: {
                ConfirmDialog.open(this, "确定开始下载图片吗？", confirmed -> {
                    if (confirmed) {
                        beginDownload();
                    }
                });
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen during a download repeats the spoken notice.
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }
    
    /**
     * 开始下载图片
     */
    private void beginDownload() {
        // Both checks run before the dialog appears, so a missing URL or name never starts a
        // request.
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
        // Cancelling the loading dialog goes through onBackPressedDialog, which asks before
        // aborting the call.
        downloadLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        Fusion.syncForceTTS("正在下载，请稍后");
        // Resets the 5-point throttling in downloadFile so it starts fresh for this download.
        lastDownloadProgress = 0;
        
        // downloadFile runs on an io thread but only enqueues the call. Values arrive later from
        // OkHttp's callback thread; observeOn moves them to the main thread, and
        // onBackpressureBuffer holds them in the meantime.
        addSubscribe(Observable.<ExportBean>create(this::downloadFile)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                        // Every emission path in downloadFile except a cancelled request failure
                        // ends in onCompleted, so the dialog also closes after error and cancel
                        // cases.
                        downloadLoadingDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        downloadLoadingDialog.cancel();
                        Fusion.syncForceTTS("下载失败：" + e.getMessage());
                    }

                    @Override
                    public void onNext(ExportBean exportBean) {
                        String errorMsg = exportBean.getErrorMsg();
                        long progress = exportBean.getProgress();
                        // ExportBean values are told apart by progress: 100 carries the saved
                        // path, 1 to 99 is progress, and 0 carries an error message.
                        if (progress >= 100) {
                            // 下载完成
                            downloadLoadingDialog.cancel();
                            String filePath = exportBean.getFilePath();
                            if (!Fusion.isEmpty(filePath)) {
                                // 刷新系统相册，使图片在相册中显示
                                FileUtils.updateGallery(mActivity, filePath);
                                Fusion.syncForceTTS("下载成功！");
                                // The screen closes only when a path is present.
                                back();
                            }
                        } else if (progress > 0) {
                            // 下载中，更新进度
                            downloadLoadingDialog.setProgress("已下载：" + progress + "%");
                        } else if (!Fusion.isEmpty(errorMsg)) {
                            // 下载失败
                            Fusion.syncForceTTS(errorMsg);
                        }
                    }
                }));
    }
    
    /**
     * 下载文件
     */
    private void downloadFile(Subscriber<? super ExportBean> subscriber) {
        try {
            // 根据URL确定文件扩展名
            String extension = ".jpeg";
            // Example: a URL with photo.PNG lowercases to contain .png and gives .png; one
            // containing .jpeg keeps the .jpeg default; any other URL gets .jpg. Because contains
            // is used, a matching text anywhere in the URL, including the query, decides.
            if (downloadUrl.contains(".")) {
                String urlLower = downloadUrl.toLowerCase();
                if (urlLower.contains(".png")) {
                    extension = ".png";
                } else if (urlLower.contains(".gif")) {
                    extension = ".gif";
                } else if (urlLower.contains(".webp")) {
                    extension = ".webp";
                } else if (!urlLower.contains(".jpeg")) {
                    extension = ".jpg";
                }
            } else {
                extension = ".jpg";
            }
            
            // 确保文件名包含扩展名
            String finalFileName = downloadName;
            // A name already ending in the chosen extension is used as is, for example cat.png
            // with .png; cat.jpg with .png becomes cat.jpg.png.
            if (!finalFileName.endsWith(extension)) {
                finalFileName += extension;
            }
            
            // 构建完整文件路径
            String filePath = downloadFolder + File.separator + finalFileName;
            
            // 创建目录（如果不存在）
            File dir = new File(downloadFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File targetFile = new File(filePath);
            // 如果文件已存在，删除它
            if (targetFile.exists()) {
                targetFile.delete();
            }
            
            // 使用 OkHttp 下载文件
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            
            // 异步下载
            currentDownloadCall = client.newCall(request);
            // enqueue returns at once, so this method ends before any bytes arrive, and the
            // subscriber is completed only from these callbacks or from the catch below.
            currentDownloadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // After a user cancel, nothing is emitted from this path.
                    if (!call.isCanceled()) {
                        subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        subscriber.onCompleted();
                    }
                }
                
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
                        subscriber.onCompleted();
                        return;
                    }
                    
                    // contentLength is -1 when the server sends no length, and then the loop
                    // reports no intermediate progress.
                    long totalLength = response.body().contentLength();
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;
                    
                    byte[] buffer = new byte[8192];
                    long downloadedLength = 0;
                    int bytesRead;
                    
                    try {
                        outputStream = new FileOutputStream(targetFile);
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            // 检查是否已取消
                            if (call.isCanceled()) {
                                break;
                            }
                            
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedLength += bytesRead;
                            
                            // 更新进度（每5%发送一次通知，减少UI更新频率）
                            if (totalLength > 0) {
                                // Example: 300000 of 1000000 bytes gives 30; with the last value
                                // at 22 the gap of 8 exceeds 5, so 30 is sent. Starting from 0,
                                // the first value sent is at least 6. 100 is reserved for the
                                // final emission that carries the path.
                                int progress = (int) (downloadedLength * 100 / totalLength);
                                if (progress < 100 && progress - lastDownloadProgress > 5) {
                                    subscriber.onNext(new ExportBean(progress, null, null));
                                    lastDownloadProgress = progress;
                                }
                            }
                        }
                        
                        outputStream.flush();
                        
                        // 检查是否已取消
                        if (call.isCanceled()) {
                            // 删除部分下载的文件
                            targetFile.delete();
                            // A cancelled download completes without onNext, so the observer
                            // reports neither success nor error.
                            subscriber.onCompleted();
                            return;
                        }
                        
                        // 下载完成
                        subscriber.onNext(new ExportBean(100, null, filePath));
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        // A failed read or write removes the partial file; the error is reported
                        // only when the call was not cancelled.
                        targetFile.delete();
                        if (!call.isCanceled()) {
                            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
                        }
                        subscriber.onCompleted();
                    } finally {
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            });
            
        } catch (Exception e) {
            // Exceptions while building the path or the request, such as an invalid URL, are
            // reported as an error value with progress 0.
            Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
            subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
            subscriber.onCompleted();
        }
    }
    
    /**
     * Returns false while the download dialog is showing and asks instead whether to stop; returns
     * true when no download is active.
     */
    public boolean onBackPressedDialog() {
        // 检查是否有下载任务正在执行
        if (downloadLoadingDialog != null && downloadLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行下载任务，是否强制结束？", confirmed -> {
                if (confirmed) {
                    // 取消下载
                    downloadLoadingDialog.cancel();
                    if (currentDownloadCall != null) {
                        currentDownloadCall.cancel();
                    }
                    // 退出当前fragment
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public String getPromptText() {
        return "图片下载配置界面";
    }
}
