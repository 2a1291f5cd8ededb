/*
 * Shows the consent screen: a sentence whose Privacy and Terms words open web pages in the
 * browser, plus accept and exit actions. Accepting stores key.has_accept_continue as 1, the flag
 * SplashActivity.toHome reads to go straight to MainActivity, then opens MainActivity and closes
 * this screen.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.base.BaseActivity;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;

public class AgreeActivity extends BaseActivity {

    private TextView privacyTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        privacyTv = findViewById(R.id.tv_privacy);
        setPrivacyText();
    }

    /**
     * 权限信息变成可点击的，设置不同的点击效果
     */
    void setPrivacyText() {
        // The span offsets index this literal: 37 to 44 covers exactly Privacy, and 48 to 54
        // covers the space before Terms plus Terms, ending at the text length of 54. Editing the
        // sentence means recomputing both ranges.
        SpannableStringBuilder spannableString = new SpannableStringBuilder("For more information,Please read our Privacy and Terms");
        //设置点击事件
        spannableString.setSpan(new TextClick(1), 48, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextClick(0), 37, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置跳转链接
        privacyTv.setMovementMethod(LinkMovementMethod.getInstance());
        // The LinkMovementMethod set just before this is what routes touches to the ClickableSpan
        // objects; without it the links would draw but not respond.
        privacyTv.setText(spannableString);
    }

    private class TextClick extends ClickableSpan {


        /**
         * 0 opens the privacy page; every other value opens the terms page.
         */
        private int clickType = 0;


        public TextClick(int clickType) {

            this.clickType = clickType;
        }

        @Override
        public void onClick(@NonNull View widget) {
            //点击事件处理
            Log.e("AA", "click type:" + clickType);
            if (clickType == 0) {
                //隐私协议
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://app-site.example/koreavpn/privacy.html");
                intent.setData(content_url);
                startActivity(intent);
            } else {
                //使用条款
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://app-site.example/koreavpn/terms.html");
                intent.setData(content_url);
                startActivity(intent);
            }
        }


        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            //设置颜色
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    private void toHome() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // finish removes the consent screen so Back from MainActivity does not return to it.
        finish();
    }




    public void doAccept(View view) {
        // Persisted before navigating so the next launch skips this screen.
        SPUtil.putInt("key.has_accept_continue", 1);
        Log.e("accept", "set has_accept_continue 1");
        toHome();
    }


    public void doExit(View view) {
        // Ends the whole process with status 0 rather than just closing the activity.
        System.exit(0);
    }


    @Override
    protected void SwitchLang() {

    }

}
