/*
 * Turns a list of standard items into row views for the inherited list adapter. getItemViewType
 * picks one of five layouts from whether an item has an icon, a description or a second
 * description. getView reuses a recycled row only when its tagged wrapper has that same type, then
 * fills the parts by counting down the type number. Items come from a caller's list or are built
 * from string resource ids. setToSelectedRow saves the fonts it replaces in two fields so that the
 * following setToUnselectedRow can put them back.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标配的CommonList适用的Adpater，对应{@link CommonListDfItem}
 *
 */
public class CommonListDfAdapter extends CommonListAdapter {
	/**
	 * 默认列表项视图，仅含有标题
	 */
	public static final int DEFAULT_ITEM_VIEW_BASE = 0;

	/**
	 * 默认列表项视图，含有图标
	 */
	public static final int DEFAULT_ITEM_VIEW_ICON = DEFAULT_ITEM_VIEW_BASE
			+ 1;

	/**
	 * 默认列表项视图，含有描述
	 */
	public static final int DEFAULT_ITEM_VIEW_DES = DEFAULT_ITEM_VIEW_BASE + 2;

	/**
	 * 默认列表项视图，含有图标、描述
	 */
	public static final int DEFAULT_ITEM_VIEW_ICON_DES = DEFAULT_ITEM_VIEW_BASE
			+ 3;

	/**
	 * 默认列表项视图，含有描述2
	 */
	public static final int DEFAULT_ITEM_VIEW_DES_2 = DEFAULT_ITEM_VIEW_BASE + 4;

	/**
	 * 默认列表项布局资源，通过相应的ID来索引
	 */
	protected static final int[] DEFAULT_ITEM_LAYOUTS = {
			R.layout.common_list_item_base, R.layout.common_list_item_icon,
			R.layout.common_list_item_description,
			R.layout.common_list_item_icon_description,
			R.layout.common_list_item_icon_description2 };

	/**
	 * items列表数据
	 */
	protected List<? extends CommonListDfItem> items = null;

	protected LayoutInflater inflater = null;

	/**
	 * 上下文
	 */
	private Context mContext = null;

