/*
 * Page that turns a string array into one BaseListItem per string, with the index as its third
 * argument, and passes a clicked item to its RefreshRequestHandler.
 */
package com.elvator.dmaudioeditor.base;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * fragment 将 list string 列表显示为列表
 */
public class StringCommonFragment extends BaseFragment {
    private final String[] strings;
    private final int currentIndex;
    private final String prompt;

    public StringCommonFragment(CommonListActivity baseActivity,
                                RefreshRequestHandler refreshRequestHandler,
                                String[] strings,
                                String prompt,
                                int currentIndex
    ) {
        super(baseActivity, refreshRequestHandler);
        this.strings = strings;
        this.prompt = prompt;
        this.currentIndex = currentIndex;

    }

    public StringCommonFragment(CommonListActivity baseActivity,
                                RefreshRequestHandler refreshRequestHandler,
                                String[] strings,
                                String prompt) {
        // -1 marks no entry as selected.
        this(baseActivity, refreshRequestHandler, strings, prompt, -1);

    }

    @Override
    public void fillListView(List<ListItem> listdata) {
        for (int i = 0; i < strings.length; i++) {
            String item2Str = null;
            // With strings A, B, C and currentIndex 1, only B carries the selected marker. An
            // index at or beyond the length marks nothing.
            if (currentIndex >= 0 && i == currentIndex) {
                item2Str  = "已选中";
            }
            listdata.add(new BaseListItem(strings[i], item2Str, i));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Items here are always BaseListItems, so the cast holds. A handler must have been
        // supplied.
        BaseListItem listItem = (BaseListItem)item;
        handler.onRefreshRequest(listItem);
    }

    @Override
    public String getPromptText() {
        return prompt;
    }



}
