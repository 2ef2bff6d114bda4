package com.elvator.support.auth.syncv1;

import com.elvator.support.Fusion;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.BeanListItem;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Describes one server-side backup entry shown in a list. getItem gives the backup time as its
 * label, and getDescription gives the file size and, optionally, the backup device.
 */
public class SyncFile extends BeanListItem {

	private int id;
	private int accountid;
	private long filesize;
	/**
	 * Backup time. getItem calls getTime on it, so it must be set before the entry is displayed.
	 */
	private Date ldate;
	private String syncType;
	private String vendorCnName;
	private String model;
	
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
		return MessageFormat.format("{0}备份", 
			Formatter.formatShortDateTime(ldate.getTime())
		);
	}

	@Override
	protected String getDescription() {
		// The device suffix is added only when vendorCnName is non-empty, but the text it shows is
		// model.
		return MessageFormat.format("文件大小:{0}{1}", 
			Formatter.formatSize(filesize), 
			Fusion.isEmpty(vendorCnName) ? "" : ",备份设备:" + model
		);
	}

}