	/**
	 * 用于标配的CommonList适用的Adpater
	 */
	public CommonListDfAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 用于标配的CommonList适用的Adpater
	 * 
	 * @param context
	 * @param items
	 */
	public CommonListDfAdapter(Context context,
			List<? extends CommonListDfItem> items) {
		this.mContext = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 用于标配的CommonList适用的Adpater<br>
	 * 字符串资源id作为ListItem的id用于识别点击、长按动作的目标对象，对应字符串作为ListItem的显示名字
	 * 
	 * @param context
	 * @param stringIds
	 */
	public CommonListDfAdapter(Context context, int[] stringIds) {
		// Each string resource id becomes both the item id and, through its resolved text, the
		// item title.
		this(context, generateItemsFromResource(context, stringIds));
	}

	/**
	 * 快速设置新的itemsData数据
	 * 
	 * @param itemsData
	 */
	public void setItemsData(List<CommonListDfItem> itemsData) {
		// A null list is ignored and the current items stay in place.
		if (itemsData != null) {
			this.items = itemsData;
		}
	}

	/**
	 * 快速设置新的itemsData数据
	 * 
	 * @param context
	 * @param stringIds
	 */
	public void setItemsData(Context context, int[] stringIds) {
		if (stringIds != null) {
			setItemsData(generateItemsFromResource(context, stringIds));
		}
	}

	/**
	 * 获取资源字符的数组
	 * 
	 * @param context
	 * @param stringIds
	 * @return
	 */
	private static List<CommonListDfItem> generateItemsFromResource(
			Context context, int[] stringIds) {
		List<CommonListDfItem> items = new ArrayList<CommonListDfItem>();
		for (int i = 0; i < stringIds.length; i++) {
			items.add(new CommonListDfItem(stringIds[i], context.getResources()
					.getString(stringIds[i])));
		}

		return items;
	}

	/**
	 * 返回ListItem的个数
	 * 
	 * @return
	 */
	@Override
	public int getCount() {
		// With no list set, the adapter reports zero rows.
		return items != null ? items.size() : 0;
	}

	/**
	 * 获取对应位置处的ListItem
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public CommonListItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * 获取对应位置处ListItem的ID<br>
	 * id是CommonListDfItem.itemId<br>
	 * 用于识别点击、长按动作的目标对象
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public long getItemId(int position) {
		// Returns -1 when position is at or past the end or the slot holds null; otherwise the
		// item's own itemId, not the position.
		if (getCount() > position
				&& items.get(position) != null) {
			return items.get(position).itemId;
		} else {
			return -1;
		}
	}

	/**
	 * 获取ListItem视图的Type Id
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public int getItemViewType(int position) {
		// Numbers work like bits, with 1 for an icon and 2 for a description: 0 is title only, 1
		// icon, 2 description, 3 both. A non-empty second description gives 4 and skips the other
		// checks.
		int id = DEFAULT_ITEM_VIEW_BASE;
		CommonListDfItem item = items.get(position);

		if (item.getCommonDescription2() != null
				&& item.getCommonDescription2().toString().length() != 0) {
			// 含有描述2
			id = DEFAULT_ITEM_VIEW_DES_2;
		} else {
			// Either a drawable or an icon id other than ICON_ID_NOT_SET counts as having an icon.
			if (item.getCommonIcon(mContext) != null
					|| item.getCommonIconId() != CommonListDfItem.ICON_ID_NOT_SET) {
				// 含有图标
				++id;
			}

			// An empty text counts as no description, so a blank string keeps the title-only
			// layout when no icon is set.
			if (item.getCommonDescription() != null
					&& item.getCommonDescription().toString().length() != 0) {
				// 含有描述
				id += DEFAULT_ITEM_VIEW_DES;
			}
		}

		return id;
	}

	/**
	 * 获取对应位置处ListItem的视图
	 * 
	 * @param position
	 * @param cardView
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, boolean cardView, View convertView,
			ViewGroup parent, boolean isListInmodify) {
		View view = convertView;
		// A position past the end returns the convert view untouched, which may be null.
		if (getCount() <= position) {
			return view;
		}
		CommonListDfItemWrapper wrapper = null;

		CommonListDfItem item = items.get(position);

		int curViewType = getItemViewType(position);

		boolean needInflaterView = true;
		// A recycled row must carry the wrapper tag set by this method; only a matching type lets
		// its child views be reused as they are.
		if (view != null) {
			wrapper = (CommonListDfItemWrapper) view.getTag();
			if (wrapper.getViewType() == curViewType) {
				// 与原始视图样式相同
				needInflaterView = false;
			}
		}

		// The type indexes DEFAULT_ITEM_LAYOUTS directly, so the type numbers and the layout order
		// must stay in step.
		if (needInflaterView) {
			// 创建新的视图
			view = inflater.inflate(DEFAULT_ITEM_LAYOUTS[curViewType], parent,
					false);
			wrapper = new CommonListDfItemWrapper(view);
			wrapper.setViewType(curViewType);
			view.setTag(wrapper);
		}

		// Height, background, title and fonts are set every time because a reused row still shows
		// the previous item's values.
		view.getLayoutParams().height = item
				.getItemHeight(mContext);

		// 根据选择状态初始化视图背景
		Drawable drawable = item.getBackground(mContext);
		// 当Item不定义自己背景时采用默认色
		view.setBackgroundDrawable(drawable == null ? CommonListDfItem
				.getDefBackground(mContext) : drawable);

		// 填充标题
		Object titleTemp = item.getTransFormedCommonTitle();
		// The transformed title turns null into an empty string, so toString cannot fail here.
		wrapper.getTitleView().setText(titleTemp.toString());

		// 设置标题字体属性
		CommonListDfItem.Font titleFont = item.getTitleFont(mContext);
		if (titleFont == null) {
			titleFont = CommonListDfItem.getDefTitleFont(mContext);
		}
		setFont(wrapper.getTitleView(), titleFont);

		// 描述2
		if (curViewType == DEFAULT_ITEM_VIEW_DES_2) {
			// Second-description rows replace the height just set with the second height.
			view.getLayoutParams().height = item
					.getItemHeight2(mContext);
			// 含描述2的视图同样含有描述和图标
			curViewType = DEFAULT_ITEM_VIEW_ICON_DES;
			wrapper.getDesView2().setText(item.getCommonDescription2().toString());
			
			CommonListDfItem.Font desFont = item.getDesFont(mContext);
			if (desFont == null) {
				desFont = CommonListDfItem.getDefDesFont(mContext);
			}
			
			setFont(wrapper.getDesView2(), desFont);
		}
		
		// Counting down fills each part: type 3 passes here and becomes 1, then the decrement
		// below leaves 0, so the icon is filled too. Type 2 becomes 0 and the decrement gives -1,
		// so there is no icon. Types 0 and 1 skip the description.
		if (curViewType - DEFAULT_ITEM_VIEW_DES >= 0) {
			curViewType -= DEFAULT_ITEM_VIEW_DES;
			// A null description shows as an empty string, which can happen on a
			// second-description row with no first description.
			wrapper.getDesView().setText(item.getCommonDescription() == null ? ""
					: item.getCommonDescription().toString());
			// 填充描述
			CommonListDfItem.Font desFont = item.getDesFont(mContext);
			if (desFont == null) {
				desFont = CommonListDfItem.getDefDesFont(mContext);
			}

			setFont(wrapper.getDesView(), desFont);
		}

		// 填充图标
		if (--curViewType >= 0) {
			// Reached only for types 1 and 3, including second-description rows turned into type 3
			// above.
			Drawable bmd = null;
			ImageView iconView = wrapper.getIcon();

			if (item.isMultiSelected()) {
				bmd = mContext.getResources().getDrawable(
						R.drawable.multi_selected);
			} else {
				bmd = item.getCommonIcon(mContext);
			}

			if (bmd == null) {
				// The resource id is the fallback. A failed lookup, including ICON_ID_NOT_SET, is
				// swallowed, and the icon is cleared.
				try {
					bmd = mContext.getResources().getDrawable(
							item.getCommonIconId());
				} catch (Resources.NotFoundException exception) {
				}
			}

			// 设置图标
			if (bmd != null) {
				iconView.setImageDrawable(bmd);
			} else {
				iconView.setImageDrawable(null);
			}

			// The icon view's layout size comes from the item's rect, or the shared default square
			// when the item gives none.
			Rect rect = item.getIconSize(mContext);
			rect = (rect == null) ? CommonListDfItem.getDefIconSize(mContext)
					: rect;
			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
			layoutParams.width = rect.width();
			layoutParams.height = rect.height();
		}

		return view;

	}

	/**
	 * 设置此行为未选中状态
	 * 
	 * @param context
	 * @param position
	 * @param row
	 */
	@Override
	public void setToUnselectedRow(Context context, int position, View row) {
		// Restores the fonts saved by setToSelectedRow; a null saved font leaves that text view as
		// it is, because setFont ignores null.
		if (row != null) {
			CommonListDfItemWrapper wrapper = (CommonListDfItemWrapper) row
					.getTag();
			setFont(wrapper.getTitleView(),
					unselectedItemTitleFont);
			setFont(wrapper.getDesView(), unselectedItemDesFont);
			setFont(wrapper.getDesView2(), unselectedItemDesFont);
		}

		// The saved fonts are cleared even when row is null, so each pair serves one select and
		// unselect cycle.
		unselectedItemTitleFont = null;
		unselectedItemDesFont = null;
	}

	/**
	 * Hold the fonts replaced by the last setToSelectedRow, for one row at a time; both
	 * descriptions share one saved font.
	 */
	private CommonListDfItem.Font unselectedItemTitleFont;
	private CommonListDfItem.Font unselectedItemDesFont;

	/**
	 * 设置此行为选中状态
	 * 
	 * @param context
	 * @param position
	 * @param row
	 */
	@Override
	public void setToSelectedRow(Context context, int position, View row) {
		// The item's selected fonts are null by default, so nothing changes and the saved fonts
		// stay null.
		if (row != null) {
			CommonListDfItemWrapper wrapper = (CommonListDfItemWrapper) row
					.getTag();
			CommonListDfItem item = items.get(position);
			CommonListDfItem.Font font = item.getSelectedTitleFont(context);

			unselectedItemTitleFont = setFont(wrapper.getTitleView(), font);
			unselectedItemDesFont = setFont(wrapper.getDesView(), item.getSelectedDesFont(context));
			// When the second description had a font replaced, its old font takes the place of the
			// first description's saved font; setToUnselectedRow then restores both with that one
			// value.
			CommonListDfItem.Font desFont2 = setFont(wrapper.getDesView2(), item.getSelectedDesFont(context));
			if (desFont2 != null) {
				unselectedItemDesFont = desFont2;
			}
		}
	}

	/**
	 * 设置字体属性
	 * 
	 * @param textView
	 * @param font
	 * @return previous font info
	 */
	public CommonListDfItem.Font setFont(TextView textView,
			CommonListDfItem.Font font) {
		CommonListDfItem.Font prefont = null;

		// Nothing changes and null is returned when either the view or the font is missing.
		if (textView != null && font != null) {
			float fsize = textView.getTextSize();
			int ncolor = textView.getTextColors().getDefaultColor();

			// The old size comes from getTextSize in pixels and is set back in pixels, so a saved
			// font round-trips unchanged; only the default text color is kept, not per-state
			// colors.
			prefont = new CommonListDfItem.Font(fsize, ncolor);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
			textView.setTextColor(font.color);
		}

		return prefont;
	}
	
	/**
	 * 返回itemView的数目
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Five layouts give five types, matching type numbers 0 to 4 from getItemViewType.
		return DEFAULT_ITEM_LAYOUTS.length;
	}

}
