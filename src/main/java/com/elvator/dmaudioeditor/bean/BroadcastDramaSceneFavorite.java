/*
 * Lombok @Data gives this saved scene record of ids, text and timestamps its generated accessors
 * and equality.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.Date;

import lombok.Data;

@Data
public class BroadcastDramaSceneFavorite {
  private int id;
  private String sceneType;
  private String title;
  private String content;
  private Date createTime;
  private Date updateTime;
}
