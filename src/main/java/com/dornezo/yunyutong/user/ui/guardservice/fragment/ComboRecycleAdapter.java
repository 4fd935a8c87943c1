/*
 * Adapts a list of ComboRecycleItem objects into rows showing title, day count and price, and
 * highlights one chosen row. The caller owns the list and passes it in through the constructor or
 * setComboList, and the adapter only reads it. A row click is reported by its adapter position to
 * the listener set with setOnRecyclerItemClickListener. The caller marks the chosen row with
 * setChoosePosition, which rebinds every row so the old highlight is cleared.
 */
package com.dornezo.yunyutong.user.ui.guardservice.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;

import java.util.List;

public class ComboRecycleAdapter extends RecyclerView.Adapter<ComboRecycleAdapter.MyViewHolder>{

    private final Context context;
    /**
     * Index of the highlighted row. -1 matches no position, so no row is highlighted until
     * setChoosePosition is called.
     */
    private Integer choosePosition = -1;

    // 声明 List 数据源
    private List<ComboRecycleItem> comboList;
    public ComboRecycleAdapter(List<ComboRecycleItem> mRecycleViewItemData, Context context) {
        this.comboList = mRecycleViewItemData;
        this.context = context;
    }

    /**
     * A full notifyDataSetChanged is used because both the old chosen row and the new one must be
     * rebound to swap their backgrounds.
     */
    public void setChoosePosition(Integer position){
        this.choosePosition = position;
        // 刷新数据
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(@NonNull final ComboRecycleAdapter.MyViewHolder holder, final int position) {
        holder.day.setText(comboList.get(position).getDay()+"天" );
        holder.price.setText(comboList.get(position).getPrice()+"元");
        holder.title.setText(comboList.get(position).getTitle());
        // Rows are recycled, so both branches must set a background. Without the white branch, a
        // reused view would keep an earlier highlight.
        if(position == choosePosition){
            // 需要用透明色
            holder.layout.setBackgroundColor(Color.argb(100, 223, 218, 218));
        }else{
            holder.layout.setBackgroundColor(Color.WHITE);
        }

    }
    @NonNull
    @Override
    public ComboRecycleAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // 绑定自定义的 xml 文件UI
        View view = View.inflate(context, R.layout.item_combo_recycle_item,  null);

        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }

    // 内部类继承 RecyclerView.ViewHolder
    public class MyViewHolder extends RecyclerView.ViewHolder{
        private final TextView title;
        private final TextView day;
        private final TextView price;
        private final ConstraintLayout layout;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            // 获取相关的 UI 控件
            title = itemView.findViewById(R.id.comboTextViewTitle);
            day = itemView.findViewById(R.id.comboTextViewDay);
            price = itemView.findViewById(R.id.comboTextViewPrice);
            layout = itemView.findViewById(R.id.comboRecycleViewItemLayout);
            // 1.获取对应的position
            itemView.setOnClickListener(this::handleItemClick);
       }

        /**
         * The listener field is read at click time, so a listener set after the holders exist
         * still gets clicks. With no listener set, clicks are ignored.
         */
        public void handleItemClick(View v) {
                        if(onRecyclerItemClickListener != null) {

                            onRecyclerItemClickListener.onRecyclerItemClick(getAdapterPosition());
                        }
        }
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return comboList == null ? 0 : comboList.size();
    }



    //添加setter方法
    public void setComboList(List<ComboRecycleItem> mRecycleViewItemData) {
        // This only swaps the reference and does not notify the view, so the caller must call
        // notifyDataSetChanged afterwards.
        this.comboList = mRecycleViewItemData;
    }

    private OnRecyclerItemClickListener onRecyclerItemClickListener;
    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(int position);
    }

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onRecyclerItemClickListener){
        this.onRecyclerItemClickListener = onRecyclerItemClickListener;
    }


}
