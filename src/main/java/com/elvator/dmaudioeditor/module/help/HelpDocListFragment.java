/*
 * Lists help documents fetched page by page from the server, either at the root or under a parent
 * document id or tag, and opens a document's text when it has content. fillListView puts a search
 * command and a model-list command above the fetched rows only at the root. syncItems sends
 * parentId, tag, page and keyword to queryhelpdoclist and hands the rows to setItems.
 * onItemClicked either enters a new instance keyed by the tapped document's id or opens its
 * content, and a new keyword discards the loaded items and pagination before reloading page 1.
 */
package com.elvator.dmaudioeditor.module.help;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.HelpDoc;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.models.SeparationModelListFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpDocListFragment extends CommonPageListFragment {

	/**
	 * Returned by getPromptText; child lists receive the tapped parent document's title here.
	 */
	private final String title;
	/**
	 * Sent with every query; while empty, the search command shows its placeholder hint instead of
	 * the keyword.
	 */
	private String keyword = "";
	/**
	 * Both parentId and tag stay null for the root list built by the two-argument constructor.
	 */
	private Integer parentId;
	private String tag;

	public HelpDocListFragment(CommonListActivity activity, String title) {
		super(activity);
		this.title = title;
	}

	public HelpDocListFragment(CommonListActivity activity, String title, Integer parentId, String tag) {
		super(activity);
		this.title = title;
		this.parentId = parentId;
		this.tag = tag;
	}
	
    @Override
    public void fillListView(List<ListItem> listModel) {
		// Root test, e.g. parentId 0 with tag null shows the two commands, while parentId 5 or any
		// non-empty tag hides them.
		if((parentId == null || parentId <= 0) && Fusion.isEmpty(tag)) {
			listModel.add(new CmdListItem(R.string.search, "关键字搜索", keyword.isEmpty() ? "点击输入关键字" : keyword));
			listModel.add(new CmdListItem(R.string.ai_source_separation_models, "AI音源分离" + mActivity.getString(R.string.ai_source_separation_models)));
		}
    	super.fillListView(listModel);
    }

	@Override
	protected void syncItems(int page) {
		// The retry callback asks for the same page again when its flag is true.
		AIMusicHttpMethods.getInstance().queryhelpdoclist(new BaseSubscriber<QueryResponse<HelpDoc>>(getBaseActivity(), "正在获取文档列表", b -> {
			if (b) syncItems(page);
		}) {
			@Override
			protected void onSuccessful(QueryResponse<HelpDoc> t) {
				List<HelpDoc> helpDocs = t.getItems();
				// If the first page of a sub-list holds a single document with content, this list is
				// closed and that content opens directly. A single document with no content, or one
				// found from the root list, is still listed.
				if(page == 1 && helpDocs.size() == 1 && (parentId != null || !Fusion.isEmpty(tag))) {//只有一篇文档时直接打开其内容
					String content = helpDocs.get(0).getContent();
					if(!Fusion.isEmpty(content)) {
						// The list is closed before the content opens, so it is not left behind as
						// a one-row list.
						back();
						content = ToolUtil.removeLyricsMarkers(content);
						ContentDetailEditor.start(mActivity, content, "");
						return;
					}
				}
				List<BaseListItem> items = new ArrayList<>();
				for(HelpDoc doc : helpDocs) {
					items.add(new BaseListItem(doc.getTitle(), doc));
				}
				setItems(items, t.getPage());
			}

			@Override
			protected void onContentNull() {
				// Only child lists close themselves when nothing comes back; the root stays open,
				// and the notice is spoken in both cases.
				if(parentId != null || !Fusion.isEmpty(tag)) {
					HelpDocListFragment.this.back();
				}
				Fusion.syncForceTTS("暂无帮助");
			}
		}, parentId, tag, page, keyword);
	}

	@Override
	protected void onItemClicked(BaseListItem item) {
		HelpDoc doc = (HelpDoc) item.getEntity();
		String content = doc.getContent();
		if(Fusion.isEmpty(content)) {
			// A document without content acts as a folder: a new list opens with its id as
			// parentId and no tag, which makes it a child list.
			mActivity.enter(new HelpDocListFragment(mActivity, doc.getTitle(), doc.getId(), null));
		} else {
			content = ToolUtil.removeLyricsMarkers(content);
			ContentDetailEditor.start(mActivity, content, "");
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdItem) {
		if(cmdItem.cmdStrId == R.string.search) {
			InputDialog.openInput(this, "请输入关键字", keyword, InputType.TYPE_CLASS_TEXT, new Validator() {
				@Override
				public String getLimitString() {
					return "请输入关键字进行搜索";
				}

				@Override
				public int getMaxLength() {
					// Caps the search text at 50 characters on one line.
					return 50;
				}

				@Override
				public boolean isMultiLine() {
					return false;
				}

				@Override
				public String isValid(String text) {
					return null;
				}
			}, str -> {
				// Null input becomes empty and surrounding spaces are trimmed, e.g. " mix "
				// becomes "mix".
				keyword = str == null ? "" : str.trim();
				// Clearing items and currentPagination before asking for page 1 restarts the list
				// with the new keyword instead of continuing the old results.
				items = null;//重新搜索
				currentPagination = null;
				syncItems(1);
			});
		} else if(cmdItem.cmdStrId == R.string.ai_source_separation_models) {
			mActivity.enter(new SeparationModelListFragment(mActivity, null, false, null));
		} else {
			super.onCmdItemClicked(cmdItem);
		}
	}

	@Override
	public String getPromptText() {
		return title;
	}

}
