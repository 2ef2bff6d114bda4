/*
 * Lombok data holder pairing a name with a description string.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NameSearch {
    private String name;
    private String desc;
}
