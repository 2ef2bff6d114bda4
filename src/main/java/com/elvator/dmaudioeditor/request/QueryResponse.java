/*
 * An ApiResponse holding a list of items and pagination; Lombok generates its accessors.
 */
package com.elvator.dmaudioeditor.request;

import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.push.ApiResponse;

import java.util.List;

import lombok.Data;

@Data
public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private Pagination page;
}
