/*
 * A row for a downloadable material. The title, description and entity go to the base row, and the
 * download address is kept alongside them.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description 素材条目
 */
@Data
@NoArgsConstructor
public class MaterialsItem extends BaseListItem {

    public MaterialsItem(String item, String description, Object entity, String downloadUrl) {
        super(item, description, entity);
        this.downloadUrl = downloadUrl;
    }

    private String downloadUrl;
}
