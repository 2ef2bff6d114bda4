/*
 * Shows the action menu for one exported work and runs each action on that work's file path: play,
 * move or rename, copy the path, open its location, share, delete and clear all. Playback depends
 * on the file suffix. Audio opens the in-app player screen. Video is matched against installed
 * apps that handle ACTION_VIEW, one package is pinned to the top of that list, and the chosen app
 * is launched directly. Delete and clear-all are confirmed in a dialog and then announced over
 * RxBus as a ProjectManagerOperationEvent. The fragment also listens for that event, so a save in
 * the update screen replaces the info it holds.
 */
package com.elvator.dmaudioeditor.module.manager.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.ProjectManagerOperationEvent;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ProjectManagerOperationFragment extends BaseFragment {
    /**
     * Not final because rxBusEvent swaps in the updated record after a rename or move; every later
     * action reads its path from whatever this holds at click time.
     */
    private ProjectExportInfo info;
    /**
     * Used only to build the clear-all confirmation text.
     */
    private final String actionName;

    public ProjectManagerOperationFragment(CommonListActivity activity, ProjectExportInfo info, String actionName) {
        super(activity);
        this.info = info;
        this.actionName = actionName;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribing here lets the update screen's type-0 event reach rxBusEvent while this
        // fragment is still on the stack underneath.
        addObservable(ProjectManagerOperationEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if(event instanceof ProjectManagerOperationEvent){
            ProjectManagerOperationEvent projectManagerEvent = (ProjectManagerOperationEvent)event;
            // Only type 0 is handled: it is posted after a successful save in the update screen
            // and carries the updated record. Types 1 and 2, which this fragment posts itself for
            // delete and clear, are ignored here.
            if(projectManagerEvent.getType() == 0){
                info = projectManagerEvent.getInfo();
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // Each item's id is a string resource id, and onCmdItemClicked switches on that same id.
        itemList.add(new CmdListItem(R.string.play, mActivity.getString(R.string.play)));
        itemList.add(new CmdListItem(R.string.update, "修改路径或文件名"));
        itemList.add(new CmdListItem(R.string.copy_filepath, mActivity.getString(R.string.copy_filepath), "可以帮助您在添加音频时，选择-从路径剪切板中获取音频-来快速添加该音频文件"));
        itemList.add(new CmdListItem(R.string.open_filepath, mActivity.getString(R.string.open_filepath)));
        itemList.add(new CmdListItem(R.string.share, mActivity.getString(R.string.share)));
        itemList.add(new CmdListItem(R.string.audio_delete, mActivity.getString(R.string.audio_delete)));
        itemList.add(new CmdListItem(R.string.clear, mActivity.getString(R.string.clear)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch(cmdListItem.cmdStrId) {
            case R.string.play: {
                String filePath = info.getFilePath();
                File file = new File(filePath);
                if(file.exists()) {
                    // A file of 10 bytes or fewer is refused before any player is chosen, so a
                    // 0-byte export is announced as faulty instead of being opened.
                    if(file.length() <= 10) {
                        Fusion.syncForceTTS("文件异常，无法播放！");
                        return;
                    }
                    
                    // 根据文件类型选择播放器
                    if(isVideoFile(filePath)) {
                        // 视频文件使用外部播放器
                        openVideoWithExternalPlayer(filePath);
                    } else {
                        // 音频文件使用内置播放器
                        PlayUiActivity.intentActivity(mActivity, info.getName(), filePath, 0);
                    }
                }
                else{
                    Fusion.syncForceTTS("文件不存在！");
                }
                break;
            }
            case R.string.share:
                ToolUtil.shareFile(mActivity, info.getFilePath());
                break;

            case R.string.open_filepath:
                ToolUtil.openFileLocation(mActivity, info.getFilePath());
                break;

            case R.string.update:
                // The update screen gets the current info; after a save it posts the type-0 event
                // that refreshes info here.
                mActivity.enter(new ProjectManagerUpdateFragment(mActivity, info));
                break;

            case R.string.copy_filepath:
                // The path is stored on the application singleton, so it stays available after
                // this fragment closes.
                AEApplication.getInstance().setCopyFilePath(info.getFilePath());
                ToolUtil.syncForcePrompt("复制成功，您可以在添加音频时，选择-从路径剪切板中-获取音频来快速添加该音频文件");
                break;
            case R.string.audio_delete:
                delete();
                break;
            case R.string.clear:
            {
                ConfirmDialog.open(
                        this,
                        "是否要清空所有" + actionName + "的作品吗？清空后不可恢复。",
                        flag -> {
                            if (flag) {
                                // Type 2 with this work's id asks listeners to clear every work in
                                // the category; this fragment only posts the request and then
                                // leaves.
                                RxBus.getInstance().post(ProjectManagerOperationEvent.class,
                                        new ProjectManagerOperationEvent(info.getId(), 2, null));
                                // back() runs only when the dialog is confirmed, so cancelling
                                // keeps the menu open.
                                back();
                            }
                        });
                break;
            }
        }
    }

    /**
     * Runs only if the dialog is confirmed, in this order: delete the file, call updateGallery for
     * the same path, delete the database row, prompt, post a type-1 event with the id, then leave
     * the screen.
     */
    private void delete(){
        ConfirmDialog.open(
                mActivity,
                "确定要删除该作品吗？",
                flag -> {
                    if (flag) {
                        FileUtils.deleteFile(info.getFilePath());
                        FileUtils.updateGallery(mActivity, info.getFilePath());
                        ProjectExportService.deleteByInfo(info);
                        ToolUtil.syncForcePrompt("删除成功");
                        RxBus.getInstance().post(ProjectManagerOperationEvent.class,
                                new ProjectManagerOperationEvent(info.getId(), 1, null));
                        back();
                    }
                });
    }

    /**
     * 判断是否为视频文件
     */
    private boolean isVideoFile(String filePath) {
        // A null or empty path counts as non-video, so playback falls through to the in-app audio
        // player.
        if (Fusion.isEmpty(filePath)) {
            return false;
        }
        String lowerPath = filePath.toLowerCase();
        // Only the lowercased suffix is checked. For example, "/x/Clip.MP4" ends with ".mp4" and
        // goes to an external player, while "/x/a.mkv" and "/x/a.mp3" both play in-app.
        return lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mpeg") ||
               lowerPath.endsWith(".flv") || lowerPath.endsWith(".avi");
    }

    /**
     * 显示视频播放器选择列表
     */
    private void openVideoWithExternalPlayer(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            ToolUtil.syncForcePrompt("视频文件不存在或已被删除！");
            return;
        }

        List<ResolveInfo> videoPlayers = getAvailableVideoPlayers(file);
        // null means the lookup threw an exception; an empty list means no installed app matched
        // the intent. Both cases end with a prompt.
        if (videoPlayers == null || videoPlayers.isEmpty()) {
            ToolUtil.syncForcePrompt("未找到可用的视频播放器，请先安装视频播放器应用");
            return;
        }

        List<ListItem> playerItems = new ArrayList<>();
        // 获取PackageManager以便加载应用名称
        PackageManager pm = mActivity.getPackageManager();
        for (ResolveInfo res : videoPlayers) {
            String appName = res.loadLabel(pm).toString();
            // com.elvator.rmbread 标注为推荐
            if ("com.elvator.rmbread".equals(res.activityInfo.packageName)) {
                playerItems.add(new BaseListItem(appName + "(推荐)", null, res));
            } else {
                // Other apps have this exact marker text removed from their label, so only the
                // matched package appears with the suffix.
                playerItems.add(new BaseListItem(appName.replace("(推\u200D荐)", ""), null, res));
            }
        }

        // Runs when a row is tapped; the ResolveInfo stored as the row's entity names the activity
        // to launch.
        CommonListFragment.RefreshRequestHandler handler = obj -> {
            if (obj instanceof BaseListItem) {
                ResolveInfo selectedPlayer = (ResolveInfo) ((BaseListItem) obj).getEntity();
                if (selectedPlayer != null) {
                    launchVideoPlayer(filePath, selectedPlayer);
                }
            }
        };

        // The chooser is a separate list fragment pushed onto the activity, and the file path
        // reaches it through the handler lambda.
        BaseListCommonFragment playerFragment = new BaseListCommonFragment(mActivity,
                handler, playerItems, "视频播放器选择界面");
        mActivity.enter(playerFragment);
    }

    /**
     * 获取可用的视频播放器列表
     * @param videoFile 视频文件
     * @return 支持播放该视频的应用列表
     */
    private List<ResolveInfo> getAvailableVideoPlayers(File videoFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            // 根据版本选择 Uri 方案
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        mActivity,
                        "com.elvator.dmaudioeditor.fileprovider",
                        videoFile
                );
            } else {
                uri = Uri.fromFile(videoFile);
            }

            // Both the URI and the MIME type are set, and queryIntentActivities matches apps
            // against both.
            String mimeType = ToolUtil.getMimeTypeFromFile(videoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, mimeType);
            intent.putExtra("url", videoFile.getAbsolutePath());
            intent.putExtra("title", videoFile.getName());

            PackageManager pm = mActivity.getPackageManager();
            // Flags of 0 apply no extra filtering to the query.
            List<ResolveInfo> allPlayers = pm.queryIntentActivities(intent, 0);

            if (!allPlayers.isEmpty()) {
                // 找到推荐的播放器
                ResolveInfo recommendedPlayer = allPlayers.stream()
                        .filter(r -> r.activityInfo != null &&
                                "com.elvator.rmbread".equals(r.activityInfo.packageName))
                        .findFirst()
                        .orElse(null);

                // 排序：按应用名称升序排列
                allPlayers.sort((Comparator<ResolveInfo>) (o1, o2) -> {
                    // Labels are reloaded through PackageManager on every comparison.
                    String name1 = o1.loadLabel(pm).toString();
                    String name2 = o2.loadLabel(pm).toString();
                    return name1.compareToIgnoreCase(name2); // 忽略大小写比较
                });

                // 如果找到推荐的播放器，将其移至列表顶部
                if (recommendedPlayer != null) {
                    // remove followed by add(0) moves the entry rather than adding a second copy.
                    allPlayers.remove(recommendedPlayer);
                    allPlayers.add(0, recommendedPlayer);
                }
            }

            return allPlayers;

        } catch (Exception e) {
            Log.e("ProjectManagerOperation", "获取视频播放器列表失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 启动视频播放器
     * @param filePath 视频文件路径
     * @param selectedPlayer 选择的播放器
     */
    private void launchVideoPlayer(String filePath, ResolveInfo selectedPlayer) {
        File file = new File(filePath);
        if (!file.exists()) {
            ToolUtil.syncForcePrompt("视频文件不存在或已被删除！");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        mActivity,
                        "com.elvator.dmaudioeditor.fileprovider",
                        file
                );
                // The read grant is added only for the content URI; a file URI needs none.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            String mimeType = ToolUtil.getMimeTypeFromFile(file);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setClassName targets exactly the chosen activity, so no system chooser appears.
            intent.setClassName(
                    selectedPlayer.activityInfo.packageName,
                    selectedPlayer.activityInfo.name
            );

            mActivity.startActivity(intent);
        } catch (Exception e) {
            // Any launch failure, such as the activity no longer existing, is logged and its
            // message is prompted to the user.
            Log.e("ProjectManagerOperation", "打开视频文件失败: " + e.getMessage(), e);
            ToolUtil.syncForcePrompt("打开视频文件失败: " + e.getMessage());
        }
    }

    @Override
    public String getPromptText() {
        return "作品操作界面";
    }
}
