/*
 * Lists exported works from the local database, either of one export type or of one action group,
 * and lets the user pick a file or open operations on it. The first fillListView finds items null
 * and calls syncData, which queries, drops records whose files are gone and stores the rest. The
 * next rebuild then turns items into rows. Operation events from the bus update, remove or clear
 * records, and a tap either returns the file to the caller or enters the operation screen.
 */
package com.elvator.dmaudioeditor.module.manager.fragment;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.dialog.LoadingDialog;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.db.impl.ProjectExportService;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.dmaudioeditor.rx.events.ProjectManagerOperationEvent;
import com.elvator.dmaudioeditor.rx.events.RecordBgFileSelectEvents;
import com.elvator.dmaudioeditor.utils.FileUtils;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * 作品管理列表
 */
public class ProjectManagerListFragment extends BaseFragment {

	/**
	 * Set only by the first constructor; when non-null, its ordinal picks the query and its
	 * description names the list.
	 */
	private ProjectExportType type;
	private LoadingDialog dialog;
	/**
	 * Null until the first query succeeds, which is what makes fillListView query instead of
	 * building rows.
	 */
	private List<ProjectExportInfo> items;
	/**
	 * Read only while type is null: getPromptName maps 0 to 4 to the modified, created, recorded,
	 * AI music and AI source separation groups, and the value is passed to queryAllModifyOrCreate.
	 */
	private int action;
	/**
	 * When true, a tap hands the file back through an event and finishes the activity instead of
	 * opening operations.
	 */
	private boolean select;

	public ProjectManagerListFragment(CommonListActivity activity, ProjectExportType type) {
		super(activity);
		this.type = type;
	}

	public ProjectManagerListFragment(CommonListActivity activity, int action, boolean select) {
		super(activity);
		this.action = action;
		this.select = select;
	}

	@Override
	public void initUIConfig() {
		super.initUIConfig();
		addObservable(ProjectManagerOperationEvent.class);
	}

	@Override
	public void rxBusEvent(Object event) {
		if(event instanceof ProjectManagerOperationEvent) {
			ProjectManagerOperationEvent operationEvent = (ProjectManagerOperationEvent) event;
			switch (operationEvent.getType()) {
				case 0:
					//更新
					updateItemByBaseListItem(operationEvent.getInfo());
					break;
				case 1:
					//删除当前
					removeItem(operationEvent.getId());
					break;
				case 2:
					//清空
					clearAll();
					break;
			}
		}
	}

	private void clearAll() {
		if(Fusion.isEmpty(items)) {
			Fusion.syncForceTTS("清空成功");
			return;
		}
		// For each record, the file is deleted, its database row removed and the gallery told
		// about the path; then the list is emptied and the screen closed.
		items.forEach(i -> {
			FileUtils.deleteFile(i.getFilePath());
			ProjectExportService.deleteByInfo(i);
			FileUtils.updateGallery(mActivity, i.getFilePath());
		});
		Fusion.syncForceTTS("清空成功");
		items.clear();
		back();
	}

	private void removeItem(int id) {
		// Records and rows are kept apart: items feeds later rebuilds while listModel is what is
		// shown now. Only the first matching row is removed, and the screen closes once no rows
		// remain.
		if(items != null) items.removeIf(v -> v.getId() == id);
		List<ListItem> listModel = getListModel();
		if(!Fusion.isEmpty(listModel)) {
			for(int i = 0; i < listModel.size(); i++) {
				ListItem item = listModel.get(i);
				if(item instanceof BaseListItem && ((ProjectExportInfo)((BaseListItem) item).getEntity()).getId() == id) {
					listModel.remove(i);
					refreshModel();
					if(listModel.size() == 0) {
						back();
					}
					return;
				}
			}
		}
	}

	private void updateItemByBaseListItem(ProjectExportInfo info) {
		if(info == null) return;
		if(!Fusion.isEmpty(items)) {
			for(int i = 0; i < items.size(); i++) {
				// Only items is changed here, so the shown rows reflect the new record when
				// fillListView next rebuilds from items.
				if(items.get(i).getId() == info.getId()) {
					items.set(i, info);
				}
			}
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (items == null) {
			syncData();
		} else {
			items.forEach(v -> listModel.add(new BaseListItem(v.getItem(), v.getDescription(), v)));
		}
	}

	private void syncData() {
		// The same dialog is dismissed by both the result callback and the error callback passed
		// below.
		dialog = new LoadingDialog(mActivity, true);
		dialog.show();
		Action1<List<ProjectExportInfo>> action = projectExportInfos -> {
			dialog.dismiss();
			if(!Fusion.isEmpty(projectExportInfos)) {
				// Records whose file no longer exists are also deleted from the database, so e.g.
				// 5 records with 2 missing files leave 3 rows.
				projectExportInfos.removeIf(info -> {//去掉文件不存在的记录
					if(!new File(info.getFilePath()).exists()) {
						ProjectExportService.deleteByInfo(info);
						return true;
					}
					return false;
				});
			}
			if(Fusion.isEmpty(projectExportInfos)) {
				ToolUtil.syncForcePrompt("数据为空！");
				back();
				return;
			}
			// A new ArrayList gives this fragment its own list for the later removals and
			// replacements done by the event handlers.
			items = new ArrayList<>(projectExportInfos);
			refreshListView();
		};
		if(type != null) {
			// The enum ordinal is the query key, so the order of the ProjectExportType constants
			// matters here.
			ProjectExportService.queryByType(type.ordinal(), action, () -> dialog.dismiss());
		} else {
			ProjectExportService.queryAllModifyOrCreate(this.action, action, () -> dialog.dismiss());
		}
	}

	@Override
	public void onDataItemClicked(ListItem listItem) {
		BaseListItem item = (BaseListItem) listItem;
		ProjectExportInfo info = (ProjectExportInfo) item.getEntity();
		if(select) {//选择
			// Use type 1 routes the choice to the recording-background event; any other type posts
			// a general file-selection event with both extra values 0.
			if(AEApplication.getInstance().getSelectFileUseType() == 1) {//录制背景音
				RxBus.getInstance().post(RecordBgFileSelectEvents.class,
						new RecordBgFileSelectEvents(info.getFilePath(), info.getName()));
			} else {
				RxBus.getInstance().post(FileSelectEvents.class, new FileSelectEvents(info.getFilePath(),
						info.getName(), 0, 0));
			}
			mActivity.finish();
		} else {
			mActivity.enter(new ProjectManagerOperationFragment(mActivity, info, getPromptName()));
		}
	}

	public String getPromptName() {
		if(type != null) {
			return type.getDescription();
		} else {
			switch(action) {
				case 1:
					return "我创建";
				case 2:
					return "我录制";
				case 3:
					return "AI音乐";
				case 4:
					return "AI音源分离";
				case 0:
					return "我修改";
			}
		}
		return type.getDescription();
	}

	@Override
	public String getPromptText() {
		return getPromptName() + "的作品列表界面";
	}

}
