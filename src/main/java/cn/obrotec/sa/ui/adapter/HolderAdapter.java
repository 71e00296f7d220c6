/*
 * Implements BaseAdapter's row reuse for subclasses: getView creates a holder only when the list
 * offers no recycled row, and otherwise reads the holder back from the row's tag, then binds in
 * both cases. Subclasses supply the two hooks and read items by position.
 */
package cn.obrotec.sa.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: a row is created once through onCreateViewHolder, keeps its holder
 * as tag and is filled through onBindViewHolder. The adapter works on the caller's own list.
 */
public abstract class HolderAdapter<T, H extends ViewHolder> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;

    public HolderAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The new list is used as given, not copied, and the list redraws from it.
     */
    public void refreshList(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an item's id changes when items move.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        H holder;
        if (convertView == null) {
            // The view type is passed so a subclass can build different rows; the cast below
            // relies on a recycled row carrying a holder of the same type.
            holder = onCreateViewHolder(parent, getItemViewType(position));
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (H) convertView.getTag();
        }
        // Binding runs on both paths, so a recycled row shows the item at its new position.
        onBindViewHolder(holder, position);
        return convertView;
    }

    protected abstract H onCreateViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindViewHolder(H holder, int position);
}
