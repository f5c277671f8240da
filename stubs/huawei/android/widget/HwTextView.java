// Stand-in for the vendor widget library's HwTextView (huawei.android.widget): a plain TextView.
package huawei.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HwTextView extends TextView {
    public HwTextView(Context context) {
        super(context);
    }

    public HwTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
