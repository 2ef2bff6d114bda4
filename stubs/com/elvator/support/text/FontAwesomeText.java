// Stand-in for the FontAwesomeText view of Android-Bootstrap (an AAR that no registry here serves):
// a TextView that shows the name of the icon it is given instead of drawing the icon font glyph.
package com.elvator.support.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontAwesomeText extends TextView {

    public FontAwesomeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * "fa-music" 显示为 "music"。
     */
    public void setIcon(String faIcon) {
        setText(faIcon.startsWith("fa-") ? faIcon.substring(3) : faIcon);
    }
}
