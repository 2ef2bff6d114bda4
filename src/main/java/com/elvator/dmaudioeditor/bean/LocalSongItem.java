/*
 * A list row for a local audio file, holding an id, a display name, the file path in data and a
 * time value. The description formats that time after dividing it by 1000. When the spoken text is
 * built with the row's play flag and the app's auto-preview setting both on, the file is previewed
 * through the shared player.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;
import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.io.File;
import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LocalSongItem extends BaseListItem implements Serializable {
    public long id;
    public String displayName;
    public String data;
    public long time;

    //-----------------扩展------------------

    @Override
    public String getItem() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return TimeUtil.formatTimeTask(time / 1000);
    }

    public LocalSongItem(final long id, final String displayName, final String data, final long time) {
        this.id = id;
        // A null display name falls back to the file name of the path, so data must then be
        // non-null.
        this.displayName = displayName == null ? new File(data).getName() : displayName;
        this.data = data;
        this.time = time;
    }

    private void playLocalAudio(String path) {
        // Empty paths, missing files and directories are skipped without playing anything.
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        // The path is passed as both arguments.
        SparkAudioPlayerManager.getInstance().playLocalAudioWithDebounce(path, path);
    }

    @Override
    protected String getSpeakString() {
        // The superclass text is returned unchanged; the preview is only a side effect of building
        // it.
        String item = super.getSpeakString();
        //聚焦时预览
        if (isWithPlay() && AEApplication.getInstance().isAutoPreviewEnabled()) {
            playLocalAudio(data);
        }
        return item;
    }
}
