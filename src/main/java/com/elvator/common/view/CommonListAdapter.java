/*
 * Base adapter whose standard getView delegates to the five-argument variant with cardView and
 * isListInmodify both false. Subclasses therefore supply one row builder plus the styling for
 * selected and unselected rows.
 */
package com.elvator.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * CommonListView适用的Adapter基类
 */
public abstract class CommonListAdapter extends BaseAdapter {

	@Override
	public abstract CommonListItem getItem(int position);

	/**
	 * 获取对应位置处ListItem的视图
	 */
	public abstract View getView(int position, boolean cardView, View convertView,
			ViewGroup parent, boolean isListInmodify);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, false, convertView, parent, false);
	}

	/**
	 * 设置此行为选中状态
	 */
	public abstract void setToSelectedRow(Context context, int position, View row);

	/**
	 * 设置此行为未选中状态
	 */
	public abstract void setToUnselectedRow(Context context, int position, View row);
}
