/*
 * Message dialog built from the dialog_system layout: the caller sets title and message, supplies
 * the confirm action through setClick and may remove the close button, which only dismisses.
 */
package vpn.freevpn.red.koreavpn.proxy.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;

/**
 * 提示对话框：标题、内容、确认按钮(setClick)和关闭按钮
 */
public class SystemDialog extends Dialog {
    private final TextView tv_title, tv_message, tv_confirm, tv_close;

    public SystemDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_system);
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_close = findViewById(R.id.tv_close);
        // Button labels are looked up once, in the language active when the dialog is built.
        tv_confirm.setText(LanguageUtil.getString("k229"));
        tv_close.setText(LanguageUtil.getString("k230"));
        // Confirm gets no listener here, so tapping it does nothing until setClick is called.
        tv_close.setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        tv_title.setText(title);
        tv_title.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        tv_message.setText(message);
    }

    // 确认按钮的点击事件
    public void setClick(View.OnClickListener listener) {
        tv_confirm.setOnClickListener(listener);
    }

    /**
     * Takes the close button out of the layout (GONE, not just hidden); NetworkTest expects this
     * on a forced update.
     */
    public void hideClose() {
        tv_close.setVisibility(View.GONE);
    }
}
