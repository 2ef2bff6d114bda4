/*
 * Shows a paged list of lecture resources from appsourcelist and opens each one either as playable
 * media or as text. syncItems turns every returned entry into a row that carries the entry itself,
 * retries the same page on request, and speaks a notice and leaves the screen when nothing comes
 * back. onItemClicked reads the entry back from the row to decide how to open it.
 */
package com.elvator.dmaudioeditor.module.help;

import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.entity.DMAppLectureInfo;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.HttpMethods;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpLectureFragment extends CommonPageListFragment {
    public HelpLectureFragment(CommonListActivity activity) {
        super(activity);
 	}

 	@Override
	protected void syncItems(int page) {
		HttpMethods.getInstance().appsourcelist(new BaseSubscriber<QueryResponse<DMAppLectureInfo>>(getBaseActivity(), "正在获取讲座资源", b -> {
			if (b) syncItems(page);
		}) {
			@Override
			protected void onSuccessful(QueryResponse<DMAppLectureInfo> t) {
				List<DMAppLectureInfo> info = t.getItems();
				List<BaseListItem> items = new ArrayList<>();
				info.forEach(i -> items.add(new BaseListItem(i.getItem(), i.getDescription(), i)));
				setItems(items, t.getPage());
			}
			
			@Override
			protected void onContentNull() {
				Fusion.syncTTS("暂无讲座资源");
				HelpLectureFragment.this.back();
			}
		}, page);
	}

	@Override
	protected void onItemClicked(BaseListItem item) {
		DMAppLectureInfo info = (DMAppLectureInfo) item.getEntity();
		// Action 0 plays the entry's URL; any other action value shows its note text instead.
		if(info.getAction() == 0) {
			String url = info.getUrl();
			PlayUiActivity.intentActivity(getBaseActivity(), info.getTitle(), url, 1);
		} else {
			String content = info.getNote();
			// An empty note is only spoken, and the list stays open.
			if(Fusion.isEmpty(content)) {
				Fusion.syncTTS("资源内容为空");
				return;
			}
			ToolUtil.intentContentDetail(mActivity, content, info.getTitle());
		}
	}



	@Override
	public String getPromptText() {
		return "讲座资源列表";
	}

}
