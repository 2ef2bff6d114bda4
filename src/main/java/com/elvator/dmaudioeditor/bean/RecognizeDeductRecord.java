/*
 * Lombok record of a point change, shown as title, an amount line and a formatted date.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.RecognizerFullType;
import com.elvator.dmaudioeditor.utils.TimeUtil;

import java.util.Date;

import lombok.Data;

@Data
public class RecognizeDeductRecord {
    private int id;
    private int price;
    private String title;
    private Date cdate;
    private int priceId;
    private RecognizerFullType type;

    public String getItem() {
        return title;
    }

    public String getDescription() {
        // Sign picks the wording: positive is spent, zero or negative gained; -5 shows the gained
        // text with 5.
        return (price > 0 ? "消耗" : "获得") + Math.abs(price) + "点币";
    }

    public String getDescription2() {
        return TimeUtil.formatDate(cdate);
    }
}
