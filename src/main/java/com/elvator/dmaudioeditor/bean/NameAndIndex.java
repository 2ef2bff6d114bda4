/*
 * Lombok data holder pairing a name with an int index.
 */
package com.elvator.dmaudioeditor.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NameAndIndex {
    private String name;
    private int index;
}
