/*
 * Shows a seven-day sign-in reward screen. onCreate binds the views, loads a banner ad, sets
 * localized labels, and then fetches the sign-in list and the user's line data from the server.
 * The sign-in response fills in the point total and the per-day records in beanList. refreshViews
 * turns those records into colours on seven day labels, seven score labels and six connector
 * lines. Tapping the sign button plays a rewarded ad when one is ready, and otherwise asks that ad
 * object to sign in directly.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rxjava.rxlife.RxLife;

import java.util.ArrayList;
import java.util.List;

import rxhttp.RxHttp;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXSignList;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXUserLine;
import vpn.freevpn.red.koreavpn.proxy.ad.ADUtil;
import vpn.freevpn.red.koreavpn.proxy.ad.JPRewardAd;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.base.BaseActivity;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;

public class WelfareActivity extends BaseActivity {
    private String  TAG="WelfareActivity";
    private TextView titleTv, jifenTv, tv_integral, tv_sign;
    /**
     * Seven day labels in day order; index i matches item i of beanList.
     */
    private List<TextView> dayTvList = new ArrayList<TextView>();
    private List<TextView> dayJiFenTvList = new ArrayList<TextView>();
    /**
     * Six connectors, where entry i sits between day i and day i+1, so there is one fewer
     * connector than there are days.
     */
    private List<View> viewLineList = new ArrayList<View>();
    /**
     * Replaced whole by each sign-list response; refreshViews reads it by index into seven-entry
     * view lists, so it must hold at most seven items.
     */
    private List<RXSignList.Item> beanList = new ArrayList<>();
    private FrameLayout adContent;
    private JPRewardAd rewardAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welfare);
        // initViews must run first, since setValues and the network callbacks write to the views
        // and lists it fills.
        initViews();
        adContent= findViewById(R.id.ad_content);
        ADUtil.showBannerAd(WelfareActivity.this,adContent);
        setValues();
        initData();
    }

    public void initData(){
        // One request body serves both calls below; they run independently and may finish in
        // either order.
        String params= Tools.buildAdParams("");
        RxHttp.postBody("https://api.linkhub.example/api/signlist.php")
                .setConverter(new ADResponseConverter())
                .setBody(params, Tools.JSON_TYPE)
                .asADResponse(RXSignList.class)
                .to(RxLife.to(this)).subscribe(signList -> {
                    runOnUiThread(() -> {
                        tv_integral.setText(signList.userscore);
                        beanList = signList.rewardlist;
                        refreshViews();
                    });
                }, throwable -> Tools.showShort(throwable.getMessage()));
        RxHttp.postBody("https://api.linkhub.example/api/getuserline.php")
                .setConverter(new ADResponseConverter())
                .setBody(params, Tools.JSON_TYPE)
                .asADResponseList(RXUserLine.class)
                .to(RxLife.to(this)).subscribe(rxUserLines -> {
                    runOnUiThread(() -> {
                        Log.e(TAG,"user line success");
                    // Only the first returned line is used: its score plus the localized suffix
                    // goes into the unlock label. An empty list or a failed request leaves that
                    // label unchanged.
                    if (rxUserLines.size() > 0) {
                        RXUserLine bean = rxUserLines.get(0);
                        TextView tv = findViewById(R.id.jiesuojifen);
                        tv.setText(bean.line_group_score+LanguageUtil.getString("a3"));
                    }
                });
            }, throwable -> {
                });
    }

    @Override
    protected void SwitchLang() {

    }


    private void initViews() {
        dayTvList.add(findViewById(R.id.tv_day1));
        dayTvList.add(findViewById(R.id.tv_day2));
        dayTvList.add(findViewById(R.id.tv_day3));
        dayTvList.add(findViewById(R.id.tv_day4));
        dayTvList.add(findViewById(R.id.tv_day5));
        dayTvList.add(findViewById(R.id.tv_day6));
        dayTvList.add(findViewById(R.id.tv_day7));
        titleTv = findViewById(R.id.tv_title);
        jifenTv = findViewById(R.id.tv_jifen);
        tv_integral = findViewById(R.id.tv_integral);
        tv_sign = findViewById(R.id.tv_sign);
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen1));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen2));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen3));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen4));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen5));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen6));
        dayJiFenTvList.add(findViewById(R.id.tv_dayjifen7));
        viewLineList.add(findViewById(R.id.v1));
        viewLineList.add(findViewById(R.id.v2));
        viewLineList.add(findViewById(R.id.v3));
        viewLineList.add(findViewById(R.id.v4));
        viewLineList.add(findViewById(R.id.v5));
        viewLineList.add(findViewById(R.id.v6));
        TextView tv=findViewById(R.id.guanggaodes);
        tv.setText(LanguageUtil.getString("a23"));
        findViewById(R.id.tv_back).setOnClickListener(v -> {
            finish();
        });
        tv_sign.setOnClickListener(v -> {
            // The ad is shown only when it is loaded and still valid; otherwise the sign-in goes
            // through rewardAd without an ad.
            if (rewardAd != null && rewardAd.isValid()) {
                Log.e(TAG,"播放激励广告");
                rewardAd.show();
            } else{
                Log.e(TAG,"激励广告为空");
                rewardAd.signIn();
            }
        });
        // Created after the click listener is set; the handler reads this field only when tapped,
        // so it is in place by then.
        rewardAd = new JPRewardAd(WelfareActivity.this, ADUtil.getAd("signin"));
    }

    private void refreshViews() {
        for (int i = 0; i < beanList.size(); i++) {
            // isok == 1 marks a signed day. Example: with days 0 to 2 signed and day 3 not, days 1
            // and 2 colour connectors 0 and 1 with sign3, and day 3 colours connector 3 with
            // sign6. Connector 2 keeps whatever colour it had.
            if (beanList.get(i).isok == 1) {
                dayJiFenTvList.get(i).setTextColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign1));
                dayTvList.get(i).setTextColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign3));
                if(i>0){
                    viewLineList.get(i-1).setBackgroundColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign3));
                }
            } else {
                // Day index 6 is the last day and has no connector after it, so it is skipped to
                // stay within the six-entry list.
                if(i!=6){
                    viewLineList.get(i).setBackgroundColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign6));
                }
                dayJiFenTvList.get(i).setTextColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign2));
                dayTvList.get(i).setTextColor(ContextCompat.getColor(WelfareActivity.this, R.color.sign4));
            }
            // Score text is written only for the first six days; the seventh label keeps its
            // existing text.
            if(i<6){
                dayJiFenTvList.get(i).setText(beanList.get(i).scroe);
            }
        }

    }

    private void setValues() {
        // Labels come from LanguageUtil by key; SwitchLang is empty, so these are set only here.
        titleTv.setText(LanguageUtil.getString("a4"));
        tv_sign.setText(LanguageUtil.getString("a7"));
        jifenTv.setText(LanguageUtil.getString("a2"));
    }


}
