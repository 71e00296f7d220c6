package cn.obrotec.sa.ui.adapter;

import android.view.View;

/**
 * Holds one list row; subclasses look up the row's views once. The row keeps its holder as tag.
 */
public class ViewHolder {

    public final View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
