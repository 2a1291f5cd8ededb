/*
 * Base RecyclerView adapter that inflates one fixed layout for every row into a BaseHolder, then
 * passes each item of the backing list and its position to the subclass's convert method to fill
 * that row. Subclasses read the shared context and data fields. context is set only when the first
 * holder is created.
 */
package vpn.freevpn.red.koreavpn.proxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract  class BaseAdapter <T> extends RecyclerView.Adapter<BaseHolder> {
    private int layoutId;
    protected Context context;
    protected List<T> data;
    public BaseAdapter(int layoutId, List<T> data){
        this.layoutId = layoutId;
        this.data = data;
    }

    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        T bean = data.get(position);
        convert(holder, bean, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Runs on every bind, including rows being recycled, so an implementation must set each view
     * state it touches in every branch.
     */
    protected abstract void convert(BaseHolder holder, T bean, int position);
    public interface OnItemClickListener<T> {
        void onItemClick(T bean);
    }
}
