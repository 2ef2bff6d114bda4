/*
 * Pages through the materials of one column, 20 at a time, and lets the user preview or download
 * each one. syncItems fetches a page on an IO thread and replaces the rows only when the page has
 * data, so a failed or empty page leaves the current page in place. Picking a row first gets its
 * download link, which is then cached on the row, and then offers preview or download. A download
 * shows a progress dialog fed by throttled SDK progress reports, and onBackPressedDialog asks for
 * confirmation before stopping a running download.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.materials;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.bean.MaterialsItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutContent;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsDownloadCallBack;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 素材列表
 */
public class MusicMaterialsListFragment extends BaseFragment {
    /**
     * MessageFormat pattern where {0} is the duration in seconds and {1} is the formatted file
     * size.
     */
    private static final String materials_content_desc = "时长：{0}，大小：{1}";
    private final HAEMaterialsManageFile materialsManageFile;
    private final List<MaterialsItem> items = new ArrayList<>();
    private final String fatherId;
    private final String columnId;
    /**
     * Holds the page shown now and whether a next page is assumed; the page changes only after a
     * fetch returns data.
     */
    private final Pagination currentPagination;
    /**
     * Null until the first download starts, so code that reads it checks for null or runs only
     * after beginDownload.
     */
    private LoadingDialog downloadDialog = null;
    /**
     * Last progress value sent to the UI, used to throttle progress updates.
     */
    private int lastDownloadProgress = 0;

    public MusicMaterialsListFragment(CommonListActivity activity, HAEMaterialsManageFile materialsManageFile, String fatherId, String columnId) {
        super(activity);
        this.materialsManageFile = materialsManageFile;
        this.fatherId = fatherId;
        this.columnId = columnId;
        // The page size of 20 must match the size requested in syncItems and the hasNext check.
        currentPagination = new Pagination(1, 20);
        syncItems(1);
    }

