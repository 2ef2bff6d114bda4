/*
 * Plain ListView whose one addition, setItemsData, installs a new CommonListDfAdapter on every
 * call instead of updating the current one.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elvator.common.ListItem;

import java.util.List;

/**
 * 普通用户模式（无读屏）的列表：普通的ListView，行视图与CommonListView相同。
 */
public class CommonNormalListView extends ListView {

	public CommonNormalListView(Context context) {
		super(context);
	}

	public CommonNormalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonNormalListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setItemsData(List<ListItem> items) {
		setAdapter(new CommonListDfAdapter(getContext(), items));
	}
}
