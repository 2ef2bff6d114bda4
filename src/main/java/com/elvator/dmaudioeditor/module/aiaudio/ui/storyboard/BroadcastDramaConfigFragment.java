/*
 * Edits the compile settings of one broadcast-drama project as a list page: three duration rows,
 * five choice rows and a save row. Each edit goes straight into the config taken from the project.
 * Duration entries are clamped by normalize. Choice rows open a string picker and write the chosen
 * text through a setter reference. Saving clamps once more, stores the config on the project, runs
 * the change callback and leaves the page.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

class BroadcastDramaConfigFragment extends BaseFragment {
    /**
     * Negative command ids, so they cannot clash with Android resource ids such as
     * R.string.confirm, which are positive and are used here for the save row.
     */
    private static final int TARGET = -8401, MIN = -8402, MAX = -8403, SFX = -8404, BGM = -8405, NARRATION = -8406, PERFORMANCE = -8407, FIDELITY = -8408;
    /**
     * The changed callback runs only after a save, so the caller learns of edits only when they
     * are confirmed.
     */
    private final BroadcastDramaProject project; private final Runnable changed; private BroadcastDramaProject.CompileConfig config;

    BroadcastDramaConfigFragment(CommonListActivity parent, BroadcastDramaProject project, Runnable changed) {
        super(parent); this.project = project; this.changed = changed; this.config = project.getConfig();
    }

    @Override public void fillListView(List<ListItem> list) {
        list.add(field(TARGET, "目标分镜时长", config.getTargetDuration() + " 秒"));
        list.add(field(MIN, "最短分镜时长", config.getMinDuration() + " 秒"));
        list.add(field(MAX, "最大分镜时长", config.getMaxDuration() + " 秒，不能超过120秒"));
        list.add(field(SFX, "音效密度", config.getSoundEffectDensity()));
        list.add(field(BGM, "BGM 密度", config.getBgmDensity()));
        list.add(field(NARRATION, "旁白密度", config.getNarrationDensity()));
        list.add(field(PERFORMANCE, "表演强度", config.getPerformanceIntensity()));
        list.add(field(FIDELITY, "原文忠实度", config.getFidelity()));
        list.add(new CmdListItem(R.string.confirm, "保存参数", config.getSummary()));
    }
    private CmdListItem field(int id, String title, String value) { return new CmdListItem(id, title, value); }

    /**
     * Each row is matched by its command id; the three duration ids share one input path.
     */
    @Override public void onCmdItemClicked(CmdListItem item) {
        int id = item.cmdStrId;
        if (id == TARGET || id == MIN || id == MAX) inputDuration(id);
        else if (id == SFX) select("选择音效密度", new String[]{"低", "中", "高"}, config::setSoundEffectDensity);
        else if (id == BGM) select("选择 BGM 密度", new String[]{"无", "低", "中", "高"}, config::setBgmDensity);
        else if (id == NARRATION) select("选择旁白密度", new String[]{"无", "少", "中", "多"}, config::setNarrationDensity);
        else if (id == PERFORMANCE) select("选择表演强度", new String[]{"克制", "自然", "戏剧化"}, config::setPerformanceIntensity);
        else if (id == FIDELITY) select("选择原文忠实度", new String[]{"高", "中", "低"}, config::setFidelity);
        else if (id == R.string.confirm) { normalize(); project.setConfig(config); changed.run(); back(); }
    }

    /**
     * The dialog starts with the current value for the chosen field; the max branch is the
     * fallback for any id that is neither TARGET nor MIN.
     */
    private void inputDuration(int id) {
        int old = id == TARGET ? config.getTargetDuration() : id == MIN ? config.getMinDuration() : config.getMaxDuration();
        InputDialog.openInput(this, "请输入秒数", String.valueOf(old), 2, new BroadcastDramaWorkspaceFragment.TextValidator(3, false, false), s -> {
            // Text that fails to parse keeps the previous value instead of failing.
            int value; try { value = Integer.parseInt(s); } catch (Exception e) { value = old; }
            if (id == TARGET) config.setTargetDuration(value); else if (id == MIN) config.setMinDuration(value); else config.setMaxDuration(value);
            // Clamping right after each entry means the list shows the corrected numbers at once.
            normalize(); refreshListView();
        });
    }

    /**
     * Order matters: max is fixed first to 30..120, then target to 20..max, then min to
     * 10..target. This always gives min ≤ target ≤ max. Example: max 150, target 130, min 5
     * becomes max 120, target 120, min 10.
     */
    private void normalize() {
        config.setMaxDuration(Math.max(30, Math.min(120, config.getMaxDuration())));
        config.setTargetDuration(Math.max(20, Math.min(config.getMaxDuration(), config.getTargetDuration())));
        config.setMinDuration(Math.max(10, Math.min(config.getTargetDuration(), config.getMinDuration())));
    }

    /**
     * Opens a picker over the given strings. On a pick, it passes the chosen item's text to the
     * setter, returns to this page and redraws it so the new value shows.
     */
    private void select(String title, String[] values, BroadcastDramaWorkspaceFragment.ValueCallback callback) {
        mActivity.enter(new StringCommonFragment(mActivity, value -> {
            callback.onValue(((BaseListItem)value).getItem());
            mActivity.back();
            refreshListView();
        }, values, title));
    }

    @Override public String getPromptText() { return "声音分镜参数"; }
}
