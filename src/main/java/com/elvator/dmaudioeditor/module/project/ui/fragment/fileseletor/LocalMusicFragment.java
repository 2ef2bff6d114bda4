/*
 * Lets the user pick local audio files, either one file for another screen or a set of files in
 * multi-select mode. The constructor picks a mode: a full device scan, a given folder or
 * search-result list, multi-select with a shared set of selected paths, or single-pick returning
 * through the handler. syncMusic loads songs on an IO thread and hands them to the main thread,
 * which fills items and redraws. fillListView rebuilds rows from the mode flags and items. A tap,
 * a right fling or a command then acts on that state. Backing out cancels any pending scan and
 * stops preview playback.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import androidx.datastore.preferences.core.PreferencesKeys;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.bean.LocalSongItem;
import com.elvator.dmaudioeditor.bean.SongsDir;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.module.project.utils.MusicUtil;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordBgFileSelectEvents;
import com.elvator.dmaudioeditor.utils.AppConfig;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocalMusicFragment extends AEFragment {

    /**
     * Boolean preference key in AppConfig for the auto-preview choice; the same value is also kept
     * in the application through setAutoPreviewEnabled.
     */
    public static final String LOCAL_MUSIC_AUTO_PREVIEW_KEY = "local_music_auto_preview";

    /**
     * Rows shown on screen. The folder and search constructors, and a folder result from the
     * filter screen, replace this list with one supplied from outside. syncMusic clears it in
     * place.
     */
    private List<LocalSongItem> items = new ArrayList<>();
    /**
     * In select mode a single tap hands the chosen item to the handler and goes back, instead of
     * posting a file-select event.
     */
    private boolean select = false;
    private boolean batch = false;

    private LoadingDialog loadingDialog;
    /**
     * Set on the main thread when the user backs out and read in the scan callbacks; once true, a
     * late scan result or error is ignored.
     */
    private volatile boolean syncCancelled;

    /**
     * Paths chosen in multi-select mode. Two constructors, and the search command, take another
     * fragment's set by reference, so toggles on one screen show on the other.
     */
    private Set<String> selectedPaths = new HashSet<>();

    /**
     * True when items came from outside rather than a scan; hides the filter command and forces
     * the plain prompt text.
     */
    private boolean from_dir = false;
    private boolean search = false;

    /**
     * Default mode: full scan, no multi-select, no select callback.
     */
    public LocalMusicFragment(CommonListActivity parent) {
        super(parent);

        this.from_dir = false;
        this.search = false;

        syncMusic();
    }

    /**
     * Search-results mode: with search and from_dir both true, neither the filter nor the search
     * command is shown, and only the auto-preview toggle and, in batch mode, the multi-select note
     * come before the matches.
     */
    public LocalMusicFragment(CommonListActivity parent,
                              List<LocalSongItem> items,
                              boolean batch,
                              CommonListFragment.RefreshRequestHandler callback) {
        super(parent, callback);

        this.search = true;
        this.from_dir = true;
        this.items = items;
        this.batch = batch;
    }

    /**
     * Folder mode: shows a given song list without scanning; the search command still appears, so
     * the folder can be searched.
     */
    public LocalMusicFragment(CommonListActivity parent, List<LocalSongItem> items) {
        super(parent);

        this.search = false;
        this.from_dir = true;
        this.items = items;
    }

    /**
     * Multi-select mode over a full scan; the caller's set is kept, so paths chosen earlier show
     * as selected once the scan arrives.
     */
    public LocalMusicFragment(CommonListActivity parent,
                              Set<String> selectedPaths,
                              CommonListFragment.RefreshRequestHandler callback) {
        super(parent, callback);

        this.from_dir = false;
        this.search = false;
        this.batch = true;
        this.selectedPaths = selectedPaths;

        syncMusic();
    }

    /**
     * The select flag decides whether a tap returns the item to the callback; batch stays false
     * here.
     */
    public LocalMusicFragment(CommonListActivity parent, boolean select, CommonListFragment.RefreshRequestHandler callback) {
        super(parent, callback);
        this.select  = select;

        syncMusic();
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!from_dir) {
            list.add(new CmdListItem(R.string.help_doc, "筛选"));
        }

        // The toggle's status text is read fresh on every fill, so a refresh after toggling shows
        // the new state.
        boolean autoPreview = AEApplication.getInstance().isAutoPreviewEnabled();
        list.add(new CmdListItem(R.string.local_music_auto_preview, mActivity.getString(R.string.local_music_auto_preview),
                autoPreview ? "已开启" : "已关闭",
                "开启后，浏览音频文件时将自动播放，播放过程中右滑可暂停或继续播放；关闭后，浏览音频文件时不会自动播放，您可以手动右滑播放或暂停播放"));

        if (batch) {
            list.add(new CmdListItem(R.string.remark,
                    "多选说明", "点击选择或取消，右滑确定"));
        }
        // With no songs, for example while a scan is still running, only the command rows appear
        // and there is nothing to search.
        if (!Fusion.isEmpty(items)) {
            if (!search) {
                list.add(new CmdListItem(R.string.search, mActivity.getString(R.string.search)));
            }
            if (batch) {
                // Selection labels are recomputed on each fill from selectedPaths, so a change
                // made on a search screen shows here when this list is redrawn.
                for (LocalSongItem item : items) {
                    item.setDescription2(selectedPaths.contains(item.getData()) ? "已选择" : "未选择");
                    list.add(item);
                }
            } else {
                list.addAll(items);
            }
        }
    }

    private void syncMusic() {
        // Clearing first means a rescan replaces the list instead of appending to it.
        this.items.clear();
        syncCancelled = false;
        // A dialog left over from an earlier scan is closed before the new one is shown, so only
        // one is tracked at a time.
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog(mActivity);
        loadingDialog.show();
        addSubscribe(Observable.<List<LocalSongItem>>create(subscriber -> {
                    // MusicUtil.getAllSongs runs on an IO thread; the list is delivered to the
                    // callbacks on the main thread.
                    subscriber.onNext(MusicUtil.getAllSongs(mActivity));
                    subscriber.onCompleted();
                }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<LocalSongItem>>() {
                    @Override
                    public void onCompleted() {
                        // When the list is not empty, onNext leaves the dialog open and it is
                        // closed here, after the rows have been refreshed.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        // A failure after the user backed out is not reported.
                        if (!syncCancelled) {
                            Fusion.syncForceTTS("加载本地音频失败");
                        }
                    }

                    @Override
                    public void onNext(List<LocalSongItem> list) {
                        if (syncCancelled) {
                            return;
                        }
                        // An empty scan closes the dialog and reports it, but leaves the screen
                        // open with only its command rows.
                        if (Fusion.isEmpty(list)) {
                            dismissLoadingDialog();
                            Fusion.syncForceTTS("没有找到任何本地音频");
                        } else {
                            // Scanned songs are flagged for play, the same flag a single-pick tap
                            // clears before handing an item on.
                            list.forEach(localSongItem -> localSongItem.setWithPlay(true));
                            items.addAll(list);
                            refreshListView();
                        }
                    }
                }));
    }

    private void dismissLoadingDialog() {
        // The field is nulled even if the dialog was not showing, so later calls do nothing until
        // syncMusic creates a new one.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        loadingDialog = null;
    }

    private void cancelSyncMusic() {
        // Setting the flag before closing the dialog stops a scan that is still running from
        // filling the list after the user has left.
        syncCancelled = true;
        dismissLoadingDialog();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.help_doc) {
            mActivity.enter(
                    new MusicMoreOpFragment(
                            mActivity,
                            result -> {
                                // A folder result swaps in that folder's songs and hides the
                                // filter command; any other result triggers a fresh full scan.
                                if (result instanceof SongsDir) {
                                    SongsDir dir = (SongsDir) result;
                                    from_dir = true;
                                    items = dir.dirSongs;
                                    mActivity.back();
                                } else {
                                    mActivity.back();
                                    syncMusic();
                                }
                            }
                    )
            );
        } else if (cmdStrId == R.string.local_music_auto_preview) {
            // Playback stops before the flag flips, so a preview started under the old setting
            // does not keep playing.
            SparkAudioPlayerManager.getInstance().stopAudio();
            boolean preview = !AEApplication.getInstance().isAutoPreviewEnabled();
            item.cmdDes = preview ? "已开启" : "已关闭";
            Fusion.syncForceTTS(preview ? "自动预览已开启" : "自动预览已关闭");
            AEApplication.getInstance().setAutoPreviewEnabled(preview);
            AppConfig.getInstance().setValue(PreferencesKeys.booleanKey(LOCAL_MUSIC_AUTO_PREVIEW_KEY), preview);
            refreshModel();
        } else if (cmdStrId == R.string.search) {
            InputDialog.openInput(
                    this,
                    "请输入音频关键字",
                    "",
                    1,
                    new Validator() {
                        @Override
                        public String isValid(String input) {
                            if (Fusion.isEmpty(input)) {
                                return "输入内容不可为空!";
                            }
                            // Keys of 1 to 10 characters are accepted; the dialog's own maximum
                            // length is also 10.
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
                        // Case-sensitive substring match on each item's getItem(): key "ab"
                        // matches "cab" but not "AB". The local list shadows the field inside this
                        // lambda.
                        List<LocalSongItem> items = this.items.stream().filter(localSongItem -> localSongItem.getItem().contains(key)).collect(Collectors.toList());
                        if (Fusion.isEmpty(items)) {
                            Fusion.syncForceTTS("搜索结果为空");
                        } else {
                            LocalMusicFragment searchFragment =
                                    new LocalMusicFragment(
                                            mActivity,
                                            items,
                                            batch,
                                            result -> {
                                                // When multi-select is confirmed on the search
                                                // screen, this screen runs its own confirm too, so
                                                // the combined selection is delivered at once.
                                                if (batch) {
                                                    if (handler != null) {
                                                        onRightFling();
                                                    }
                                                }
                                            }
                                    );
                            // Sharing the set, not copying it, lets choices made among the search
                            // results count here.
                            searchFragment.selectedPaths = selectedPaths;
                            mActivity.enter(searchFragment);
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
        // The file is checked on disk because a scan result can be stale; a missing file is
        // reported and the tap is ignored.
        if (!file.exists()) {
            Fusion.syncForceTTS("音频不存在");
            return;
        }
        if (batch) {
            // In multi-select mode, a tap toggles the file's absolute path in the set; after
            // removal the label always becomes unselected.
            String path = file.getAbsolutePath();
            if (selectedPaths.contains(path)) {
                selectedPaths.remove(path);
                selectItem.setDescription2(selectedPaths.contains(path) ? "已选择" : "未选择");
                Fusion.syncForceTTS("已取消选择");
            } else {
                selectedPaths.add(path);
                selectItem.setDescription2("已选择");
                Fusion.syncForceTTS("已选择");
            }
            refreshModel();
        } else {
            // Clears the play flag and label, and stops any preview, before the item leaves this
            // screen.
            selectItem.setWithPlay(false);
            selectItem.setDescription2(null);
            SparkAudioPlayerManager.getInstance().stopAudio();

            if (select) {
                handler.onRefreshRequest(selectItem);
                mActivity.back();
                return;
            } else {
                // Use type 1 sends a record-background event with path and name; any other value
                // sends a general file event that also carries the item's time.
                if (AEApplication.getInstance().getSelectFileUseType() == 1) {
                    RxBus.getInstance().post(RecordBgFileSelectEvents.class, new RecordBgFileSelectEvents(file.getAbsolutePath(), file.getName()));
                } else {
                    RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(file.getAbsolutePath(), file.getName(), selectItem.getTime(), 0));
                }
            }

            // After an event is posted, the whole activity closes, not just this fragment.
            mActivity.finish();
        }
    }

    @Override
    public String getPromptText() {
        // from_dir is checked first, so folder and search screens keep the plain prompt even in
        // multi-select mode; only a scanned multi-select list gets the fling hint.
        if (from_dir) {
            return "本地音频选择界面";
        }
        if (select) {
            return "本地音频选择界面";
        }
        if (batch) {
            return "本地音乐多选界面，右滑确定";
        }
        return "本地音频选择界面";
    }

    @Override
    public void onRightFling() {
        if (batch) {
            SparkAudioPlayerManager.getInstance().stopAudio();
            // Selected songs are gathered in list order, with play flags and labels cleared; an
            // empty list is still handed to the handler before going back.
            List<LocalSongItem> list = new ArrayList<>();
            if (!Fusion.isEmpty(selectedPaths)) {
                for (LocalSongItem item : items) {
                    if (selectedPaths.contains(item.getData())) {
                        item.setWithPlay(false);
                        item.setDescription2(null);
                        list.add(item);
                    }
                }
            }
            handler.onRefreshRequest(list);
            mActivity.back();
        } else {
            SparkAudioPlayerManager instance = SparkAudioPlayerManager.getInstance();
            boolean autoPreview = AEApplication.getInstance().isAutoPreviewEnabled();

            // With auto-preview on, a fling pauses or resumes whatever is playing, whichever row
            // is focused.
            if (autoPreview) {
                if (instance.isPlaying()) {
                    // 当前正在播放，右滑暂停播放
                    instance.pauseAudio();
                } else {
                    // 当前暂停，右滑继续播放
                    instance.resumeAudio();
                }
            } else {
                // 禁用自动预览，只支持手动右滑播放/暂停
                ListItem currentItem = getSelectedItem();
                if (currentItem instanceof LocalSongItem) {
                    LocalSongItem localSong = (LocalSongItem) currentItem;
                    String path = localSong.getData();

                    // 获取当前播放的路径（如果有）
                    String currentPath = instance.getCurrentPlayingKey();

                    // Compares the focused row's path with the player's current key to choose
                    // between pause, resume and starting a new file.
                    boolean pathMatches = currentPath != null && path.equals(currentPath);
                    boolean isPlaying = instance.isPlaying();

                    if (pathMatches && isPlaying) {
                        // 路径匹配且正在播放，右滑暂停
                        instance.pauseAudio();
                    } else if (pathMatches && !isPlaying) {
                        // 路径匹配但未在播放，右滑继续播放
                        instance.resumeAudio();
                    } else {
                        // 路径不匹配，右滑开始播放该文件
                        File file = new File(path);
                        if (file.exists()) {
                            // The path also serves as the play key, so the next fling on this row
                            // matches getCurrentPlayingKey and pauses or resumes it.
                            instance.playLocalAudioWithDebounce(path, path);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Cancelling the scan first means a late result cannot refill the list or reopen a dialog
        // after leaving.
        cancelSyncMusic();
        SparkAudioPlayerManager.getInstance().stopAudio();
        return super.onBackPressed();
    }

    @Override
    public boolean isBackConfirm() {
        // This back route also cancels the scan but, unlike onBackPressed, leaves playback
        // running.
        cancelSyncMusic();
        return super.isBackConfirm();
    }
}