    @Override
    public void fillListView(List<ListItem> items) {
        if (!Fusion.isEmpty(this.items)) {
            // Page commands appear only above and below a non-empty list.
            if (currentPagination != null && currentPagination.isHasPrev()) {
                items.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
            }
            items.addAll(this.items);
            if (currentPagination != null && currentPagination.isHasNext()) {
                items.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.nextpage:
                // The page is requested first and only stored once data arrives, so a failed
                // request leaves the current page and its number unchanged.
                syncItems(currentPagination.getPage() + 1);
                break;
            case R.string.previouspage:
                syncItems(currentPagination.getPage() - 1);
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "素材列表界面";
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning to this screen during a download, the user is told it is still running.
        if(downloadDialog != null && downloadDialog.isShowing()) {
            Fusion.syncForceTTS("正在下载，请稍后");
        }
    }

    /**
     * 同步数据
     */
    private void syncItems(int page) {
        LoadingDialog loading = new LoadingDialog(mActivity);
        loading.show();
        // An SDK error code is emitted as null, so onNext treats a failed page like an empty one.
        addSubscribe(Observable.create((Subscriber<? super List<MaterialsCutContent>> subscriber) -> materialsManageFile.getMaterialsByColumnId(fatherId, columnId, page, 20, new MaterialsCallBack<List<MaterialsCutContent>>() {
            @Override
            public void onFinish(List<MaterialsCutContent> list) {
                subscriber.onNext(list);
                subscriber.onCompleted();
            }

            @Override
            public void onError(int i) {
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<MaterialsCutContent>>() {
                    @Override
                    public void onCompleted() {
                        loading.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading.cancel();
                    }

                    @Override
                    public void onNext(List<MaterialsCutContent> itms) {
                        if (Fusion.isEmpty(itms)) {
                            // An empty first page means the column has nothing, so the screen
                            // closes. An empty later page keeps the current rows and only
                            // announces that there is no next page.
                            if (page == 1) {
                                loading.cancel();
                                Fusion.syncForceTTS("素材列表为空");
                                back();
                            } else {
                                Fusion.syncForceTTS("没有下一页了");
                            }
                        } else {
                            // A new page replaces the rows instead of adding to them.
                            items.clear();
                            currentPagination.setPage(page);
                            // A full page is taken to mean more may follow. With 45 materials,
                            // pages 1 and 2 hold 20 each and offer next, and page 3 holds 5 and
                            // does not. With exactly 40, page 2 still offers next, and the empty
                            // page 3 reaches the announcement branch.
                            currentPagination.setHasNext(itms.size() >= 20);
                            itms.forEach(item -> {
                                // Each row keeps the SDK content as its entity and starts with no
                                // download link, for example "时长：30秒，大小：…".
                                items.add(new MaterialsItem(item.getContentName(), MessageFormat.format(materials_content_desc, item.getMaterialDuration() + "秒", FileManager.getFileSize(item.getMaterialSize())), item, null));
                            });
                            refreshListView();
                        }
                    }
                }));
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        MaterialsItem ii = (MaterialsItem) item;
        MaterialsCutContent material = (MaterialsCutContent) ii.getEntity();
        // A link fetched earlier is kept on the row by requestDownloadUrl, so only the first click
        // on a row makes a network request.
        if (Fusion.isEmpty(ii.getDownloadUrl())) {
            // 先获取下载链接，获取成功后再进入操作界面
            requestDownloadUrl(ii, material.getContentId(), downloadUrl -> clickItem(downloadUrl, material.getContentName()));
        } else {
            clickItem(ii.getDownloadUrl(), material.getContentName());
        }
    }

    /**
     * 选择试听或下载素材
     */
    private void clickItem(String downloadUrl, String name) {
        mActivity.enter(new StringCommonFragment(mActivity, tmpItem -> {
            BaseListItem itm = (BaseListItem) tmpItem;
            // Tag 0 opens the player on the link and tag 1 starts a download; the option screen is
            // left before either one runs.
            int clickTag = (int) itm.getEntity();
            mActivity.back();
            switch (clickTag) {
                case 0:
                    PlayUiActivity.intentActivity(mActivity, name, downloadUrl, 1);
                    break;
                case 1:
                    // 开启下载
                    beginDownload(downloadUrl, name);
                    break;
            }
        }, new String[]{"试听", "下载"}, "素材操作界面"));
    }

    /**
     * 获取素材下载链接
     */
    private void requestDownloadUrl(MaterialsItem item, String contentId, Action1<String> callback) {
        Fusion.syncForceTTS("正在获取素材下载链接");
        LoadingDialog loading = new LoadingDialog(mActivity);
        loading.show();
        addSubscribe(Observable.create((Subscriber<? super String> subscriber) -> {
                    materialsManageFile.getDownLoadUrlById(contentId, new MaterialsCallBack<String>() {
                        @Override
                        public void onFinish(String downloadUrl) {
                            subscriber.onNext(downloadUrl);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(int errorCode) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    });
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        loading.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading.cancel();
                    }

                    @Override
                    public void onNext(String s) {
                        // An empty or failed link is only announced; the callback does not run and
                        // the row keeps no link, so the next click tries again.
                        if (Fusion.isEmpty(s)) {
                            Fusion.syncForceTTS("素材下载链接获取失败！");
                        } else {
                            item.setDownloadUrl(s);
                            callback.call(s);
                        }
                    }
                }));
    }

    /**
     * 开始下载
     *
     * @param downloadUrl 下载链接
     */
    private void beginDownload(String downloadUrl, String name) {
        Fusion.syncForceTTS("开始下载素材");
        // Resets the throttle so a second download starts counting from zero.
        lastDownloadProgress = 0;
        downloadDialog = new LoadingDialog(mActivity, true);
        downloadDialog.show();
        // Cancelling the dialog goes through the same confirmation as the back key.
        downloadDialog.setCancelFunc(this::onBackPressedDialog);
        String filePath = FileUtils.getDownloadFileDir();
        addSubscribe(Observable.create((Subscriber<? super ExportBean> subscriber) -> {
            materialsManageFile.downloadResource(downloadUrl, filePath, name, new MaterialsDownloadCallBack() {
                @Override
                public void onDownloadSuccess(File file) {
                    // Progress 0 with no message marks success, and failure uses 0 with a message.
                    // Progress reports are always above 0 because of the throttle, and onNext
                    // tells the three cases apart by that.
                    subscriber.onNext(new ExportBean(0, null));
                    subscriber.onCompleted();
                }

                @Override
                public void onDownloading(int i) {
                    // Only forwards progress more than 5 points past the last value sent: 6 is
                    // sent, 7 through 11 are dropped, and 12 is sent. A final 100 can be dropped,
                    // and success is reported separately.
                    if(i - lastDownloadProgress > 5) {
                        subscriber.onNext(new ExportBean(i, null));
                        lastDownloadProgress = i;
                    }
                }

                @Override
                public void onDownloadFailed(int errorCode) {
                    subscriber.onNext(new ExportBean(0,"下载失败"));
                    subscriber.onCompleted();
                }
            });
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                        // Both success and failure call onCompleted, so the dialog closes either
                        // way, including after a failure message.
                        downloadDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        downloadDialog.cancel();
                    }

                    @Override
                    public void onNext(ExportBean o) {
                        String errorMsg = o.getErrorMsg();
                        long progress = o.getProgress();
                        if (progress > 0) {
                            downloadDialog.setProgress("已下载："+progress+"%");
                        } else if (Fusion.isEmpty(errorMsg)) {
                            Fusion.syncForceTTS("下载成功！");
                            downloadDialog.cancel();
                        } else {
                            Fusion.syncForceTTS(errorMsg);
                        }
                    }
                }));
    }

    /**
     * Returns false while a download dialog is showing, so the default back action is held while
     * the user is asked; otherwise it returns true and back proceeds.
     */
    public boolean onBackPressedDialog() {
        if(downloadDialog != null && downloadDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行下载任务，是否强制结束？", isOk -> {
                if(isOk) {
                    // On confirmation the dialog is closed, the SDK's download tasks are
                    // cancelled, and the activity is asked to go back one level.
                    downloadDialog.cancel();
                    materialsManageFile.cancelDownloadTasks();
                    getBaseActivity().notifyBackToPreviousLevel(mActivity, true);
                }
            });
            return false;
        } else {
            return true;
        }
    }
}
