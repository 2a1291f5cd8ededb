/*
 * Builds a title-less dialog in code, with a spinner above one line of text, and sends setTitle to
 * that text instead of the hidden window title.
 */
package vpn.freevpn.red.koreavpn.proxy.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class Loading extends Dialog {
    private final TextView tv_title;

    public Loading(Context context) {
        super(context);
        // Must run before setContentView, because the platform only accepts window features before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dp of padding in pixels, e.g. 40 px at density 2.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        tv_title = new TextView(context);
        layout.addView(tv_title);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
    }
}
