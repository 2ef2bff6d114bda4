/*
 * Shows the paged list of billing records for the signed-in user. Each page is fetched from the
 * server by syncItems and turned into list rows, and the rows are passed to the base class
 * together with the page number that the response reports. When the server returns no content, the
 * fragment speaks a notice and leaves the list.
 */
package com.elvator.dmaudioeditor.module.mine;

import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.RecognizeDeductRecord;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Description：
 * 识别扣费记录
 */
public class AIMusicRecordFragment extends CommonPageListFragment {

    public AIMusicRecordFragment(CommonListActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    protected void syncItems(int page) {
        // The retry callback asks for the same page again only when the user chooses to retry, so
        // a failed request can be repeated without moving on to another page.
        AIMusicHttpMethods.getInstance().queryBillingRecordList(new BaseSubscriber<QueryResponse<RecognizeDeductRecord>>(getBaseActivity(),
                "正在获取付费记录", retry -> {
                    if (retry) {
                        syncItems(page);
                    }
                }) {
            @Override
            protected void onSuccessful(QueryResponse<RecognizeDeductRecord> response) {
                // Each record becomes one row: its item text is the title and its two description
                // fields are the subtitles. The record itself is kept on the row as its attached
                // object.
                List<BaseListItem> listItems = response.getItems().stream().map(item -> new BaseListItem(
                        item.getItem(), item.getDescription(), item.getDescription2(), item
                )).collect(Collectors.toList());
                setItems(listItems, response.getPage());
            }

            @Override
            protected void onContentNull() {
                Fusion.syncForceTTS("暂无付费记录");
                // With no records there is nothing to show, so the fragment goes back right after
                // the spoken notice.
                AIMusicRecordFragment.this.back();
            }
        }, page);
    }

    @Override
    public String getPromptText() {
        return "付费记录列表界面";
    }

    /**
     * Rows only display data, so a click does nothing.
     */
    @Override
    protected void onItemClicked(BaseListItem listItem) {
    }
}
