/*
 * Shows the device's local video folders and opens a folder's video list when tapped. The
 * constructor starts a background query for the folders; the result arrives on the main thread and
 * fills items, which fillListView copies into the list. When no folder is found or the query
 * fails, the whole activity closes after the user is told.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.bean.VideosDir;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.VideoUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocalVideoDirFragment extends AEFragment {

    /**
     * Only filled by the scan; final, so the list instance never changes.
     */
    private final List<VideosDir> items = new ArrayList<>();

    public LocalVideoDirFragment(CommonListActivity parent) {
        super(parent);
        syncMusicDir();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!Fusion.isEmpty(items)) {
            list.addAll(items);
        }
    }

    private void syncMusicDir() {
        // A fresh dialog is kept in a local variable and captured by the callbacks; it is not
        // stored anywhere else.
        LoadingDialog loadingDialog = new LoadingDialog(mActivity);
        loadingDialog.show();
        addSubscribe(
                Observable.<List<VideosDir>>create(subscriber -> {
                            // VideoUtil.getAllSongsDirs runs on an IO thread; results are handled
                            // on the main thread.
                            subscriber.onNext(VideoUtil.getAllSongsDirs(mActivity));
                            subscriber.onCompleted();
                        }).subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<VideosDir>>() {
                            @Override
                            public void onCompleted() {
                                // For a non-empty result the dialog closes here, after the rows
                                // have been drawn.
                                loadingDialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                loadingDialog.cancel();
                                // A failure gets the same message as an empty result, and both
                                // finish the activity.
                                Fusion.syncForceTTS("没有找到任何本地视频文件夹");
                                mActivity.finish();
                            }

                            @Override
                            public void onNext(List<VideosDir> list) {
                                if (Fusion.isEmpty(list)) {
                                    loadingDialog.cancel();
                                    Fusion.syncForceTTS("没有找到任何本地视频文件夹");
                                    mActivity.finish();
                                } else {
                                    items.addAll(list);
                                    refreshListView();
                                }
                            }
                        })
        );
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        VideosDir selectItem = (VideosDir) item;
        // An empty folder is reported and does not open a list.
        if (Fusion.isEmpty(selectItem.dirSongs)) {
            Fusion.syncForceTTS("当前文件夹内视频为空！");
            return;
        }
        // The folder's list is passed straight to LocalVideoFragment, which then skips its own
        // scan and hides its filter command.
        mActivity.enter(
                new LocalVideoFragment(
                        mActivity,
                        selectItem.dirSongs
                )
        );
    }

    @Override
    public String getPromptText() {
        return "视频文件夹列表界面";
    }
}
