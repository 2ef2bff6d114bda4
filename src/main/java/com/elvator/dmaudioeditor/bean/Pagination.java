/*
 * Lombok holder for page number, page size, a has-next flag and a total.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Pagination {
    private int page;
    private int pageSize;
    private boolean hasNext;
    private int total;
    public Pagination(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    /**
     * Derived, not stored: pages count from 1, so page 1 gives false and page 2 gives true.
     */
    public boolean isHasPrev() {
        return page > 1;
    }
}
