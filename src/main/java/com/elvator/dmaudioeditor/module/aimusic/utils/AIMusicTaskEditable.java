/*
 * Contract for fragments that refill their inputs from a saved request.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

public interface AIMusicTaskEditable {

    void restoreFromRequestBody(String requestBodyString);
}
