/*
 * List item for a directory of videos, collecting LocalSongItem entries and showing its path and
 * count.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.ArrayList;

import lombok.Data;

@Data
public class VideosDir extends BaseListItem{
	
	private String dir = null;
	public ArrayList<LocalSongItem> dirSongs = new ArrayList<LocalSongItem>();
	
	public VideosDir()
	{
	}
	
	public VideosDir(String dirName)
	{
		this.dir = dirName;
	}
	
	public void addSongItem(LocalSongItem m_songItem) {
		dirSongs.add(m_songItem);
	}

	@Override
	public String getItem() {
		// "/mnt/sdcard/x" shows as "/sdcard/x". dir must be set first, since the no-arg
		// constructor leaves it null.
		if (dir.startsWith("/mnt/")) {
			return dir.substring(4, dir.length());
		} else {
			return dir;
		}
	}
	
	@Override
	public String getDescription()
	{
		return "共" + dirSongs.size() + "个视频";
	}
	
	public String getPath()
	{
		return dir;
	}
	
}
