/*
 * Lists the languages found in LanguageUtil's config text and switches the app language when one
 * is tapped. onCreate fills the list with the stored choice marked selected and loads a banner ad.
 * A tap asks LanguageUtil to load the new language. Then, on the UI thread, it saves the code,
 * clears the saved line name and icon, posts a SWITCH_LANG event on EventBus, and redraws the list
 * and title in the new language.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.ad.ADUtil;
import vpn.freevpn.red.koreavpn.proxy.adapter.BaseAdapter;
import vpn.freevpn.red.koreavpn.proxy.adapter.LanguageAdapter;
import vpn.freevpn.red.koreavpn.proxy.base.BaseActivity;
import vpn.freevpn.red.koreavpn.proxy.base.ClassEvent;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanLanguage;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;

public class LanguageActivity extends BaseActivity {


    // 语言列表
    private RecyclerView languageRecycle;
    private List<BeanLanguage> languageList;

    private LanguageAdapter adapter;

    private String lang = "";

    private FrameLayout adContent;

    private TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // findIds must run first because it assigns adContent, which initAd passes to the banner.
        findIds();
        initAd();

    }



    private void findIds() {
        adContent = findViewById(R.id.ad_content);
        titleTv = findViewById(R.id.tv_title);
        titleTv.setText(LanguageUtil.getString("k243"));
        findViewById(R.id.tv_back).setOnClickListener(v -> finish());
        languageList = new ArrayList<>();

        lang = SPUtil.getString("key.language", "US");

        Log.e("Lang", "lang:" + lang);
        languageRecycle = findViewById(R.id.rv_lang);


        LinearLayoutManager manager = new LinearLayoutManager(LanguageActivity.this);
        languageRecycle.setLayoutManager(manager);

        // The config text must be a JSON array of objects with langKey and langName; for example
        // [{"langKey":"us","langName":"English"}] yields one row.
        String config = LanguageUtil.getInstance().getLanguageTxt("config");
        try {
            JSONArray array = new JSONArray(config);
            for (int i = 0; i < array.length(); i++) {
                JSONObject tmp = array.getJSONObject(i);
                BeanLanguage bean = new BeanLanguage();
                // Keys are lowercased so they match the lowercased code saved on a tap and
                // compared in the reselect loop.
                bean.setKey(tmp.getString("langKey").toLowerCase());
                bean.setName(tmp.getString("langName"));
                // Compares the lowercased stored code with langKey as written in the config, so a
                // stored US marks the row whose langKey is us.
                bean.setSelected(lang.toLowerCase().equals(tmp.getString("langKey")));
                languageList.add(bean);
            }
            adapter = new LanguageAdapter(this, languageList);
            adapter.setItemClickListener(itemClickListener);
            languageRecycle.setAdapter(adapter);
        } catch (JSONException e) {
            Log.e("Language", "多语言数据错误");
            e.printStackTrace();
        }

    }


    @Override
    protected void SwitchLang() {

    }


    private BaseAdapter.OnItemClickListener<BeanLanguage> itemClickListener = model -> {
        String nextType = model.getKey();
        LanguageUtil.getInstance().setLanguage(nextType, rel -> {
            SPUtil.putString("key.language", nextType);
            // View updates are posted to the UI thread whichever thread LanguageUtil calls back
            // on.
            runOnUiThread(() -> {
                // 切换语言后移除已保存的线路信息
                SPUtil.remove("key.line_name");
                SPUtil.remove("key.line_icon");
                SPUtil.putString("key.language", nextType);

                ClassEvent classEvent = new ClassEvent(ClassEvent.EventType.SWITCH_LANG);
                // attr carries the display name, not the key, to subscribers.
                classEvent.attr = model.getName();
                EventBus.getDefault().post(classEvent);

                for (int i = 0; i < languageList.size(); i++) {
                    // Exactly one row stays selected: the one whose key equals the new code.
                    languageList.get(i).setSelected(languageList.get(i).getKey().equals(nextType));
                }
                adapter.notifyDataSetChanged();
                // Re-read after setLanguage so the title appears in the new language.
                titleTv.setText(LanguageUtil.getString("k243"));
            });
        });
    };



    private void initAd(){
        ADUtil.showBannerAd(this, adContent);
    }
}
