/*
 * Pairs an equalizer style with its band values, copying the array on construction.
 */
package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.EqualizerStyle;
import com.elvator.support.Fusion;

import lombok.Data;

@Data
public class EqualizerInfo {
	private EqualizerStyle style;
	private int[] values;
	/**
	 * Kept so that frameworks can create an empty instance, because the explicit constructor
	 * suppresses the default one.
	 */
	public EqualizerInfo(){}
	public EqualizerInfo(EqualizerStyle style,int[] values){
		super();
		this.style=style;
		// When Fusion.isEmpty accepts the array, the given reference is stored unchanged.
		if(Fusion.isEmpty(values)) this.values=values;
		else{
			// keep a private copy of the caller's array
			this.values=new int[values.length];
			System.arraycopy(values, 0, this.values, 0, this.values.length);
		}
	}
}
