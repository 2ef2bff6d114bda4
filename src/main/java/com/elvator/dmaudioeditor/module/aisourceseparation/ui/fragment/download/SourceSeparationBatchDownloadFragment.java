/*
 * Downloads the output files of one separation task into a chosen folder, one file at a time. The
 * folder comes back from FileSelectorActivity as a FileSelectEvents on the bus. After the user
 * confirms, beginBatchDownload resets the state and shows a cancellable dialog, and
 * downloadNextFile walks the list by index. For each file, downloadFile runs the OkHttp work on an
 * io thread and reports through ExportBean values, which are handled on the main thread. A success
 * or reported error moves on to the next index, and the chain ends once the index passes the list
 * end. downloadCalls and downloadsCancelled are shared with the back-press confirmation so that a
 * forced stop can cancel calls.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.download;

import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.bean.SeparationTask;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * 音源分离批量下载产物列表界面
 * 用于一次性下载任务的所有输出文件
 */
public class SourceSeparationBatchDownloadFragment extends BaseFragment {
  private static final String TAG = "SourceSeparationBatchDownloadFragment";

  /**
   * downloadNextFile also reads this list by index as the download queue, and its size is shown in
   * the confirm text and checked at the end.
   */
  private List<SeparationTask.OutputFile> downloadFiles; // 要下载的文件列表（用于显示）
  private SeparationTask task;
  private LoadingDialog batchDownloadLoadingDialog;
  /**
   * Keyed by source URL, so outputs with the same URL keep only the later call. Entries are added
   * on io threads while the cancel loop iterates them from the dialog callback.
   */
  private Map<String, Call> downloadCalls = new ConcurrentHashMap<>();
  // 是否已强制结束，之后登记的下载立即取消
  private volatile boolean downloadsCancelled = false;
  /**
   * Counts only files that reached 100 with a save path, so skipped or failed files lower the
   * number announced at the end compared with totalCount.
   */
  private int completedCount = 0;
  private int totalCount = 0;
  
  private String downloadFolder; // 统一的下载文件夹路径

  public SourceSeparationBatchDownloadFragment(CommonListActivity activity, List<SeparationTask.OutputFile> downloadFiles, SeparationTask task) {
    super(activity);
    this.downloadFiles = downloadFiles;
    this.task = task;
    // 设置默认下载路径为项目目录下的AI音源分离文件夹
    this.downloadFolder = FileManager.getProjectDir() + File.separator + "AI音源分离";
    // Creating the folder here means the default location exists before it is shown; downloadFile
    // creates it again if it is missing.
    FileManager.mkdirs(downloadFolder);
  }

  @Override
  public void initUIConfig() {
    super.initUIConfig();
    // This subscription delivers the folder picked after the save-location item opens
    // FileSelectorActivity.
    addObservable(FileSelectEvents.class);
  }

  @Override
  public void rxBusEvent(Object object) {
    if (object instanceof FileSelectEvents) {
      FileSelectEvents event = (FileSelectEvents) object;
      String path = event.getFilePath();
      if (TextUtils.isEmpty(path)) return;

      File file = new File(path);
      if (!file.exists()) return;
      // 文件夹
      if (2 == event.getType()) {
        if (!file.isDirectory()) return;
        this.downloadFolder = file.getAbsolutePath();
        updateItem(R.string.file_output_dir, this.downloadFolder, true);
      }
    }
  }

