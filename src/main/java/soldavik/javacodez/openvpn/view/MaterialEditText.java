/*
 * An AppCompatEditText that adds nothing; its two-argument constructor lets layouts inflate it
 * from XML.
 */
package soldavik.javacodez.openvpn.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MaterialEditText extends AppCompatEditText {
    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
