/*
 * Lets the user walk the file tree one folder level at a time and pick either a file or a folder.
 * Each list entry wraps one File. Tapping a folder lists its children through the type-dependent
 * filter and opens a new instance of this fragment for them. Tapping a plain file posts a
 * selection event on RxBus and closes the activity. In folder-only mode (type 2), a right fling
 * picks the folder this level was opened on, and tapping a folder whose filtered listing is empty
 * picks that folder. The type is passed unchanged to every nested level and to each item.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.fileseletor;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.FileCommonListItem;
import com.elvator.dmaudioeditor.module.project.ui.widget.AEFragment;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.RecordBgFileSelectEvents;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 文件目录选择器界面
 */
public class FileDirsFragment extends AEFragment {
    private final List<File> files;
    // 类型 1: 视频文件选择   2: 仅目录选择   其他: 音频文件选择
    private final int type;
    /**
     * Folder whose contents this level shows; it is read only when a right fling in type 2 mode
     * returns it as the chosen folder.
     */
    private final File currentFile;

    public FileDirsFragment(CommonListActivity parent, File file, List<File> files, int type) {
        super(parent);
        this.currentFile = file;
        this.files = files;
        this.type = type;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // One FileCommonListItem per File, kept in the order of files; type goes to each item with
        // the File.
        list.addAll(files.stream().map(x -> new FileCommonListItem(x, type, mActivity)).collect(Collectors.toList()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item instanceof FileCommonListItem) {
            File file = ((FileCommonListItem) item).getFile();
            if (file.isDirectory()) {
                // listFiles returns null when the path cannot be listed, so null is handled the
                // same as an empty result below.
                File[] files = file.listFiles(FileCommonListItem.getNowFileFilter(type));
                if (files == null || files.length == 0) {
                    // In folder mode an empty folder cannot be entered, so tapping it selects it
                    // directly, as the prompt text tells the user.
                    if (type == 2) {
                        RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(file.getAbsolutePath(), file.getName(), type));
                        mActivity.finish();
                    } else {
                        Fusion.syncForceTTS("空的文件夹");
                    }
                } else {
                    // Arrays.asList is copied into an ArrayList so the next level gets its own
                    // modifiable list.
                    mActivity.enter(new FileDirsFragment(mActivity, file, new ArrayList<>(Arrays.asList(files)), type));
                }
            } else {
                selectedFile(file);
            }
        }
    }

    protected void selectedFile(File file) {
        // Use type 1 sends the file as background music, without the picker type; any other value
        // sends the normal selection event carrying type.
        if (AEApplication.getInstance().getSelectFileUseType() == 1) {
            // 背景乐选择
            RxBus.getInstance().post(RecordBgFileSelectEvents.class, new RecordBgFileSelectEvents(file.getAbsolutePath(), file.getName()));
        } else {
            // 正常 文件选择
            RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(file.getAbsolutePath(), file.getName(), type));
        }
        mActivity.finish();
    }

    @Override
    public void onRightFling() {
        super.onRightFling();
        // Only folder mode reacts beyond the base behaviour, selecting the folder currently being
        // shown.
        if (type == 2) {
            RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(currentFile.getAbsolutePath(), currentFile.getName(), type));
            mActivity.finish();
        }
    }

    @Override
    public String getPromptText() {
        return type == 2 ? "文件夹选择窗口，右划选择当前文件夹，若所选文件夹为空文件夹，则点击直接选择。" : "文件选择窗口";
    }
}