  @Override
  public void fillListView(List<ListItem> arrayList) {
    arrayList.add(new CmdListItem(R.string.file_output_dir, "保存位置", downloadFolder));
    arrayList.add(new CmdListItem(R.string.confirm, "开始批量下载"));
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    int id = item.cmdStrId;
    switch (id) {
      case R.string.file_output_dir:
        FileSelectorActivity.intentActivity(mActivity, 2);
        break;
      // Only a yes answer starts the batch. The count in the dialog is the full list size, which
      // includes entries with an empty URL that will be skipped.
      case R.string.confirm:
        // 确认开始批量下载
        ConfirmDialog.open(this,
            "确定开始批量下载" + downloadFiles.size() + "个音频吗？",
            yes -> {
              if (yes) {
                beginBatchDownload();
              }
            }
        );
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // If the user comes back while a batch is still running, the progress message is spoken again.
    if (null != batchDownloadLoadingDialog && batchDownloadLoadingDialog.isShowing()) {
      Fusion.syncForceTTS("正在下载，请稍后");
    }
  }

  /**
   * 开始批量下载
   */
  private void beginBatchDownload() {
    // A null or empty list stops here with a spoken notice, before any dialog is opened.
    if (downloadFiles == null || downloadFiles.isEmpty()) {
      Fusion.syncForceTTS("没有可下载的音频");
      return;
    }

    // The state is reset for each batch, so a new run after a forced stop is not cancelled
    // straight away by the old flag.
    totalCount = downloadFiles.size();
    completedCount = 0;
    downloadCalls.clear();
    downloadsCancelled = false;

    batchDownloadLoadingDialog = new LoadingDialog(mActivity, true);
    batchDownloadLoadingDialog.show();
    batchDownloadLoadingDialog.setProgress("正在下载，请稍后");
    // Cancelling the dialog goes through onBackPressedDialog, which asks for confirmation before
    // stopping.
    batchDownloadLoadingDialog.setCancelFunc(this::onBackPressedDialog);

    Fusion.syncForceTTS("正在下载，请稍后");

    // 采用队列方式逐个下载
    downloadNextFile(0);
  }

  /**
   * 下载下一个文件（队列方式，一个一个下载）
   */
  private void downloadNextFile(int index) {
    // When the index passes the end, the dialog closes, completedCount is announced and back()
    // leaves the screen; for example, three files with one failure announce "共下载2个音频".
    if (index >= downloadFiles.size()) {
      // 所有文件下载完成
      if (batchDownloadLoadingDialog != null) {
        batchDownloadLoadingDialog.cancel();
      }
      Fusion.syncForceTTS("批量下载完成！共下载" + completedCount + "个音频");
      back();
      return;
    }

    SeparationTask.OutputFile file = downloadFiles.get(index);
    String url = file.getUrl();
    String audioFileName = getFileName(file);

    // An entry with an empty URL moves straight to the next index on the current thread, with no
    // subscription, but it still counts toward totalCount in the progress text.
    if (Fusion.isEmpty(url)) {
      // 跳过无效文件，继续下载下一个
      downloadNextFile(index + 1);
      return;
    }

    if (batchDownloadLoadingDialog != null) {
      // Uses the 1-based position, so the second of five files reads "正在下载 2/5：…".
      batchDownloadLoadingDialog.setProgress("正在下载 " + (index + 1) + "/" + totalCount + "：" + audioFileName);
    }

    // 使用RxJava执行下载
    addSubscribe(
        Observable.<ExportBean>create(subscriber -> downloadFile(subscriber, file, index))
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .onBackpressureBuffer()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<ExportBean>() {
              @Override
              public void onCompleted() { }

              @Override
              public void onError(Throwable e) {
                Fusion.syncForceTTS("下载失败：" + audioFileName + "，" + e.getMessage());
                // 继续下载下一个
                downloadNextFile(index + 1);
              }

              @Override
              public void onNext(ExportBean exportBean) {
                String errorMsg = exportBean.getErrorMsg();
                long progress = exportBean.getProgress();
                // A bean at 100 or above means success, and 0 or below with a message means
                // failure. Beans in between are intermediate progress and are ignored, so only the
                // first two cases advance the queue.
                if (progress >= 100) {
                  // 下载完成
                  String fileSavePath = exportBean.getFilePath();
                  // If the save path is empty, the queue still advances, but the file is neither
                  // counted nor recorded.
                  if (!Fusion.isEmpty(fileSavePath)) {
                    // 更新相册
                    FileUtils.updateGallery(mActivity, fileSavePath);
                    // 保存下载数据
                    saveDownloadData(audioFileName, task.getId(), fileSavePath);
                    completedCount++;
                  }
                  // 继续下载下一个文件
                  Fusion.syncTTS(audioFileName + "下载完成");
                  downloadNextFile(index + 1);
                } else if (progress <= 0 && !Fusion.isEmpty(errorMsg)) {
                  // 错误
                  Fusion.syncForceTTS(errorMsg);
                  // 继续下载下一个
                  downloadNextFile(index + 1);
                }
              }
            })
    );
  }

