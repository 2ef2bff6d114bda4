/*
 * Builds the text spoken for a list item from a title prefix, the item text, a description prefix
 * and the description. Bracketed tags are stripped from the item and description unless
 * Fusion.PREF_TTS_LABLE_ENABLED is set.
 */
package com.elvator.support.ui;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

public abstract class BeanListItem extends ListItem{
	
	protected String titlePrefix = "";
	protected String descriptionPrefix = "";
	
	@Override
	protected String getSpeakString() {
		// With empty prefixes, item "Door" and description "Open", this yields "Door,,Open",
		// because getDescriptionTTS already starts with a comma.
		return titlePrefix + getItemTTS()+","+descriptionPrefix+getDescriptionTTS();
	}
	
	protected String getItemTTS() {
		if(Fusion.PREF_TTS_LABLE_ENABLED){
			return getItem(); 
		}else {
			// The pattern removes a bracket holding one letter followed by one or more digits, so
			// "Call[k12] lobby" becomes "Call lobby", while "[12]" and "[ab]" stay.
			return getItem().replaceAll("\\[[a-zA-Z][0-9]{1,}\\]", "");
		}
		
	}
	
	public String getDescriptionTTS(){
		// A null description yields an empty string rather than a comma; any other description
		// gets a leading comma.
		if(getDescription() != null){
			if(Fusion.PREF_TTS_LABLE_ENABLED){
				return ","+getDescription(); 
			}else {
				return ","+getDescription().replaceAll("\\[[a-zA-Z][0-9]{1,}\\]", "");
			}
		}
		return "";
	}

	public String getTitlePrefix() {
		return titlePrefix;
	}

	public void setTitlePrefix(String titlePrefix) {
		this.titlePrefix = titlePrefix;
	}

	public String getDescriptionPrefix() {
		return descriptionPrefix;
	}

	public void setDescriptionPrefix(String descriptionPrefix) {
		this.descriptionPrefix = descriptionPrefix;
	}

}
