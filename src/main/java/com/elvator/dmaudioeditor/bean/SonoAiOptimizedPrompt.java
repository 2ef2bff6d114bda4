/*
 * Carries one prompt in two variants, Chinese and English.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;

@Data
public class SonoAiOptimizedPrompt {
    private String prompt_zh;
    private String prompt_en;
}
