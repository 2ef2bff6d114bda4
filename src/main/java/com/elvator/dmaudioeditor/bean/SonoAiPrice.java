/*
 * Pairs a recognizer type with its coin cost; the two-argument constructor leaves channelType
 * unset.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.RecognizerType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SonoAiPrice {
    private RecognizerType type;
    private int coin;
    private Integer channelType;

    public SonoAiPrice(RecognizerType type, int price) {
        this.type = type;
        this.coin = price;
    }
}
