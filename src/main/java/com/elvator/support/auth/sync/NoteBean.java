/*
 * Moves one note between a database cursor row, database write values and fastjson serialization
 * for backup files. fromCursor fills every field by column name from the cursor's current row.
 * getContentValues turns the bean back into column values without the id. The shared filter drops
 * the id property whenever fastjson writes the bean.
 */
package com.elvator.support.auth.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;

/**
 * 一条记事。备份文件中不写 id：恢复时按内容与创建时间判断是否已存在。
 */
public class NoteBean {
	public static final SerializeFilter filter = new PropertyFilter() {
		@Override
		public boolean apply(Object object, String name, Object value) {
			// Returning false skips a property, so only the property whose name equals
			// NoteTable._ID is left out.
			return !NoteTable._ID.equals(name);
		}
	};

	private int id;
	private String title;
	private String content;
	private String category;
	private String cdate;
	private String mdate;
	private int del;

	/**
	 * The cursor must already sit on a row; this method neither moves nor closes it.
	 */
	public static NoteBean fromCursor(Cursor cursor) {
		NoteBean bean = new NoteBean();
		bean.id = cursor.getInt(cursor.getColumnIndex(NoteTable._ID));
		bean.title = cursor.getString(cursor.getColumnIndex(NoteTable.TitleColumn));
		bean.content = cursor.getString(cursor.getColumnIndex(NoteTable.ContentColumn));
		bean.category = cursor.getString(cursor.getColumnIndex(NoteTable.CategoryColumn));
		bean.cdate = cursor.getString(cursor.getColumnIndex(NoteTable.CreateDateColumn));
		bean.mdate = cursor.getString(cursor.getColumnIndex(NoteTable.ModifyDateColumn));
		bean.del = cursor.getInt(cursor.getColumnIndex(NoteTable.DeleteColumn));
		return bean;
	}

	public ContentValues getContentValues() {
		// No id is put, so a write through these values never sets the id column.
		ContentValues cv = new ContentValues();
		cv.put(NoteTable.TitleColumn, title);
		// Null content and a null creation date are stored as empty text; title, category and
		// modify date pass through unchanged, null included.
		cv.put(NoteTable.ContentColumn, content == null ? "" : content);
		cv.put(NoteTable.CategoryColumn, category);
		cv.put(NoteTable.CreateDateColumn, cdate == null ? "" : cdate);
		cv.put(NoteTable.ModifyDateColumn, mdate);
		cv.put(NoteTable.DeleteColumn, del);
		return cv;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCdate() {
		return cdate;
	}

	public void setCdate(String cdate) {
		this.cdate = cdate;
	}

	public String getMdate() {
		return mdate;
	}

	public void setMdate(String mdate) {
		this.mdate = mdate;
	}

	public int getDel() {
		return del;
	}

	public void setDel(int del) {
		this.del = del;
	}
}
