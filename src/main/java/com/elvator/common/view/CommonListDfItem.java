package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.speaker.Readable;

/**
 * 标配对应CommonList的数据Item对象<br>
 * CommonListAdapter的主要数据单元
 *
 */
public class CommonListDfItem extends CommonListItem {
	/**
	 * 图标资源id没有被设置的id
	 */
	public static final int ICON_ID_NOT_SET = -1;
	
	/**
	 * id没有被设置的id
	 */
	public static final int ID_NOT_SET = -1;
	
	/**
	 * 图标缺省值
	 */
	public static final int ICON_ID_DEFAULT = R.drawable.ind_unread;

	/**
	 * 唯一id<br>
	 * 用于识别点击、长按事件的目标对象<br>
	 * 由CommonListDfAdapter的getItemId(int)返回<br>
	 * 
	 */
	public int itemId = -1;
	
	/**
	 * 标题数据
	 */
	private Object title = null;

	/**
	 * 描述数据
	 */
	private Object description;

	/**
	 * 描述数据2
	 */
	private Object description2;

	/**
	 * 图标资源id
	 */
	private int iconId = -1;

	/**
	 * 图标
	 */
	private Drawable icon = null;
	
	/**
	 * 是否需要切换
	 */
	private boolean switchable = false;
	
	/**
	 * 当前处于Off状态还是On状态
	 */
	private boolean switchOnOff = false;
	
	/**
	 * 此项是否可点击
	 */
	private boolean clickable = true;

	/**
	 * 此项是否可以长按
	 */
	private boolean longClickable = false;

	/**
	 * 此项是否可以勾选
	 */
	private boolean multiSelectable = false;
	
	/**
	 * 此项是否可以被选择
	 */
	private boolean selectable = false;
	
	/**
	 * 此项是否当前被选择
	 */
	private boolean selected = false;

	/**
	 * 此项是否在多选模式下被勾选了
	 */
	private boolean isMultiSelected = false;
	
	/** 标配缺省背景色 */
	private static Drawable def_bg = null;

	/** 标配缺省标题字体信息 */
	private static Font def_title_font = null;

	/** 标配缺省描述字体信息 */
	private static Font def_des_font = null;

	/** 标配缺省图标大小 */
	private static Rect def_icon_size = null;

	/**
	 * 默认构造函数
	 */
	public CommonListDfItem() {
		
	}

	/**
	 * @param itemId 唯一id
	 * @param title 标题数据
	 * @param description 描述数据
	 * @param iconId 图标资源id
	 * @param icon 图标
	 * @param readable 可朗读接口（null代表采用默认朗读）
	 */
	public CommonListDfItem(int itemId, Object title, Object description,
			int iconId, Drawable icon, Readable readable) {
		super(readable);
		// The title goes through setCommonTitle, so a null title is stored as "".
		this.itemId = itemId;
		setCommonTitle(title);
		this.description = description;
		this.iconId = iconId;
		this.icon = icon;
	}

	/**
	 * @param itemId 唯一id
	 * @param title 标题数据
	 * @param description 描述数据
	 * @param description2 描述数据2
	 * @param iconId 图标资源id
	 * @param icon 图标
	 * @param readable 可朗读接口（null代表采用默认朗读）
	 */
	public CommonListDfItem(int itemId, Object title, Object description, Object description2,
	                        int iconId, Drawable icon, Readable readable) {
		super(readable);
		this.itemId = itemId;
		setCommonTitle(title);
		this.description = description;
		this.description2 = description2;
		this.iconId = iconId;
		this.icon = icon;
	}

	/**
	 * 用于只有标题数据的CommonListDfItem
	 * 
	 * @param itemId 唯一id
	 * @param title 标题数据
	 */
	public CommonListDfItem(int itemId, Object title) {
		// -1 here is ICON_ID_NOT_SET.
		this(itemId, title, null, -1, null, null);
	}
	
	/**
	 * 简单用于具有标题、描述、图标的array构建数据的构造方法
	 * 
	 * @param itemId 唯一id
	 * @param title 标题数据
	 * @param description 描述数据
	 * @param iconId 图标资源id
	 * @param icon 图标
	 */
	public CommonListDfItem(int itemId, Object title, Object description,
			int iconId, Drawable icon) {
		this(itemId, title, description, iconId, icon, null);
	}

	/**
	 * 用户可以自定义Item的背景色
	 * 
	 * @param context
	 * @return
	 */
	public Drawable getBackground(Context context) {
		// Subclasses may override this. A null return makes the adapter use getDefBackground.
		return getDefBackground(context);
	}

