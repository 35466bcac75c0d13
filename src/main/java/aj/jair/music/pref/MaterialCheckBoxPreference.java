/*
 * A checkbox widget that tints itself with the widget color held by the material dialogs
 * ThemeSingleton. Each of the three constructors runs the framework constructor first and then
 * initDecoration, so the tint is applied however the view is created or inflated.
 */
package aj.jair.music.pref;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;

public class MaterialCheckBoxPreference extends AppCompatCheckBox {

    public MaterialCheckBoxPreference(Context context) {
        super(context);
        initDecoration();
    }

    public MaterialCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDecoration();
    }

    public MaterialCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDecoration();
    }

    private void initDecoration() {
        // The color is read once, at construction, so a later change to ThemeSingleton does not
        // retint a box that already exists.
        MDTintHelper.setTint(this, ThemeSingleton.get().widgetColor);
    }

}
