/*
 * Lombok @Data holder for an app update record, with generated accessors, equals and hashCode.
 */
package com.elvator.dmaudioeditor.bean.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DMAppUpdateInfo {
    private int id;
    private int vc;
    private String url;
    private String note;
    private boolean forced;
    private Date cdate;
}
