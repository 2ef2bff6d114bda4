// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// a column (sub-category) of the online materials service.
package com.huawei.hms.audioeditor.sdk.materials.bean;

import java.util.List;

public class MaterialsCutColumn {
    private String columnId;
    private String columnName;
    private List<MaterialsCutColumn> children;

    public String getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public List<MaterialsCutColumn> getChildren() {
        return children;
    }
}
