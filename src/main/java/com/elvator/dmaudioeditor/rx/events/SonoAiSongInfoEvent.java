/*
 * Lombok data holder pairing a song id with its share and collection flags; the all-args
 * constructor takes them in id, share, collection order.
 */
package com.elvator.dmaudioeditor.rx.events;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SonoAiSongInfoEvent {

    private Long id;

    private boolean share;

    private boolean collection;

}
