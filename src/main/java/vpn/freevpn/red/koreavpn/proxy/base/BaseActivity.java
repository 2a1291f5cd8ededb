/*
 * Each activity is registered with the default EventBus from onCreate to onDestroy. A SWITCH_LANG
 * event is delivered on the main thread and calls SwitchLang in every live subclass; other types
 * are ignored. onClassEvent also gives each subclass the @Subscribe method that EventBus requires
 * for register to succeed.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClassEvent(ClassEvent event) {
        if (event.type == ClassEvent.EventType.SWITCH_LANG) {
            SwitchLang();
        }
    }

    // 切换语言后刷新界面文字
    protected abstract void SwitchLang();
}
