/*
 * Lombok @Data generates accessors, equals, hashCode and toString for one chat message record with
 * its token counts.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.Date;

import lombok.Data;

@Data
public class BroadcastDramaChatMessage {
  /**
   * 角色
   */
  private String role;
  /**
   * 消息内容
   */
  private String content;
  /**
   * Lombok's generated accessors return and store this mutable Date without copying.
   */
  private Date createTime;
  /**
   * 输入tokens
   */
  private int promptTokens;
  /**
   * 输出tokens
   */
  private int completionTokens;
  /**
   * 总tokens
   */
  private int totalTokens;
  private int coins;

}
