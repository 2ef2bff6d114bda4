/*
 * Holds three string settings with Lombok-generated accessors and no defaults or checks.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class EngineSetting {
  private String bsyKey;
  private String bsyApiSecret;
  private String sunoKey;

}
