/*
 * Manages the audio clipboard: it previews the copied assets, exports them to a single MP3, or
 * clears the clipboard. Export loads the assets into HAELaneManager and runs the SDK export on an
 * io thread. The export callback emits ExportBeans that are handled on the main thread: a positive
 * progress updates the loading dialog, and a zero-progress bean carries the final result. On
 * success the file is added to the gallery, recorded as an export, and opened in
 * AddMoreEffectFragment. Cancelling, or going back, ends in HAELaneManager.release().
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.lane;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.ExportBean;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.HAELaneManager;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.tool.ui.fragment.tools.AddMoreEffectFragment;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.asset.HAEAudioAsset;
import com.huawei.hms.audioeditor.sdk.bean.HAEAudioProperty;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 剪贴板资源管理界面
 */
public class PlayUiMoreFuncFragment extends AEFragment {
    /**
     * The clipboard assets are read once, at construction; later clipboard changes do not update
     * this list.
     */
    private final List<HAEAudioAsset> assets;
    private LoadingDialog exportLoadingDialog;
    /**
     * Last progress percentage sent to the dialog; used to throttle updates.
     */
    private int lastExportProgress = 0;
    /**
     * Passed on to AddMoreEffectFragment after a successful export; it stays null when the
     * one-argument constructor is used.
     */
    private HAEAudioLane haeAudioLane;

    public PlayUiMoreFuncFragment(CommonListActivity mActivity) {
        super(mActivity);
        this.assets = HAEAudioManager.getInstance().getCopyHaeAudioAssets();
    }

    public PlayUiMoreFuncFragment(CommonListActivity mActivity, HAEAudioLane haeAudioLane) {
        super(mActivity);
        this.assets = HAEAudioManager.getInstance().getCopyHaeAudioAssets();
        this.haeAudioLane = haeAudioLane;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(R.string.record_play, mActivity.getString(R.string.record_play)));
        list.add(new CmdListItem(R.string.record_export, mActivity.getString(R.string.record_export)));
        list.add(new CmdListItem(R.string.remove_from_clipboard, mActivity.getString(R.string.remove_from_clipboard)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.record_play:
                onClickPlayItem(assets, "剪贴板资源试听");
                break;
            case R.string.record_export:
                beginExport();
                break;
            case R.string.remove_from_clipboard:
                ConfirmDialog.open(this, "确定要从剪贴板中移除吗？", (confirmed) -> {
                    if (confirmed) {
                        // Clears the clipboard in HAEAudioManager; the list already held by this
                        // fragment is not changed.
                        HAEAudioManager.getInstance().clearCopyHaeAudioAssets();
                        Fusion.syncForceTTS("移除成功");
                    }
                });
                break;
        }
    }


    //----------------------------------------------------------------------------------------------
    //region 导出音频
    //----------------------------------------------------------------------------------------------

