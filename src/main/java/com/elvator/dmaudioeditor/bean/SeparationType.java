/*
 * Holds the configuration of one separation task type. List-valued settings are stored as JSON
 * strings, and typed getters and setters convert them with fastjson. A null or empty string reads
 * back as a null list, and a null or empty list is stored as a null string, so an empty list saved
 * and read again comes back as null. The remaining methods build display text for the item label,
 * the price and the remark.
 */
package com.elvator.dmaudioeditor.bean;

import com.alibaba.fastjson.JSON;
import com.elvator.dmaudioeditor.enums.SeparationEnum;
import com.elvator.support.Fusion;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 分割任务类型
 */
@Data
public class SeparationType {
    /**
     * id
     */
    private int id;

    /**
     * 名称
     */
    private String name;

    /**
     * 类型枚举
     */
    private SeparationEnum type;

    /**
     * 类型值
     */
    private String value;

    /**
     * 分割方式
     */
    private int sepType;

    /**
     * 扩展选项1
     */
    private String addOpt1ListJson;

    /**
     * 扩展选项2
     */
    private String addOpt2ListJson;

    /**
     * 输出格式
     */
    private String outputFormatListJson;

    /**
     * 最大文件大小
     */
    private int maxSize;

    /**
     * 最大时长
     */
    private int maxTime;

    /**
     * 最短时长
     */
    private int minTime;

    /**
     * 支持的扩展名
     */
    private String extensionListJson;

    /**
     * 价格
     */
    private int coin;

    /**
     * 创建时间
     */
    private Date cdate;

    private boolean vs;

    /**
     * 描述
     */
    private String remark;

    private int lv;

    /**
     * 获取扩展选项1
     */
    public List<SeparationOption> getAddOpt1List() {
        // Returns null rather than an empty list when nothing is stored, so callers must
        // null-check. Each call parses the string again and returns a new list.
        return addOpt1ListJson == null || addOpt1ListJson.isEmpty() ? null : JSON.parseArray(addOpt1ListJson, SeparationOption.class);
    }

    public void setAddOpt1List(List<SeparationOption> list) {
        // An empty list is stored as null, not as "[]", so a later getAddOpt1List returns null
        // rather than an empty list.
        this.addOpt1ListJson = list == null || list.isEmpty() ? null : JSON.toJSONString(list);
    }

    /**
     * 获取扩展选项2
     */
    public List<SeparationOption> getAddOpt2List() {
        return addOpt2ListJson == null || addOpt2ListJson.isEmpty() ? null : JSON.parseArray(addOpt2ListJson, SeparationOption.class);
    }

    public void setAddOpt2List(List<SeparationOption> list) {
        this.addOpt2ListJson = list == null || list.isEmpty() ? null : JSON.toJSONString(list);
    }

    /**
     * 获取输出格式
     */
    public List<SeparationOutputFormat> getOutputFormatList() {
        return outputFormatListJson == null || outputFormatListJson.isEmpty() ? null : JSON.parseArray(outputFormatListJson, SeparationOutputFormat.class);
    }

    public void setOutputFormatList(List<SeparationOutputFormat> list) {
        this.outputFormatListJson = list == null || list.isEmpty() ? null : JSON.toJSONString(list);
    }

    /**
     * 支持格式
     */
    public List<String> getExtensionList() {
        return extensionListJson == null || extensionListJson.isEmpty() ? null : JSON.parseArray(extensionListJson, String.class);
    }

    public void setExtensionList(List<String> list) {
        this.extensionListJson = list == null || list.isEmpty() ? null : JSON.toJSONString(list);
    }

    public String getItem() {
        // Wraps the enum's description in 【】 brackets before the name; a null type throws
        // NullPointerException here.
        return "【" + this.type.getDescription() + "】" + this.name;
    }

    public String getDescription() {
        if (coin > 0) {
            // The multiplication binds before the string concatenation, so a coin of 3 gives
            // "每分钟消耗30点币" and not "每分钟消耗310点币".
            return "每分钟消耗" + coin * 10 + "点币";
        } else {
            return "免费";
        }
    }

    public String getDescription2() {
        StringBuilder desc = new StringBuilder();
        // Only the remark is appended, so the result is either the remark or an empty string.
        if (!Fusion.isEmpty(remark)) {
            desc.append(remark);
        }
        return desc.toString();
    }

    /**
     * Output format option whose postValue is an int, unlike the String postValue in
     * SeparationOption.
     */
    @Data
    public static class SeparationOutputFormat {
        /**
         * 名称
         */
        private String name;

        /**
         * 值
         */
        private String value;

        /**
         * 传输值
         */
        private int postValue;
    }

    @Data
    public static class SeparationOption {
        /**
         * 名称
         */
        private String name;

        /**
         * 值
         */
        private String value;

        /**
         * 传输值
         */
        private String postValue;
    }

}
