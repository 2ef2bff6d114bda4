/*
 * List row for a task, holding a title, a numeric tag, info, an id, a description and an optional
 * JSON payload. It maps these to the title and description text that BaseListItem callers read.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.JSONObject;
import com.elvator.support.Fusion;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper false, equals and hashCode compare only this class's fields, so rows that differ
 * only in inherited state count as equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class TaskItem extends BaseListItem {
    // 显示的名字
    private String title;
    private int tag;
    private String info;
    //任务id
    private String id;
    //任务描述
    private String descrip;
    private JSONObject sunoData;

    public TaskItem() {
    }

    public TaskItem(String title, int tag, String info) {
        this.title = title;
        this.tag = tag;
        this.info = info;
    }

    public TaskItem(String id, String title, int tag, String info, String descrip) {
        this.id = id;
        this.title = title;
        this.tag = tag;
        this.info = info;
        this.descrip = descrip;
    }

    /**
     * Same as the five-argument constructor, but it also stores the given JSON object itself.
     */
    public TaskItem(String id, String title, int tag, String info, String descrip, JSONObject data) {
        this.id = id;
        this.title = title;
        this.tag = tag;
        this.info = info;
        this.descrip = descrip;
        this.sunoData = data;
    }

    @Override
    public String getItem() {
        return title;
    }

    /**
     * Returns descrip when it is non-empty. Otherwise tag 3 gives 点击下载 and any other tag gives
     * 点击查看; for example, a null descrip with tag 0 yields 点击查看.
     */
    @Override
    public String getDescription() {
        if (!Fusion.isEmpty(descrip)) {
            return descrip;
        }
        if (tag == 3) {
            return "点击下载";
        } else {
            return "点击查看";
        }
    }
}
