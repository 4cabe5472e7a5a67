/*
 * Feeds a RecyclerView from a list of GridBean entries: title rows become bold TextViews, and
 * other entries use item_grid with a tinted icon and a name. One blank row follows the data, and
 * its height is set by the caller. Positions 0 to size-1 map to list entries and position size
 * maps to that blank row, so the item count is one more than the list size. Taps on regular
 * entries are forwarded to the OnItemClick given to the constructor.
 */
package tech.teldavo.emily.dp.pd;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyFuncAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so outside edits to this list change what the adapter reads; RecyclerView
     * only redraws after a notify call.
     */
    private List<GridBean> list;
    private OnItemClick listener;

    // 底部占位布局高度（动态设置）
    private int bottomPlaceholderHeight = 0;

    public MyFuncAdapter(List<GridBean> list, OnItemClick listener) {
        this.list = list;
        this.listener = listener;
    }

    /**
     * 动态设置底部占位高度
     * @param height 底部占位高度 px
     */
    public void setBottomPlaceholderHeight(int height) {
        // notifyDataSetChanged rebinds every row, so a placeholder holder that already exists gets
        // the new height in onBindViewHolder.
        this.bottomPlaceholderHeight = height;
        // 高度变化，刷新列表
        notifyDataSetChanged();
    }

    // 获取当前底部占位高度
    public int getBottomPlaceholderHeight() {
        return bottomPlaceholderHeight;
    }

    /**
     * Type 2 is reserved for the trailing row. For example, with 5 entries, position 5 returns 2
     * and positions 0 to 4 return each bean's own type.
     */
    @Override
    public int getItemViewType(int pos) {
        // 最后一行返回特殊类型，专属底部占位布局
        if (pos == list.size()) return 2;
        // 其余按数据项类型
        return list.get(pos).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 分组标题布局
        if (viewType == GridBean.TYPE_TITLE) {
            TextView tv = new TextView(parent.getContext());
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setPadding takes pixels, not dp, while setTextSize(18) is in sp.
            tv.setPadding(40, 60, 40, 20);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextSize(18);
            tv.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.hintcolor));
            // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(tv) {};
        }

        // 底部占位布局
        if (viewType == 2) {
            // The height is read only when the view is created. A recycled holder keeps its old
            // height until onBindViewHolder corrects it.
            View placeholder = new View(parent.getContext());
            // 使用动态设置的高度
            placeholder.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    bottomPlaceholderHeight
            ));
            return new RecyclerView.ViewHolder(placeholder) {};
        }

        // 普通网格Item布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        int viewType = getItemViewType(pos);
        // 分组标题绑定
        if (viewType == GridBean.TYPE_TITLE) {
            GridBean b = list.get(pos);
            // Falls back to the bean's name when categoryTitle is null.
            String title = b.categoryTitle != null ? b.categoryTitle : b.name;
            ((TextView) holder.itemView).setText(title);
            ((TextView) holder.itemView).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text));
            return;
        }

        // 底部占位绑定，高度变化时更新
        if (viewType == 2) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // Writes back only when the height differs, so an unchanged row does not trigger a new
            // layout request; null params are left alone.
            if (lp != null && lp.height != bottomPlaceholderHeight) {
                lp.height = bottomPlaceholderHeight;
                holder.itemView.setLayoutParams(lp);
            }
            return;
        }

        // 普通网格图标点击绑定
        GridBean b = list.get(pos);
        ImageView iv = holder.itemView.findViewById(R.id.iv_icon);
        TextView tv = holder.itemView.findViewById(R.id.tv_name);
        if (iv != null) {
            iv.setImageResource(b.iconRes);
            // The bean's color is applied as a tint over the icon drawable.
            iv.setColorFilter(b.color);
        }
        if (tv != null) {
            tv.setText(b.name);
            tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.hintcolor));
        }
        // Set on every bind, replacing any listener left on a recycled view; the lambda captures
        // this position's bean.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(b));
    }

    @Override
    public int getItemCount() {
        // 总数 = 原有列表长度 + 底部占位行（1行）
        return list.size() + 1;
    }

    public interface OnItemClick {
        void onItemClick(GridBean b);
    }
}
