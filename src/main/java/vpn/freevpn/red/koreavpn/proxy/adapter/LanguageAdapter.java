/*
 * Adapter for a language picker list. Each row shows a flag that Glide loads from the app's
 * assets, with the file named by the item's key, plus the item's name. A selected item also gets a
 * highlighted background and a check icon. Taps go only to the listener; the adapter does not
 * change any selected flag on click, so the listener decides what selection means.
 */
package vpn.freevpn.red.koreavpn.proxy.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanLanguage;

public class LanguageAdapter extends BaseAdapter<BeanLanguage> {

    private Activity activity;
    private OnItemClickListener<BeanLanguage> itemClickListener = null;

    public LanguageAdapter(Activity activity, List<BeanLanguage> data) {
        super(R.layout.item_language, data);
        this.activity = activity;
    }

    public void setItemClickListener(OnItemClickListener<BeanLanguage> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }



    @Override
    protected void convert(BaseHolder holder, BeanLanguage bean, int position) {
        RelativeLayout fl = holder.getView(R.id.fl);
        ImageView iv_flag = holder.getView(R.id.iv_flag);
        String key = bean.getKey();
        Glide.with(activity).load("file:///android_asset/guoqi/" + key+".png").into(iv_flag);
        ImageView iv1 = holder.getView(R.id.iv1);
        holder.setText(R.id.tv1, bean.getName());


        // Both branches set the background because a recycled row would otherwise keep the
        // previous item's look.
        if (bean.isSelected()) {
            fl.setBackgroundResource(R.drawable.shape_select_lang);
        } else {
            fl.setBackgroundResource(R.drawable.shape_no_select_lang);
        }
        iv1.setVisibility(bean.isSelected()? View.VISIBLE: View.GONE);
        fl.setOnClickListener(view -> {
            if(itemClickListener != null){
                itemClickListener.onItemClick(bean);
            }
        });
    }

    /**
     * Clears the selected flag on every item without notifying the RecyclerView, so rows show the
     * change only when they are rebound.
     */
    private void reset(){
        for (int i = 0; i < data.size(); i++) {
            BeanLanguage beanLanguage = data.get(i);
            if(beanLanguage.isSelected()){
                beanLanguage.setSelected(false);
            }
        }
    }

}
