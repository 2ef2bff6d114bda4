/*
 * Voice-driven settings screens for the editor's line splitting, empty-line hiding, teleprompter
 * and text size, built as a stack of list fragments pushed with enter and popped with back.
 * onCreate creates one SplitManager and picks the opening screen from an intent extra. Every
 * nested fragment reads and writes that single instance. Each change is confirmed by speech
 * through Fusion, and split-mode changes are handed to saveSpiltModes before the screen returns.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SelectorWidget;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class DMEditorSettings extends CommonListActivity {
    /**
     * Shared by every fragment this activity pushes; it is created in onCreate before any screen
     * is entered.
     */
    protected SplitManager mSplitManager;
    /**
     * Intent extra key that start writes and onCreate reads to choose the opening screen.
     */
    private static final String EXTRA_TELEPROMPTER_SETTINGS = "TeleprompterSettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before either enter call because the first fillListView already reads settings
        // from it.
        mSplitManager = new SplitManager(true);
        // The extra defaults to false, so a launch without it opens the main menu.
        if (getIntent().getBooleanExtra(EXTRA_TELEPROMPTER_SETTINGS, false)) {
            enterTeleprompterSettings();
        } else {
            enterMainSettings();
        }
    }

    // 一级菜单
    protected void enterMainSettings() {
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "超级编辑器设置界面";
            }

            @Override
            public void fillListView(List<ListItem> data) {
                // Items are keyed by their string resource id so onMainSettingClick can dispatch
                // on cmdStrId.
                data.add(new CmdListItem(R.string.split_settings, DMEditorSettings.this.getString(R.string.split_settings)));
                // The description shows the current on/off state; onMainSettingClick rewrites it
                // in place after a toggle.
                data.add(new CmdListItem(R.string.hide_empty_lines, DMEditorSettings.this.getString(R.string.hide_empty_lines), mSplitManager.isSkipEmptyLine() ? "开启" : "关闭"));
                data.add(new CmdListItem(R.string.teleprompter_settings, DMEditorSettings.this.getString(R.string.teleprompter_settings)));
                int textSize = mSplitManager.getTextSize();
                // Text size is shown by name; any size other than 14, 32 or 48 reads as the
                // standard name.
                data.add(new CmdListItem(R.string.text_size_settings, DMEditorSettings.this.getString(R.string.text_size_settings), getTextSizeName(textSize)));
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdItem) {
                onMainSettingClick(this, cmdItem);
            }
        });
    }

    /**
     * Dispatches on the item's resource id. The empty-line row is handled in place: flip the
     * setting, rewrite this item's description from the new value, speak it with a prefix (e.g.
     * 已开启), then refresh the fragment so the row shows the change. The other rows open submenus.
     */
    protected void onMainSettingClick(CommonListFragment fragment, CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.split_settings) {
            enterSplitSettings();
        } else if (cmdItem.cmdStrId == R.string.hide_empty_lines) {
            mSplitManager.toggleSkipEmptyLine();
            cmdItem.cmdDes = mSplitManager.isSkipEmptyLine() ? "开启" : "关闭";
            Fusion.syncForceTTS("已" + cmdItem.cmdDes);
            fragment.refreshModel();
        } else if (cmdItem.cmdStrId == R.string.teleprompter_settings) {
            enterTeleprompterSettings();
        } else if (cmdItem.cmdStrId == R.string.text_size_settings) {
            enterTextSizeSettings();
        }
    }

    private void enterSplitSettings() {
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "拆分设置界面";
            }

            @Override
            public void fillListView(List<ListItem> data) {
                // One row per split mode; onDataItemClicked casts rows back to SplitMode, so
                // getSpiltModes must hold only SplitMode items.
                data.addAll(mSplitManager.getSpiltModes());
            }

            @Override
            public void onDataItemClicked(ListItem dataItem) {
                enterSplitModeOp((SplitMode) dataItem);
            }

            private void enterSplitModeOp(final SplitMode splitMode) {
                // Pushed through mActivity because this runs inside the anonymous fragment;
                // splitMode is captured and changed in place.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public String getPromptText() {
                        return "拆分方案操作界面";
                    }

                    @Override
                    public void fillListView(List<ListItem> data) {
                        // Ids 0 and 1 are local to this screen; the first row offers the opposite
                        // of the mode's current state.
                        data.add(new CmdListItem(0, splitMode.isValid() ? "停用" : "启用"));
                        data.add(new CmdListItem(1, "编辑"));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdItem) {
                        switch (cmdItem.cmdStrId) {
                            case 0:
                                // Flip the flag, save all modes, announce the new state, and pop
                                // back to the mode list.
                                boolean isValid = !splitMode.isValid();
                                splitMode.setValid(isValid);
                                mSplitManager.saveSpiltModes();
                                Fusion.syncForceTTS(isValid ? "已启用" : "已停用");
                                mActivity.back();
                                break;
                            case 1:
                                enterSplitModeEdit(splitMode);
                                break;
                        }
                    }
                });
            }

            private void enterSplitModeEdit(final SplitMode splitMode) {
                mActivity.enter(new CommonListFragment(mActivity) {
                    // Candidate separators, including newline, space and the ideographic space. A
                    // row's id is its index in this string, so reordering it changes which
                    // character a click toggles.
                    private final String ALL_SEPARATORS = "，,、。.！!？?；;：:—“”\"《》<>·`（）()【】[]{}~@#$￥%^&*/\\_=\n \u3000+-©…";
                    // Working copy; splitMode itself is only changed when the user flings right to
                    // save.
                    private String seperator = splitMode.getSeperator();

                    @Override
                    public String getPromptText() {
                        return "拆分方案编辑界面，请选择拆分标点右滑保存";
                    }

                    // Compares lengths rather than characters: true when seperator is as long as
                    // the full set, as right after select-all.
                    private boolean isAllSelected() {
                        return ALL_SEPARATORS.length() == seperator.length();
                    }

                    @Override
                    public void fillListView(List<ListItem> data) {
                        // Id -1 cannot clash with the separator rows, whose indexes start at 0.
                        data.add(new CmdListItem(-1, isAllSelected() ? "取消全部选中" : "全部选中"));
                        for (int index = 0; index < ALL_SEPARATORS.length(); index++) {
                            char c = ALL_SEPARATORS.charAt(index);
                            // Each row is spoken by the symbol's name and marked by whether the
                            // working copy contains that character.
                            data.add(new CmdListItem(index, Util.getSymbolSpeakName(c), seperator.contains(String.valueOf(c)) ? "已选中" : "未选中"));
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdItem) {
                        if (cmdItem.cmdStrId == -1) {
                            // Read before seperator changes: if all were selected it becomes
                            // empty, otherwise the full set. The old label (e.g. 全部选中) is spoken
                            // after 已, then the list is rebuilt so the label flips.
                            boolean allSelected = isAllSelected();
                            Fusion.syncTTS("已" + cmdItem.cmdStr);
                            seperator = allSelected ? "" : ALL_SEPARATORS;
                            List<ListItem> data = getListModel();
                            data.clear();
                            fillListView(data);
                            refreshModel();
                            return;
                        }
                        // Toggle one character: remove every occurrence if present, otherwise
                        // append it, so characters in seperator follow click order.
                        char c = ALL_SEPARATORS.charAt(cmdItem.cmdStrId);
                        if (seperator.contains(String.valueOf(c))) {
                            seperator = seperator.replace(String.valueOf(c), "");
                            cmdItem.cmdDes = "未选中";
                        } else {
                            seperator += c;
                            cmdItem.cmdDes = "已选中";
                        }
                        Fusion.syncForceTTS(cmdItem.cmdDes);
                        // The select-all row's label depends on seperator too, so rebuild the list.
                        List<ListItem> data = getListModel();
                        data.clear();
                        fillListView(data);
                        refreshModel();
                    }

                    @Override
                    public void onRightFling() {
                        // An empty selection is refused with a spoken message and the screen stays
                        // open.
                        if (TextUtils.isEmpty(seperator)) {
                            Fusion.syncTTS("您至少需要选中1个符号！");
                        } else {
                            // Only here is the working copy written into the mode and saved.
                            splitMode.setSeperator(seperator);
                            mSplitManager.saveSpiltModes();
                            Fusion.syncForceTTS("设置成功");
                            mActivity.back();
                        }
                    }
                });
            }
        });
    }

    private void enterTeleprompterSettings() {
        enter(new CommonListFragment(this) {

            // Its description is computed on each call from the current delay level, so
            // refreshModel after a new level shows the new text without replacing the item.
            public CmdListItem teleprompterDelayItem = new CmdListItem(R.string.teleprompter_delay_setting, DMEditorSettings.this.getString(R.string.teleprompter_delay_setting)) {
                protected String getDescription() {
                    return mSplitManager.getTeleprompterDelayDes(mSplitManager.getTeleprompterDelayLevel());
                }
            };

            @Override
            public String getPromptText() {
                return "提词器设置界面";
            }

            @Override
            public void fillListView(List<ListItem> data) {
                // The description is the engine name taken from SplitManager's static
                // inVoicePreference.
                data.add(new CmdListItem(R.string.voice_vol_settings
                        , mActivity.getString(R.string.voice_vol_settings)
                        , SplitManager.inVoicePreference.getInVoiceEngine().getName()) {
                    @Override
                    public boolean isSwitchOnOff() {
                        return false;
                    }
                });
                data.add(teleprompterDelayItem);
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdItem) {
                if (cmdItem.cmdStrId == R.string.voice_vol_settings) {
                    // Edits the same static preference object whose engine name the row above
                    // shows.
                    DMEditorSettings.this.enter(new InVoiceEngineSettingsFragment(mActivity, SplitManager.inVoicePreference));
                } else if (cmdItem.cmdStrId == R.string.teleprompter_delay_setting) {
                    // Opens SelectorWidget with one counter from 0 to 30, starting at the current
                    // level, under request code 1, which onActivityResult matches.
                    Intent intent = new Intent(getApplication(), SelectorWidget.class);
                    intent.putExtra("Selectors", 1);
                    intent.putExtra("StartValue1", 0);
                    intent.putExtra("EndValue1", 30);
                    intent.putExtra("CurrentValue1", mSplitManager.getTeleprompterDelayLevel());
                    intent.putExtra("CounterPrompt1", "请设置跟读间隔，当前等级为");
                    DMEditorSettings.this.startActivityForResult(intent, 1);
                    // While the user moves the counter, speak a sample poem with [p…] pause tags
                    // of level × 300 between lines; level 5 gives [p1500].
                    SelectorWidget.setmValueChangedListener(new SelectorWidget.onValueChangedListener() {
                        public void onValueChanged(int delayLevel) {
                            int duration = delayLevel * 300;
                            Fusion.syncTTS(mSplitManager.getTeleprompterDelayDes(delayLevel)
                                    + "：锄禾日当午，[p" + duration + "]汗滴禾下土，[p" + duration + "]谁知盘中餐，[p" + duration + "]粒粒皆辛苦。");
                        }
                    });
                }
            }

            // Handles the selector result for request code 1. On OK, a missing SelectResult1 (read
            // as -1) keeps the old level but still speaks success; any other result code speaks a
            // cancel message.
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                switch (requestCode) {
                    case 1:
                        if (resultCode == RESULT_OK) {
                            int result = data.getIntExtra("SelectResult1", -1);
                            if (result != -1) {
                                mSplitManager.setTeleprompterDelayLevel(result);
                            }
                            Fusion.syncForceTTS("设置成功");
                            // Redraws so the delay row recomputes its description from the stored
                            // level.
                            refreshModel();
                        } else {
                            Fusion.syncForceTTS("取消设置");
                        }
                        break;
                }
            }
        });
    }

    private void enterTextSizeSettings() {
        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return "字体设置界面";
            }

            @Override
            public void fillListView(List<ListItem> data) {
                // The three sizes double as item ids, so a click hands cmdStrId straight to
                // setTextSize.
                int[] textSizes = {14, 32, 48};
                for (int i = 0; i < 3; i++) {
                    int textSize = textSizes[i];
                    data.add(new CmdListItem(textSize, getTextSizeName(textSize)));
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdItem) {
                int textSize = cmdItem.cmdStrId;
                mSplitManager.setTextSize(textSize);
                Fusion.syncForceTTS("设置成功!");
                mActivity.back();
            }
        });
    }

    /**
     * Maps the three offered sizes to names; default shares the branch with 14, so any other value
     * reads as standard.
     */
    protected String getTextSizeName(int textSize) {
        switch (textSize) {
            case 14:
            default:
                return "标准";
            case 32:
                return "大字体";
            case 48:
                return "超大字体";
        }
    }

    /**
     * Launch helper; fromTP true opens straight into the teleprompter screen instead of the main
     * menu.
     */
    public static void start(Activity activity, boolean fromTP) {
        Intent intent = new Intent(activity, DMEditorSettings.class);
        intent.putExtra(EXTRA_TELEPROMPTER_SETTINGS, fromTP);
        activity.startActivity(intent);
    }
}
