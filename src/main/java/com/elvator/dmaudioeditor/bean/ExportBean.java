/*
 * Carries export progress, an error message and a file path, filled through constructors or Lombok
 * setters.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class ExportBean {
  private long progress;
  private String errorMsg;
  private String filePath;
  /**
   * Needed explicitly because the other constructors remove the implicit no-arg one.
   */
  public ExportBean(){}
  /**
   * filePath stays null with this constructor.
   */
  public ExportBean(long progress,String errorMsg){
    super();
    this.progress=progress;
    this.errorMsg=errorMsg;
  }
  public ExportBean(long progress,String errorMsg,String filePath){
    super();
    this.progress=progress;
    this.errorMsg=errorMsg;
    this.filePath=filePath;
  }
}
