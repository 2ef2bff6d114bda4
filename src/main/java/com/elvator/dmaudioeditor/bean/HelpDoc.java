package com.elvator.dmaudioeditor.bean;

import java.util.Date;

import lombok.Data;

@Data
public class HelpDoc {
    //文章ID
    private int id;
    //父id
    private int parentId;
    //分类
    private String tag;
    //标题
    private String title;
    //内容
    private String content;
    //添加时间
    private Date cdate;
    //区分文章的类型
    private boolean vs;
    //层级
    private int lv;
}
