/*
 * Lists server lines in a RecyclerView through LineAdapter1 and turns a tap into the app's chosen
 * line. The host passes data in with setData, which also starts the adapter's ping from index 0. A
 * tapped parent line is first scanned for a child that still needs unlocking. If one is found, a
 * dialog asks the user to spend points, confirming posts an unlock request, and a reply with code
 * 200 saves the line. Saving writes the line's id, icon and name to SPUtil, sets
 * Constant.selectLine and finishes the host activity.
 */
package vpn.freevpn.red.koreavpn.proxy.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rxjava.rxlife.RxLife;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.adapter.LineAdapter1;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanChildLine;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.widgets.Loading;
import vpn.freevpn.red.koreavpn.proxy.widgets.SystemDialog;

public class Line1Fragment extends Fragment {

    private RecyclerView lineRecycler;

    private List<BeanParentLine> lineData;

    private LineAdapter1 lineAdapter;

    private Loading mLoading;

    private String TAG = "Line1Fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The adapter starts with an empty list, and setData swaps in real data later.
        lineData = new ArrayList<>();
        lineAdapter = new LineAdapter1(lineData);
        lineAdapter.setActivity(getActivity());
        lineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        lineAdapter.setItemClickListener(selectLine -> {
            List<BeanChildLine> list = selectLine.getLineArr();
            for (BeanChildLine item:list) {
                // A child with type 2 and unlock 2 needs unlocking. Only the first such child
                // prompts, because the return below ends the handler, and the line is not selected
                // until the unlock succeeds.
                if (item.getLine_group_type() == 2 && item.getUnlock()==2) {
                    SystemDialog dialog =new SystemDialog(getActivity());
                    dialog.setMessage(LanguageUtil.getString("a28") + item.getLine_group_score() + LanguageUtil.getString("a29"));
                    dialog.setClick(v -> {
                        dialog.dismiss();
                        // The request body carries the child's line id, not the parent line's id.
                        String params=Tools.buildAdParams(item.getLineId());
                        RxHttp.postBody("https://api.linkhub.example/api/unlock.php")
                                .setConverter(AppLoader.defaultConverter)
                                .setBody(params, Tools.JSON_TYPE)
                                .asString()
                                .to(RxLife.to(this))
                                .subscribe(s -> {
                                    // The reply is decrypted before parsing; parsing and all UI
                                    // work are then posted to the activity's UI thread.
                                    String result=Tools.decryptParams(s,"API_KEY_PLACEHOLDER");
                                    getActivity().runOnUiThread(() -> {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // The code field is compared as text and must equal
                                            // "200". Any other value, a parse error or a failed
                                            // request all show the a31 message.
                                            if(jsonObject.getString("code").equals("200")){
                                                // After a successful unlock the line is saved only
                                                // if it is available; otherwise nothing further is
                                                // shown.
                                                if(selectLine.isAvailable()){
                                                    Tools.showShort(jsonObject.getString("message"));
                                                    SPUtil.putString("key.line_group_id", selectLine.getMyId());
                                                    SPUtil.putString("key.line_icon", selectLine.getIcon());
                                                    SPUtil.putString("key.line_name", selectLine.getArrName());
                                                    Constant.selectLine = selectLine;
                                                    getActivity().finish();
                                                }
                                            }else{
                                                Tools.showShort(LanguageUtil.getString("a31"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Tools.showShort(LanguageUtil.getString("a31"));
                                        }
                                        });
                                },throwable ->  getActivity().runOnUiThread(() -> {
                                    Tools.showShort(LanguageUtil.getString("a31"));
                                }));
                    });
                    dialog.show();
                    return;

                }
            }
            //选中一条线路
            if(selectLine.isAvailable()){
                SPUtil.putString("key.line_group_id", selectLine.getMyId());
                SPUtil.putString("key.line_icon", selectLine.getIcon());
                SPUtil.putString("key.line_name", selectLine.getArrName());
                Constant.selectLine = selectLine;
                getActivity().finish();
            }else{
                Tools.showShort(LanguageUtil.getString("a20"));
            }
        });
        lineRecycler.setAdapter(lineAdapter);
    }

    private void initViews(View v) {
        lineRecycler = v.findViewById(R.id.lineRecycler);
        mLoading = new Loading(getActivity());
        mLoading.setCancelable(false);
    }

    /**
     * Must be called after onViewCreated, since lineAdapter is created there; the adapter gets the
     * list and pinging starts at index 0.
     */
    public void setData(List<BeanParentLine> list) {
        this.lineData = list;
        lineAdapter.setData(list);
        lineAdapter.beginPing(0);
    }

}