  /**
   * 获取文件显示名称
   */
  private String getFileName(SeparationTask.OutputFile file) {
    // Example: task "song.mp3" with type "vocals" gives "song_vocals". A name whose only dot is at
    // index 0 is kept whole. With no task name the type alone is used, and an empty type becomes
    // "分离音频".
    String type = file.getType();
    if (type == null || type.isEmpty()) {
      type = "分离音频";
    }
    if (task.getFileName() != null && !task.getFileName().isEmpty()) {
      String originalFileName = task.getFileName();
      int lastDotIndex = originalFileName.lastIndexOf('.');
      String baseFileName = lastDotIndex > 0 ? originalFileName.substring(0, lastDotIndex) : originalFileName;
      return baseFileName + "_" + type;
    } else {
      return type;
    }
  }

  /**
   * 在后台线程中执行下载（使用OkHttp直接下载）
   */
  private void downloadFile(Subscriber<? super ExportBean> subscriber, SeparationTask.OutputFile file, int fileIndex) {
    try {
      String sourceUrl = file.getUrl();
      String audioFileName = getFileName(file);
      
      Log.d(TAG, "当前下载链接：" + sourceUrl + "，当前文件名：" + audioFileName);
      
      // 从URL中提取文件扩展名，无法识别时使用默认扩展名
      String extension = ".mp3"; // 默认扩展名
      // The extension comes from a substring anywhere in the lowercased URL, tested in the order
      // wav, flac, m4a, with ".mp3" as the fallback; for example, ".../out.WAV?x=1" gives ".wav".
      if (sourceUrl.contains(".")) {
        String urlLower = sourceUrl.toLowerCase();
        if (urlLower.contains(".wav")) {
          extension = ".wav";
        } else if (urlLower.contains(".flac")) {
          extension = ".flac";
        } else if (urlLower.contains(".m4a")) {
          extension = ".m4a";
        }
      }
      
      // 构建完整文件名
      String fileNameWithExt = audioFileName;
      // The extension is added only if the display name does not already end with it.
      if (!fileNameWithExt.endsWith(extension)) {
        fileNameWithExt = fileNameWithExt + extension;
      }
      
      // 构建完整的文件路径
      String fullFilePath = downloadFolder + File.separator + fileNameWithExt;
      File targetFile = new File(downloadFolder);
      if (!targetFile.exists()) {
        targetFile.mkdirs();
      }
      
      final File outputFile = new File(fullFilePath);
      // An existing file at the same path is deleted first, so two outputs with the same name and
      // extension leave only the later file.
      if (outputFile.exists()) {
        outputFile.delete(); // 删除已存在的文件
      }
      
      // 使用OkHttp下载
      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder().url(sourceUrl).build();
      Call call = client.newCall(request);
      // The call is registered before the flag is read. If a forced stop came just before the call
      // was added to the map, the cancel loop may have missed it, so it is cancelled here instead.
      downloadCalls.put(sourceUrl, call);
      if (downloadsCancelled) {
        call.cancel();
      }
      
      final int[] lastProgress = {0}; // 用数组以便在匿名内部类中使用
      call.enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          // A cancelled call sends no bean and does not complete, so a forced stop neither
          // announces a failure nor advances the queue.
          if (!call.isCanceled()) {
            subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
            subscriber.onCompleted();
          }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // For a non-success status, a progress-0 bean with the status code is sent, and the
          // observer treats it as a failure and moves on.
          if (!response.isSuccessful()) {
            subscriber.onNext(new ExportBean(0, "下载失败：服务器返回错误 " + response.code(), null));
            subscriber.onCompleted();
            response.close();
            return;
          }
          
          // If contentLength is not positive, for example -1 when the size is unknown, no
          // intermediate progress is sent, only the final bean.
          long totalSize = response.body().contentLength();
          InputStream inputStream = response.body().byteStream();
          FileOutputStream outputStream = null;
          
          byte[] buffer = new byte[8192];
          long downloadedSize = 0;
          int bytesRead;
          
          try {
            outputStream = new FileOutputStream(outputFile);
            // Cancellation is checked after each read, so a stopped call ends the copy loop.
            while ((bytesRead = inputStream.read(buffer)) != -1 && !call.isCanceled()) {
              outputStream.write(buffer, 0, bytesRead);
              downloadedSize += bytesRead;
              
              // 更新进度
              if (totalSize > 0) {
                // Example: 3,000,000 of 10,000,000 bytes gives 30. A bean is sent only when
                // progress rises more than 5 points above the last one sent and is below 100,
                // which leaves 100 for the bean that carries the path.
                int progress = (int)((downloadedSize * 100) / totalSize);
                // 进度增长超过5%时才更新
                if (progress < 100 && progress - lastProgress[0] > 5) {
                  subscriber.onNext(new ExportBean(progress, null, null));
                  lastProgress[0] = progress;
                }
              }
            }
            
            outputStream.flush();
            
            // If the call was cancelled during the copy, the partial file is deleted and the
            // stream completes with no bean, so nothing is counted and the queue does not advance.
            if (call.isCanceled()) {
              if (outputFile.exists()) {
                outputFile.delete(); // 删除未完成的文件
              }
              subscriber.onCompleted();
            } else {
              // 下载完成
              subscriber.onNext(new ExportBean(100, null, fullFilePath));
              subscriber.onCompleted();
            }
          } catch (IOException e) {
            // An I/O error removes the partial file, and an error bean is sent only if the call
            // was not cancelled.
            if (outputFile.exists()) {
              outputFile.delete(); // 删除未完成的文件
            }
            if (!call.isCanceled()) {
              subscriber.onNext(new ExportBean(0, "下载失败：" + e.getMessage(), null));
            }
            subscriber.onCompleted();
          } finally {
            // Both streams are closed here on every way out of the try.
            inputStream.close();
            if (outputStream != null) {
              outputStream.close();
            }
          }
        }
      });
      
    } catch (Exception e) {
      // Errors thrown before enqueue, such as a URL that Request.Builder rejects, become a
      // progress-0 bean that the observer treats as a failure before moving to the next file.
      Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
      subscriber.onNext(new ExportBean(0, "下载异常：" + e.getMessage(), null));
      subscriber.onCompleted();
    }
  }

  /**
   * 保存下载数据到数据库
   */
  private void saveDownloadData(String fileName, int taskId, String outputPath) {
    try {
      File mediaFile = new File(outputPath);
      if (mediaFile.exists()) {
        String absolutePath = mediaFile.getAbsolutePath();
        
        // 检查文件是否已存在于数据库中
        ProjectExportService.queryByFilePathAndType(absolutePath, ProjectExportType.AI_SEPARATION.ordinal(), 
            existingExport -> {
              // 文件已存在，记录日志
              Log.d(TAG, "文件已存在，跳过保存: " + absolutePath);
            }, 
            () -> {
              // 文件不存在，插入新记录
              ProjectExportService.insertExport(ProjectExportType.AI_SEPARATION, mediaFile, null);
            });
      }
    } catch (Exception e) {
      // Errors from saving the record are logged and not rethrown, so they do not stop the queue.
      Log.e(TAG, "保存下载数据失败: " + e.getMessage(), e);
    }
  }


  /**
   * Returns false while a batch is showing, so the back press is handled here with a confirmation;
   * otherwise it returns true and normal back navigation goes ahead.
   */
  public boolean onBackPressedDialog() {
    if (null != batchDownloadLoadingDialog && batchDownloadLoadingDialog.isShowing()) {
      ConfirmDialog.open(mActivity, "正在执行批量下载任务，是否强制结束？", yes -> {
        if (yes) {
          // 取消所有正在进行的下载
          downloadsCancelled = true;
          for (Call call : downloadCalls.values()) {
            if (call != null) {
              call.cancel();
            }
          }
          if (null != batchDownloadLoadingDialog) {
            batchDownloadLoadingDialog.cancel();
          }
          getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
        }
      });
      return false;
    }
    return true;
  }

  @Override
  public String getPromptText() {
    return "批量下载配置界面";
  }
}
