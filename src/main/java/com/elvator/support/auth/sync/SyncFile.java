/*
 * Holds one backup record from the server's backup list and shows it as a list entry. The list
 * screens show getItem as the title and getDescription as the detail line; for example a 2 KB
 * backup made on a named device reads as its size followed by ",备份设备:" and the device name.
 */
package com.elvator.support.auth.sync;

import com.elvator.support.Fusion;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.BeanListItem;

import java.text.MessageFormat;
import java.util.Date;

public class SyncFile extends BeanListItem {

	private int id;
	private int accountid;
	private long filesize;
	private Date ldate;
	private String vendorCnName;
	private String model;
	private String syncType;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getAccountid() {
		return accountid;
	}
	public void setAccountid(int accountid) {
		this.accountid = accountid;
	}

	public long getFilesize() {
		return filesize;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public Date getLdate() {
		return ldate;
	}
	public void setLdate(Date ldate) {
		this.ldate = ldate;
	}
	public String getSyncType() {
		return syncType;
	}
	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}
	public String getVendorCnName() {
		return vendorCnName;
	}
	public void setVendorCnName(String vendorCnName) {
		this.vendorCnName = vendorCnName;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	@Override
	public String getItem() {
		// Formats the backup time with Formatter.formatShortDateTime and appends "备份"; ldate has
		// to be set before this is called, since a null date throws here.
		return MessageFormat.format("{0}备份", Formatter.formatShortDateTime(ldate.getTime()));
	}
	@Override
	protected String getDescription() {
		// The device suffix is added only when vendorCnName is not empty, otherwise the line ends
		// with the formatted file size.
		return MessageFormat.format("文件大小:{0}{1}", Formatter.formatSize(filesize), 
				Fusion.isEmpty(vendorCnName) ? "" : ",备份设备:" + vendorCnName);
	}

}
