/*
 * Loads the separation models from the server as soon as the fragment is constructed and lists
 * them. In select mode each row shows the model's name, and a click hands the chosen model to the
 * caller's handler. Otherwise rows show getItem() and clicks do nothing. The fetched list is
 * shared between the network callback, which replaces it and refreshes the view, and fillListView,
 * which reads it.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.models;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeparationType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 音源分离模型列表Fragment
 * 
 */
public class SeparationModelListFragment extends BaseFragment {

	private List<SeparationType> modelList = new ArrayList<>();
	/**
	 * When true, row titles use getName() and item clicks are forwarded to the handler; the type
	 * value is passed through unchanged to the list request.
	 */
	private final boolean select;
	private final Integer type;

	public SeparationModelListFragment(CommonListActivity ma, CommonListFragment.RefreshRequestHandler handler, boolean select, Integer type) {
		super(ma, handler);
		this.select = select;
		this.type = type;
		syncModels();
	}

	private void syncModels() {
		AIMusicHttpMethods.getInstance().getSeparationTypeList(
				new BaseSubscriber<QueryResponse<SeparationType>>(mActivity, "正在获取分离模型列表", b -> {
					if (b) {
						// A true flag from the subscriber's callback repeats the whole request
						// with a fresh subscriber.
						syncModels();
					}
				}) {
					@Override
					protected void onSuccessful(QueryResponse<SeparationType> response) {
						modelList = response.getItems();
						refreshListView();
					}

					@Override
					protected void onContentNull() {
						// An empty result announces that no models exist and leaves the screen
						// instead of showing an empty list.
						Fusion.syncForceTTS("暂无分离模型");
						back();
					}
				}, type
		);
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		if (!modelList.isEmpty()) {
			for (SeparationType model : modelList) {
				listItems.add(new BaseListItem(select ? model.getName() : model.getItem(), model.getDescription(), model.getDescription2(), model));
			}
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		SeparationType model = (SeparationType) ((BaseListItem) item).getEntity();
		if (select && model != null && handler != null) {
			handler.onRefreshRequest(model);
		}
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.ai_source_separation_models);
	}
}