	/**
	 * 获得缺省背景
	 * 
	 * @param context
	 * @return
	 */
	public static Drawable getDefBackground(Context context) {
		// The default is cached in a static field shared by all items. It is built from the first
		// context and the theme current at that call. If the theme matches neither value, it stays
		// null, and null is returned.
		if (def_bg == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				def_bg = new ColorDrawable(context.getResources().getColor(
						R.color.common_list_item_bg_normal));
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				def_bg = new ColorDrawable(context.getResources().getColor(
						R.color.common_list_item_bg_normal_2));
			}
		}
		return def_bg;
	}

	/**
	 * 重置缺省属性
	 */
	public static void resetDefBackground() {
		// This clears the background and both fonts so they are rebuilt for a new theme. The icon
		// size stays cached.
		def_bg = null;
		def_des_font = null;
		def_title_font = null;
	}

	/**
	 * 获取图标尺寸
	 * 
	 * @param context
	 * @return
	 */
	public Rect getIconSize(Context context) {
		return getDefIconSize(context);
	}

	/**
	 * 获取缺省图标尺寸
	 * 
	 * @param context
	 * @return
	 */
	public static Rect getDefIconSize(Context context) {
		if (def_icon_size == null) {
			// This gives a square at the origin: a size of 48 px yields Rect(0,0,48,48), width and
			// height 48.
			int size = context.getResources().getDimensionPixelSize(
					R.dimen.common_list_icon_size);
			def_icon_size = new Rect(0, 0, size, size);
		}
		return def_icon_size;
	}

	/**
	 * 获得标题字体信息
	 * 
	 * @param context
	 * @return
	 */
	public Font getTitleFont(Context context) {
		return getDefTitleFont(context);
	}

	/**
	 * 获得缺省标题字体信息
	 * 
	 * @param context
	 * @return
	 */
	public static Font getDefTitleFont(Context context) {
		if (def_title_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				// The pixel size is stored as float; the adapter applies it in pixels. Both themes
				// use the same size dimension and differ only in color.
				float size = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_title_size_normal);
				int color = context
						.getResources()
						.getColor(R.color.common_list_item_title_color_normal);
				def_title_font = new Font(size, color);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float size = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_title_size_normal);
				int color = context
						.getResources()
						.getColor(
								R.color.common_list_item_title_color_normal_2);
				def_title_font = new Font(size, color);
			}
		}
		return def_title_font;
	}

	/**
	 * 获得描述字体信息
	 * 
	 * @param context
	 * @return
	 */
	public Font getDesFont(Context context) {
		return getDefDesFont(context);
	}

	/**
	 * 获得缺省描述字体信息
	 * 
	 * @param context
	 * @return
	 */
	public static Font getDefDesFont(Context context) {
		if (def_des_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				// As with the title, only the color differs between the themes.
				float size = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_des_size_normal);
				int color = context
						.getResources()
						.getColor(R.color.common_list_item_des_color_normal);
				def_des_font = new Font(size, color);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float size = context
						.getResources()
						.getDimensionPixelSize(
								R.dimen.common_list_item_des_size_normal);
				int color = context
						.getResources()
						.getColor(R.color.common_list_item_des_color_normal_2);
				def_des_font = new Font(size, color);
			}
		}
		return def_des_font;
	}

	/**
	 * 获取每一行的高度
	 * 
	 * @param context
	 * @return
	 */
	public int getItemHeight(Context context) {
		return getDefItemHeight(context);
	}
	
	/**
	 * 获取含有描述2的行的高度
	 * 
	 * @param context
	 * @return
	 */
	public int getItemHeight2(Context context) {
		// Rows with description2 use a separate height dimension.
		return context.getResources().getDimensionPixelSize(
				R.dimen.common_list_item_height2);
	}
	
	/**
	 * 获取缺省的每一行的高度
	 * 
	 * @param context
	 * @return
	 */
	public static int getDefItemHeight(Context context) {
		return context.getResources().getDimensionPixelSize(
				R.dimen.common_list_item_height);
	}

	/**
	 * 获取标题数据
	 * 
	 * @return
	 */
	public Object getCommonTitle() {
		return title;
	}

	/**
	 * 获取朗读的标题
	 * 
	 * @return
	 */
	public Object getTransFormedCommonTitle() {
		Object obj = getCommonTitle();
		// This never returns null.
		obj = (obj == null ? "" : obj);

		return obj;
	}
	
	/**
	 * 设置标题数据
	 * 
	 * @param title
	 */
	public void setCommonTitle(Object title) {
		// A null title is stored as "", so the title is never null afterward.
		this.title = (title == null ? "" : title);
	}

	/**
	 * 获取描述数据
	 * 
	 * @return
	 */
	public Object getCommonDescription() {
		return description;
	}

	/**
	 * 设置描述数据
	 * 
	 * @param description
	 */
	public void setCommonDescription(Object description) {
		this.description = description;
	}

	/**
	 * 获取描述数据2
	 *
	 * @return
	 */
	public Object getCommonDescription2() {
		return description2;
	}

	/**
	 * 设置描述数据2
	 *
	 * @param description2
	 */
	public void setCommonDescription2(Object description2) {
		this.description2 = description2;
	}

	/**
	 * 获取图标id
	 * 
	 * @return
	 */
	public int getCommonIconId() {
		return iconId;
	}

	/**
	 * 设置图标id
	 * 
	 * @param iconId
	 */
	public void setCommonIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * 获取图标
	 * 
	 * @param context
	 * 
	 * @return
	 */
	public Drawable getCommonIcon(Context context) {
		// The base returns the stored drawable and ignores the context.
		return icon;
	}
	
	/**
	 * 设置图标资源
	 * 
	 * @param icon
	 */
	public void setCommonIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * 获取朗读文本（标配）
	 * 
	 * @param context
	 * @return
	 */
	@Override
	protected String getDfCommonSpeakString(Context context) {
		Resources resources = context.getResources();
		Object obj = null;
		String spark = resources
				.getString(R.string.speaker_separator_short);

		// The spoken text is title + separator + description. A missing description becomes "", so
		// "A" with no description still gives "A" plus the separator.
		obj = getCommonDescription();

		obj = (obj == null ? "" : obj);
		return getTransFormedCommonTitle().toString() + spark + obj;
	}

	/**
	 * 是否可切换<br>
	 * 真表示可以进行On-OFF的切换<br>
	 * 一般用于用户设置的开关（e.g.闹钟开关）
	 * 
	 * @return the switchable
	 */
	public boolean isSwitchable() {
		return switchable;
	}

	/**
	 * @param switchable the switchable to set
	 */
	public void setSwitchable(boolean switchable) {
		this.switchable = switchable;
	}

	/**
	 * @return the switchOnOff
	 */
	public boolean isSwitchOnOff() {
		return switchOnOff;
	}

	/**
	 * @param switchOnOff the switchOnOff to set
	 */
	public void setSwitchOnOff(boolean switchOnOff) {
		this.switchOnOff = switchOnOff;
	}

	/**
	 * @return the clickable
	 */
	public boolean isClickable() {
		return clickable;
	}

	/**
	 * @param clickable the clickable to set
	 */
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/**
	 * @return the longClickable
	 */
	public boolean isLongClickable() {
		return longClickable;
	}

	/**
	 * @param longClickable the longClickable to set
	 */
	public void setLongClickable(boolean longClickable) {
		this.longClickable = longClickable;
	}

	/**
	 * @return the selectable
	 */
	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * @param selectable the selectable to set
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * 是否在多选模式
	 * 
	 * @return
	 */
	public boolean isInMultiMode() {
		// Multi mode follows the selectable flag, not multiSelectable.
		return isSelectable();
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		// A multi-selected item also counts as selected.
		return selected || isMultiSelected;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return the multiSelectable
	 */
	public boolean isMultiSelectable() {
		return multiSelectable;
	}

	/**
	 * @param multiSelectable the multiSelectable to set
	 */
	public void setMultiSelectable(boolean multiSelectable) {
		this.multiSelectable = multiSelectable;
	}

	/**
	 * @return the isMultiSelected
	 */
	public boolean isMultiSelected() {
		return isMultiSelected;
	}

	/**
	 * @param isMultiSelected the isMultiSelected to set
	 */
	public void setMultiSelected(boolean isMultiSelected) {
		this.isMultiSelected = isMultiSelected;
	}

	/** 标配字体使用类 */
	public static class Font {
		/** 标配字体大小 */
		protected float size;

		/** 标配字体颜色 */
		protected int color;

		/**
		 * 标配字体类
		 * @param size
		 * @param color
		 */
		public Font(float size, int color) {
			this.size = size;
			this.color = color;
		}
	}

	/**
	 * 个性化输出选中条目描述的字体
	 *
	 * @param context
	 * @return 字体
	 */
	public Font getSelectedDesFont(Context context) {
		// Null tells the adapter to leave the description font unchanged on selection; override to
		// restyle it.
		return null;
	}

	/**
	 * 个性化输出选中条目标题的字体
	 *
	 * @param context
	 * @return 字体
	 */
	public Font getSelectedTitleFont(Context context) {
		// Null tells the adapter to leave the title font unchanged on selection.
		return null;
	}

}
