// Stand-in for the vendor widget library's ActionBarEx (huawei.android.widget): shows or hides
// the toolbar's navigation (start) and menu (end) icons.
package huawei.android.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toolbar;

public final class ActionBarEx {
    private ActionBarEx() {
    }

    public static void setStartIcon(ActionBar actionBar, Toolbar toolbar, boolean isVisible, Drawable icon,
        View.OnClickListener listener) {
        toolbar.setNavigationIcon(isVisible ? icon : null);
        toolbar.setNavigationOnClickListener(listener);
    }

    public static void setEndIcon(ActionBar actionBar, Toolbar toolbar, boolean isVisible, Drawable icon,
        View.OnClickListener listener) {
        if (!isVisible) {
            toolbar.getMenu().clear();
        }
    }
}
