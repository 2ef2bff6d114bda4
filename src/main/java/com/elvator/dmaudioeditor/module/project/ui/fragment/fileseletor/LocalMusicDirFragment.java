/*
 * Lists the local folders that contain audio and hands the chosen folder back to the caller
 * through the RefreshRequestHandler. Loading starts in the constructor. It shows a dialog, runs
 * MusicUtil.getAllSongsDirs on the io scheduler and handles the results on the main thread, where
 * they are appended to items and the list is redrawn. An error or an empty result announces that
 * nothing was found and closes the activity. Tapping a folder that has songs passes it to the
 * handler and goes back one screen.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.bean.SongsDir;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.MusicUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 本地音频目录选择界面
 */
public class LocalMusicDirFragment extends AEFragment {
    /**
     * Written only from the main-thread onNext callback. It stays empty until loading finishes, so
     * the first draw may show no rows.
     */
    private final List<SongsDir> items = new ArrayList<>();

    public LocalMusicDirFragment(CommonListActivity parent, CommonListFragment.RefreshRequestHandler handler) {
        super(parent, handler);
        // The background load begins as soon as the fragment is built, before it is shown.
        syncMusicDir();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!Fusion.isEmpty(items)) {
            list.addAll(items);
        }
    }

    // 在后台加载本地音频文件夹列表
    private void syncMusicDir() {
        LoadingDialog dialog = new LoadingDialog(mActivity);
        dialog.show();
        // The whole folder list is delivered in a single onNext, followed by onCompleted.
        addSubscribe(Observable.<List<SongsDir>>create(subscriber -> {
                    subscriber.onNext(MusicUtil.getAllSongsDirs(mActivity));
                    subscriber.onCompleted();
                }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<SongsDir>>() {
                    @Override
                    public void onCompleted() {
                        // When the result is non-empty, this is the only place the dialog is
                        // closed. When it is empty, onNext has already cancelled it and it is
                        // cancelled again here.
                        dialog.cancel();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dialog.cancel();
                        Fusion.syncForceTTS("没有找到任何本地音频文件夹");
                        mActivity.finish();
                    }

                    @Override
                    public void onNext(List<SongsDir> localSongItems) {
                        if (Fusion.isEmpty(localSongItems)) {
                            dialog.cancel();
                            Fusion.syncForceTTS("没有找到任何本地音频文件夹");
                            mActivity.finish();
                        } else {
                            // Appends rather than replaces. This is correct only because
                            // syncMusicDir runs once per fragment, from the constructor.
                            items.addAll(localSongItems);
                            refreshListView();
                        }
                    }
                }));
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // The cast holds because fillListView adds nothing but SongsDir entries.
        SongsDir songsDir = (SongsDir) item;
        // A folder with no songs is announced and nothing else happens; the user stays on this
        // list.
        if (Fusion.isEmpty(songsDir.dirSongs)) {
            Fusion.syncForceTTS("当前文件夹内音频为空！");
        } else {
            // The caller receives the whole SongsDir, and back() then returns to the screen that
            // opened this list.
            handler.onRefreshRequest(songsDir);
            mActivity.back();
        }
    }

    @Override
    public String getPromptText() {
        return "音频文件夹列表界面";
    }
}
