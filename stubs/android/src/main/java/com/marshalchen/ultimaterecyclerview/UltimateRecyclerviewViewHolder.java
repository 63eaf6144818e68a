// Stand-in for UltimateRecyclerView (com.marshalchen.ultimaterecyclerview), whose only build here
// is for the old support library: only what the app calls.
package com.marshalchen.ultimaterecyclerview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row holder; {@code T} is unused and kept for the subclasses' declarations. */
public class UltimateRecyclerviewViewHolder<T> extends RecyclerView.ViewHolder {

    public UltimateRecyclerviewViewHolder(View itemView) {
        super(itemView);
    }

    /** The row's view (same as itemView). */
    public View getView() {
        return itemView;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /** Hook for a highlighted (picked up) row; nothing in this stand-in calls it. */
    public void onItemSelected() {
    }

    /** Hook for undoing onItemSelected; nothing in this stand-in calls it. */
    public void onItemClear() {
    }
}
