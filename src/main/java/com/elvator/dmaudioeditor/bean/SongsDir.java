/*
 * Groups local songs found under one directory path for display in a list. Songs are appended one
 * at a time, the label shows the path, and the description reports the song count.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.ArrayList;

import lombok.Data;

@Data
public class SongsDir extends BaseListItem {
    private String dir=null;
    /**
     * 文件夹音乐
     */
    public ArrayList<LocalSongItem> dirSongs=new ArrayList<>();

    public SongsDir(){
    }

    public SongsDir(String dir){
        super();
        this.dir=dir;
    }

   public void addSongItem(LocalSongItem song){
        dirSongs.add(song);
   }

    @Override
    public String getItem() {
        // Throws NullPointerException if the no-argument constructor left dir null.
        if(dir.startsWith("/mnt/")){
            // Cuts the four characters "/mnt" and keeps the slash after them, so
            // "/mnt/sdcard/Music" becomes "/sdcard/Music".
            return dir.substring(4,dir.length());
        }
        return dir;
    }

    @Override
    public String getDescription() {
        return "共"+dirSongs.size()+"首歌曲";
    }

    public String getPath() {
        return dir;
    }
}
