/*
 * Page that shows a list handed to it and passes each clicked item to its RefreshRequestHandler.
 * The caller chooses what opens next.
 */
package com.elvator.dmaudioeditor.base;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * 基础 fragment 支持调用 onRefreshRequest 方法获取下级列表。支持传入列表
 *
 */
public class BaseListCommonFragment extends BaseFragment {
    private final List<? extends ListItem> itemList;
    private final String prompt;
    public BaseListCommonFragment(CommonListActivity baseActivity,
                                  RefreshRequestHandler refreshRequestHandler,
                                  List<? extends ListItem> list,
                                  String prompt) {
        super(baseActivity, refreshRequestHandler);
        this.itemList = list;
        this.prompt = prompt;
    }

    @Override
    public void fillListView(List<ListItem> listdata) {
        // The given list is added on every fill.
        listdata.addAll(itemList);
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Every clicked data item must be a BaseListItem, and a handler must have been supplied,
        // or the click throws.
        BaseListItem listItem = (BaseListItem)item;
        handler.onRefreshRequest(listItem);
    }

    @Override
    public String getPromptText() {
        return prompt;
    }

}
