/*
 * Collects lyrics from AI generation, from a lyrics task, or from typed input, and passes them on
 * only when the confirm row is tapped. `lyrics` starts from the caller's value and is replaced
 * either by the info of a `SelectEvent` from the bus or by the input dialog. The manual-input row
 * shows the current text. `callback` is called only from the confirm branch.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateLyricsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class LyricsInputFragment extends BaseFragment {
    public interface LyricsInputCallback {
        void onLyricsInput(String lyrics);
    }

    private String lyrics;
    private final LyricsInputCallback callback;

    public LyricsInputFragment(CommonListActivity activity, String lyrics, LyricsInputCallback callback) {
        super(activity);
        this.lyrics = lyrics;
        this.callback = callback;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof SelectEvent) {
            // Null or empty event info keeps the current lyrics, but the pages are still closed.
            String result = (String) ((SelectEvent) event).getInfo();
            if (!Fusion.isEmpty(result)) {
                lyrics = result;
            }
            // This fragment's own `back()` is not called here, so lyrics picked from another page
            // still have to be confirmed before they reach the callback.
            mActivity.back();
            mActivity.back();
            mActivity.back();
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.ai_music_lyrics_ai_generate, mActivity.getString(R.string.ai_music_lyrics_ai_generate)));
        listItems.add(new CmdListItem(R.string.ai_music_lyrics_select_from_task, mActivity.getString(R.string.ai_music_lyrics_select_from_task)));
        // The row's description shows the full lyrics text, or "未填写" when it is null or empty.
        listItems.add(new CmdListItem(R.string.ai_music_lyrics_manual_input, mActivity.getString(R.string.ai_music_lyrics_manual_input), Fusion.isEmpty(lyrics) ? "未填写" : lyrics));
        listItems.add(new CmdListItem(R.string.ai_music_lyrics_confirm, mActivity.getString(R.string.ai_music_lyrics_confirm)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.ai_music_lyrics_confirm:
                // Empty lyrics are passed to the callback so a cleared value reaches the caller;
                // null lyrics (never entered) only close the page and leave the caller's value as it was.
                if (callback != null && lyrics != null) {
                    callback.onLyricsInput(lyrics);
                }
                back();
                break;
            case R.string.ai_music_lyrics_ai_generate:
                mActivity.enter(new GenerateLyricsFragment(mActivity, true));
                break;
            case R.string.ai_music_lyrics_select_from_task:
                // Opens the task list filtered to `SONO_AI_LYRICS` tasks.
                mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SONO_AI_LYRICS, true, null, false));
                break;
            case R.string.ai_music_lyrics_manual_input:
                InputDialog.openInput(this, "请输入歌词", lyrics, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new Validator() {
                    @Override
                    public String isValid(String str) {
                        // Empty or null input is accepted; only text longer than 2000 characters
                        // is rejected.
                        if (str != null && str.length() > 2000) {
                            return "歌词不能超过2000个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "歌词最多可输入2000个字符，可为空";
                    }

                    @Override
                    public int getMaxLength() {
                        return 2000;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return true;
                    }
                }, res -> {
                    // A null result is stored as "", so the row shows "未填写" and confirming passes
                    // empty lyrics to the callback.
                    lyrics = res == null ? "" : res;
                    // Refreshes just this row's description instead of rebuilding the list.
                    updateItem(R.string.ai_music_lyrics_manual_input, Fusion.isEmpty(lyrics) ? "未填写" : lyrics);
                });
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "歌词设置";
    }
}
