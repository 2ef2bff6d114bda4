/*
 * Response pairing an API key with a list of per-type prices.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SonoAiPriceResp {
    private String apiKey;
    private List<SonoAiPrice> prices;
}
