/*
 * Holds one separation task, with its output files kept as JSON text in filesJson. getFiles and
 * setFiles convert between that text and OutputFile lists through fastjson, and the two describe
 * methods build display labels.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.JSON;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.support.Fusion;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class SeparationTask {

    @Data
    public static class OutputFile {
        private String type;
        private String url;
        private String size;
        private String image;
        private String download;
        private String typeName;

        /**
         * Falls back to the raw type when typeName is null or empty.
         */
        public String getItem() {
            return Fusion.isEmpty(typeName) ? type : typeName;
        }

        public String getDescription() {
            return size;
        }
    }

    private int id;
    private User user;
    private SeparationType separationType;
    private String fileName;
    private String fileSize;
    private String outputFormat;
    private String hash;
    private Date cdate;
    private SeparationTaskStatus status;
    private String errorMessage;
    private String filesJson;
    private Date date;
    private int coin;
    private int duration;

    /**
     * Each call parses filesJson again, so edits to the returned list only persist after being
     * passed back through setFiles.
     */
    public List<OutputFile> getFiles() {
        if (filesJson == null || filesJson.isEmpty()) {
            return null;
        }

        return JSON.parseArray(filesJson, OutputFile.class);
    }

    public void setFiles(List<OutputFile> files) {
        // An empty list is stored as null, so getFiles later returns null rather than an empty
        // list.
        if (files == null || files.isEmpty()) {
            filesJson = null;
        }
        else {
            filesJson = JSON.toJSONString(files);
        }
    }

    public String getItem() {
        return fileName + "，" + fileSize + "，" + duration + "秒";
    }

    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        if (status != null) {
            builder.append(status.getDescription());
        }
        if (builder.length() > 0) {
            builder.append("，");
        }
        // With status done, 5 coins and a type set, this adds "消耗5点币，" and the type name follows.
        // With no type, the comma comes from the following check instead.
        if (status == SeparationTaskStatus.done) {
            builder.append("消耗").append(coin).append("点币").append(separationType != null ? "，" : "");
        }
        if (separationType != null) {
            builder.append(separationType.getName());
        }
        if (builder.length() > 0) {
            builder.append("，");
        }

        // The formatted cdate always comes last, so with null status and type the result is just
        // the date.
        builder.append(TimeUtil.formatDate(cdate));
        return builder.toString();
    }

}
