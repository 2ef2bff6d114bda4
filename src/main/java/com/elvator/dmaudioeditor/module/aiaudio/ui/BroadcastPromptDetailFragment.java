/*
 * Shows a single read-only row headed 提示词 whose text is the prompt string passed to the
 * constructor, under the screen title 提示词详情.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class BroadcastPromptDetailFragment extends BaseFragment {
    private final String prompt;

    public BroadcastPromptDetailFragment(CommonListActivity activity, String prompt) {
        super(activity);
        // Kept as given, and fillListView reads it each time the list is built.
        this.prompt = prompt;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new BaseListItem("提示词", prompt, null));
    }

    @Override
    public String getPromptText() {
        return "提示词详情";
    }
}
