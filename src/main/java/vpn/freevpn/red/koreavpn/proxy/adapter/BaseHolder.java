/*
 * Row holder that finds child views of its item view by id and sets text on them, returning itself
 * so calls can be chained; a missing text view is skipped.
 */
package vpn.freevpn.red.koreavpn.proxy.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    public <T extends View> T getView(int resId) {
        return itemView.findViewById(resId);
    }

    public BaseHolder setText(int resId, String text) {
       TextView view = getView(resId);
       if ( view!= null){
           view.setText(text);
       }
       return this;
    }
}