    private void beginExport() {
        // Reset here so that a second export reports progress from the start again.
        lastExportProgress = 0;
        exportLoadingDialog = new LoadingDialog(mActivity, true);
        exportLoadingDialog.show();
        // Cancelling the dialog goes through onBackPressedDialog, which asks before interrupting a
        // running export.
        exportLoadingDialog.setCancelFunc(this::onBackPressedDialog);
        // The export runs on Schedulers.io(); results arrive on the main thread, where the dialog
        // and navigation can be touched.
        addSubscribe(Observable.create((Observable.OnSubscribe<ExportBean>) this::export)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ExportBean>() {
                    @Override
                    public void onCompleted() {
                        // On success the dialog has already been cancelled in onNext; on failure
                        // this is the call that closes it.
                        exportLoadingDialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        exportLoadingDialog.cancel();
                    }

                    @Override
                    public void onNext(ExportBean exportBean) {
                        String errorMsg = exportBean.getErrorMsg();
                        long progress = exportBean.getProgress();
                        // Progress beans always carry at least 6, because of the throttle in
                        // onCompileProgress. So a bean with 0 can only be the finish or failure
                        // bean.
                        if (progress > 0) {
                            exportLoadingDialog.setProgress("已导出：" + progress + "%");
                        } else {
                            if (Fusion.isEmpty(errorMsg)) {
                                Fusion.syncForceTTS("导出成功！");
                                exportLoadingDialog.cancel();
                                FileUtils.updateGallery(mActivity, exportBean.getFilePath());
                                ProjectExportService.insertExport(ProjectExportType.EXPORT, new File(exportBean.getFilePath()), null);
                                // Leaves this screen first, then enters the effect screen with the
                                // exported file.
                                back();
                                //跳转新打开的AddMoreEffectFragment
                                mActivity.enter(new AddMoreEffectFragment(mActivity, new File(exportBean.getFilePath()), haeAudioLane));
                            } else {
                                Fusion.syncForceTTS("导出失败：" + errorMsg);
                            }
                        }
                    }
                }));
    }

    private void export(Subscriber<? super ExportBean> subscriber) {
        // The export name comes from the first asset, so at least one asset is expected.
        String exportName = assets.get(0).getAudioName() + "_剪贴文件";
        // Loads every clipboard asset into the lane manager, starting at time 0. Its audioEditor
        // then performs the export.
        HAELaneManager.getInstance().initialize(this.getBaseActivity(), assets, exportName, 0L);
        String musicPath = FileUtils.getCopyFilePath(HAEAudioManager.getInstance().model.projectName, exportName, ".mp3");
        HuaweiAudioEditor.ExportAudioCallback exportAudioCallback = new HuaweiAudioEditor.ExportAudioCallback() {
            @Override
            public void onCompileProgress(long time, long duration) {
                // Percentage of the elapsed compile time; for example, time 300 of duration 1000
                // gives 30.
                int progress = (int) ((((time * 100.0) / duration)));
                // A percentage is sent only when it is more than 5 points above the last one sent:
                // starting from 0, the first report needs 6, and the next one after 6 needs 12.
                if (progress - lastExportProgress > 5) {
                    subscriber.onNext(new ExportBean(progress, null));
                    lastExportProgress = progress;
                }
            }

            @Override
            public void onCompileFinished() {
                // The finish bean carries progress 0, no error and the output path, which onNext
                // treats as success.
                subscriber.onNext(new ExportBean(0L, null, musicPath));
                subscriber.onCompleted();
            }

            @Override
            public void onCompileFailed(int errCode, String errorMsg) {
                // The failure bean carries progress 0 plus the SDK's message; the error code is
                // not used.
                subscriber.onNext(new ExportBean(0L, errorMsg));
                subscriber.onCompleted();
            }
        };
        // The callback must be set before exportAudio so that the progress, finish and failure
        // calls reach the subscriber.
        HAELaneManager.getInstance().audioEditor.setExportAudioCallback(exportAudioCallback);
        HAEAudioProperty property = new HAEAudioProperty();
        //设置音频编码器
        property.setEncodeFormat(86017);
        //设置音频采样率
        property.setSampleRate(44100);
        //设置音频通道数
        property.setChannels(2);
        // Writes to the copy-file path built from the project name and the export name, with the
        // .mp3 extension.
        HAELaneManager.getInstance().audioEditor.exportAudio(property, musicPath);
    }
    //endregion

    public boolean onBackPressedDialog() {
        // While the export dialog is showing, going back only asks for confirmation. On confirm it
        // cancels the dialog, interrupts the export, releases the lane manager and leaves.
        if (exportLoadingDialog != null && exportLoadingDialog.isShowing()) {
            ConfirmDialog.open(mActivity, "正在执行导出任务，是否强制结束？", (confirmed) -> {
                if (confirmed) {
                    exportLoadingDialog.cancel();
                    HAELaneManager.getInstance().audioEditor.interruptAudioExport();
                    HAELaneManager.getInstance().release();
                    back();
                }
            });
            // Returns false so that the caller does not leave while the confirmation is still
            // pending.
            return false;
        }
        // With no export running, the lane manager is released, and true lets the back action
        // proceed.
        HAELaneManager.getInstance().release();
        return true;
    }

    @Override
    public String getPromptText() {
        return "剪贴板资源管理界面";
    }

}
