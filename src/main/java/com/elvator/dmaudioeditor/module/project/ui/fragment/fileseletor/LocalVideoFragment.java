/*
 * Lets the user pick one local video and passes it to another screen as a file-select event. One
 * constructor scans every video in the background; the other shows a given list, such as a
 * folder's contents or search results, without scanning. Rows are a filter command (only after a
 * scan), a search command and the videos. The filter screen's callback triggers a rescan, and
 * search opens a narrower list of the same kind. Tapping an existing file posts its path, name and
 * time, then finishes the activity.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.VideoUtil;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocalVideoFragment extends AEFragment {

    /**
     * Replaced by the given list in folder or search mode; cleared and refilled in place by
     * syncMusic.
     */
    private List<LocalSongItem> items = new ArrayList<>();

    /**
     * Set only by the list constructor; hides the filter command, since that command rescans the
     * whole device.
     */
    private boolean from_dir = false;

    public LocalVideoFragment(CommonListActivity parent, List<LocalSongItem> items) {
        super(parent);

        this.from_dir = true;
        this.items = items;
    }

    public LocalVideoFragment(CommonListActivity parent) {
        super(parent);

        syncMusic();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!from_dir) {
            list.add(new CmdListItem(R.string.help_doc, "筛选"));
        }
        if (!Fusion.isEmpty(items)) {
            // The search command is shown only when there are rows to search, so a search-results
            // screen can be searched again to narrow it further.
            list.add(new CmdListItem(R.string.search, mActivity.getString(R.string.search)));
            list.addAll(items);
        }
    }

    private void syncMusic() {
        // Clearing first makes a rescan after the filter screen replace the rows rather than add
        // to them.
        items.clear();
        LoadingDialog loadingDialog = new LoadingDialog(mActivity);
        loadingDialog.show();
        addSubscribe(
                Observable.<List<LocalSongItem>>create(subscriber -> {
                            // VideoUtil.getAllVideos runs on an IO thread; results are delivered
                            // on the main thread.
                            subscriber.onNext(VideoUtil.getAllVideos(mActivity));
                            subscriber.onCompleted();
                        }).subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<LocalSongItem>>() {
                            @Override
                            public void onCompleted() {
                                // For a non-empty result the dialog closes here, after the rows
                                // have been drawn.
                                loadingDialog.cancel();
                            }

                            @Override
                            public void onError(Throwable e) {
                                loadingDialog.cancel();
                                Fusion.syncForceTTS("加载本地视频失败");
                                // On failure or an empty result, the activity steps back a screen
                                // rather than finishing.
                                mActivity.back();
                            }

                            @Override
                            public void onNext(List<LocalSongItem> list) {
                                if (Fusion.isEmpty(list)) {
                                    loadingDialog.cancel();
                                    Fusion.syncForceTTS("没有找到任何本地视频");
                                    mActivity.back();
                                } else {
                                    items.addAll(list);
                                    refreshListView();
                                }
                            }
                        })
        );
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.help_doc) {
            mActivity.enter(
                    new VideoMoreOpFragment(
                            mActivity,
                            result -> {
                                // Whatever the filter screen returns, this screen calls back() and
                                // then rescans every video.
                                back();
                                syncMusic();
                            }
                    )
            );
        } else if (cmdStrId == R.string.search) {
            InputDialog.openInput(
                    this,
                    "请输入视频名关键字",
                    "",
                    1,
                    new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (Fusion.isEmpty(input)) {
                                return "输入内容不可为空!";
                            }
                            // Keys of 1 to 10 characters are accepted, matching the dialog's
                            // maximum length.
                            if (input.length() > 10) {
                                return "最多可输入10个字符";
                            }
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return "输入内容不可为空，最多可输入10个字符";
                        }

                        @Override
                        public int getMaxLength() {
                            return 10;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return false;
                        }
                    },
                    inputResult -> {
                        String key = (String) inputResult;
                        // Case-sensitive substring match on getItem(); key "mp" matches "temp" but
                        // not "MP". The local list shadows the field inside this lambda.
                        List<LocalSongItem> items = this.items.stream().filter(localSongItem -> localSongItem.getItem().contains(key)).collect(Collectors.toList());
                        if (Fusion.isEmpty(items)) {
                            Fusion.syncForceTTS("搜索结果为空");
                        } else {
                            mActivity.enter(
                                    new LocalVideoFragment(
                                            mActivity,
                                            items
                                    )
                            );
                        }
                    }
            );
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        LocalSongItem selectItem = (LocalSongItem) item;
        File file = new File(selectItem.getData());
        // A stale entry whose file is gone is reported, and no event is sent.
        if (!file.exists()) {
            Fusion.syncForceTTS("视频不存在");
            return;
        }

        // The time comes from the item and the last argument is always 0; after posting, the whole
        // activity closes.
        RxBus.getInstance().post(FileSelectEvents.class,
                new FileSelectEvents(file.getAbsolutePath(), file.getName(), selectItem.getTime(), 0));
        mActivity.finish();
    }

    @Override
    public String getPromptText() {
        return "本地视频选择界面";
    }

    @Override
    public void onRightFling() {

    }
}
