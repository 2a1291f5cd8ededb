/*
 * Adapter for the list of server line groups. Each row shows the group's flag and name, a lock
 * status taken from its VIP lines, and a radio icon when the name matches Constant.selectLine. It
 * also shows either a spinner or a measured delay. beginPing walks the groups by index on
 * background threads, pinging every child line through BeanPing. The first result for a group
 * writes its state, delay and complete flag, and notifyItemChanged on the UI thread lets convert
 * redraw the row. setActivity must come before binding or pinging, since both use the activity.
 */
package vpn.freevpn.red.koreavpn.proxy.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanChildLine;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanPing;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;

public class LineAdapter1 extends BaseAdapter<BeanParentLine> {

    private Activity activity;
    private OnItemClickListener<BeanParentLine> itemClickListener;

    /**
     * beginPing and its callbacks read the data field on each call, so a chain that is already
     * running continues on the new list.
     */
    public void setData(List<BeanParentLine> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<BeanParentLine> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public LineAdapter1(List<BeanParentLine> data) {
        super(R.layout.item_linelayout, data);
    }

    @Override
    protected void convert(BaseHolder holder, BeanParentLine bean, int position) {
        RelativeLayout fl = holder.getView(R.id.fl);
        ImageView iv_select = holder.getView(R.id.iv_select);
        ImageView iv_net = holder.getView(R.id.iv_net);
        ImageView iv1 = holder.getView(R.id.iv1);
        TextView tv1 = holder.getView(R.id.tv1);
        TextView tv2 = holder.getView(R.id.tv2);
        TextView tv_line_status = holder.getView(R.id.tv_line_status);

        ImageView iv2 = holder.getView(R.id.iv2);
        Glide.with(activity).load("file:///android_asset/guoqi/" + bean.getIcon() + ".png").into(iv2);


        // The last VIP line of the group decides the lock status shown
        BeanChildLine beanChildLine1 = null;
        for (BeanChildLine beanChildLine : bean.getLineArr()) {
            if (beanChildLine.isVip()) {
                beanChildLine1 = beanChildLine;
            }
        }
        if (beanChildLine1 != null && beanChildLine1.isVip()) {
            tv_line_status.setVisibility(View.VISIBLE);
            // An unlock value of 2 shows the line group score followed by two localized strings,
            // plus the visible iv1 icon. Any other value shows a localized prefix and the unlock
            // time.
            tv_line_status.setText((beanChildLine1.getUnlock() == 2 ? beanChildLine1.getLine_group_score() + LanguageUtil.getString("a6") + LanguageUtil.getString("a27") : LanguageUtil.getString("a26") + beanChildLine1.getUnlock_time()));
            tv_line_status.setTextColor(beanChildLine1.getUnlock() == 2 ? activity.getResources().getColor(R.color.color_unlock) : activity.getResources().getColor(R.color.color_unlock1));
            if (beanChildLine1.getUnlock() == 2) {
                iv1.setVisibility(View.VISIBLE);
            } else {
                iv1.setVisibility(View.INVISIBLE);
            }
        } else {
            iv1.setVisibility(View.INVISIBLE);
            tv_line_status.setVisibility(View.INVISIBLE);
        }
        // Any exception here, for example from selectLine being null, falls back to the unselected
        // radio icon.
        try {
            if (Constant.selectLine.getArrName() != null && Constant.selectLine.getArrName().equals(bean.getArrName())) {
                Glide.with(activity).load(R.mipmap.radio_yes).into(iv_select);
            } else {
                Glide.with(activity).load(R.mipmap.radio_no).into(iv_select);
            }
        } catch (Exception e) {
            Glide.with(activity).load(R.mipmap.radio_no).into(iv_select);
        }
        holder.setText(R.id.tv1, bean.getArrName());

        // The spinner starts on every bind and is cleared below only for a completed group with
        // state 1 or 2, so a completed group with any other state keeps spinning.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        iv_net.startAnimation(animation);
        if (bean.isComplete()) {
            // State 1 means a reply arrived. The delay is colored by band: for example, 250 ms is
            // at least 200 but below 300, so it gets the middle color.
            if (bean.getState() == 1) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(bean.getDelay() + " ms");
                if (bean.getDelay() >= 300) {
                    tv2.setTextColor(Color.parseColor("#FF4500"));
                } else if (bean.getDelay() >= 200) {
                    tv2.setTextColor(Color.parseColor("#FFA500"));
                } else {
                    tv2.setTextColor(Color.parseColor("#00FF00"));
                }
                tv1.setTextColor(Color.parseColor("#222222"));
            } else if (bean.getState() == 2) {
                iv_net.clearAnimation();
                iv_net.setVisibility(View.GONE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText("线路组不可用");
                tv2.setTextColor(Color.parseColor("#cccccc"));
                tv1.setTextColor(Color.parseColor("#cccccc"));
            }

        } else {
            tv2.setVisibility(View.GONE);
            iv_net.setVisibility(View.VISIBLE);
        }
        // The listener is called without a null check, so setItemClickListener must be called
        // before any row can be tapped.
        fl.setOnClickListener(view -> itemClickListener.onItemClick(bean));
    }

    // Pings the lines of the group at index, then continues with the next group
    public void beginPing(int index) {
        if (index == data.size()) {
            return;
        }
        List<BeanChildLine> tempList = data.get(index).getLineArr();

        // Later calls for a group that has already finished return here, including the repeated
        // calls made by sibling threads of the previous group.
        if (data.get(index).isComplete()) {
            return;
        }
        // A group with no child lines is marked reachable with a made-up delay of 200 plus
        // nextInt(80), which is 200 to 279 ms. This branch does not go on to the next group.
        if (tempList.size() <= 0) {
            data.get(index).setComplete(true);
            data.get(index).setState(1);
            data.get(index).setDelay(200 + new Random().nextInt(80));
            activity.runOnUiThread(() -> {
                notifyItemChanged(index);
            });
            return;
        }

        // One thread per child line. Each thread resolves the host and runs the ping
        // synchronously, so a group's lines are measured in parallel and the first callback to
        // arrive decides the group.
        for (int i = 0; i < tempList.size(); i++) {
            BeanChildLine bean = tempList.get(i);
            new Thread(() -> {
                try {
                    InetAddress address = InetAddress.getByName(bean.getLineIp());
                    BeanPing beanPing = new BeanPing(address, new BeanPing.PingListener() {
                        @Override
                        public void onPing(long delay, int lineIndex) {
                            BeanParentLine beanParentLine = data.get(index);
                            // Delays above 100 ms are reduced by 40 before they are stored: 150
                            // becomes 110, while 100 stays 100.
                            if (delay > 100) {
                                delay = delay - 40;
                            }
                            // Only the first result for the group is stored. Results from sibling
                            // threads skip this block but still advance the chain below.
                            if (!beanParentLine.isComplete()) {

                                beanParentLine.setState(1);
                                beanParentLine.setComplete(true);
                                beanParentLine.setDelay((int) delay);
                                // The child count is passed as the payload. BaseAdapter does not
                                // override the payload variant of onBindViewHolder, so the whole
                                // row is rebound through convert.
                                activity.runOnUiThread(() -> notifyItemChanged(index, tempList.size()));
                            }

                            beginPing(index + 1);
                        }

                        @Override
                        public void onPingException(Exception e, int lineIndex) {
                            BeanParentLine beanParentLine = data.get(index);
                            if (!beanParentLine.isComplete()) {
                                beanParentLine.setState(2);
                                beanParentLine.setComplete(true);
                                // A failed group still gets a delay of 200 to 279 ms, though
                                // convert shows no delay for state 2.
                                beanParentLine.setDelay(200 + new Random().nextInt(80));

                                activity.runOnUiThread(() -> notifyItemChanged(index, tempList.size()));
                            }
                            beginPing(index + 1);
                        }
                    });
                    beanPing.run();
                } catch (UnknownHostException e) {
                    // An unresolvable host marks the group as failed (state 2) without setting a
                    // delay, then moves on like the other outcomes.
                    if (!data.get(index).isComplete()) {
                        data.get(index).setState(2);
                        data.get(index).setComplete(true);
                        activity.runOnUiThread(() -> notifyItemChanged(index, tempList.size()));
                    }
                    beginPing(index + 1);
                }
            }).start();
        }
    }
}
