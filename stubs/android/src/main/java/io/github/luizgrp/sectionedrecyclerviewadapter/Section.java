// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp), which no registry here serves:
// only what the app's chat sections call.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A run of consecutive rows in a SectionedRecyclerViewAdapter, all built from one item layout. */
public abstract class Section {
    private final int itemResourceId;

    public Section(SectionParameters sectionParameters) {
        this.itemResourceId = sectionParameters.itemResourceId;
    }

    public final int getItemResourceId() {
        return itemResourceId;
    }

    /** Number of rows this section shows. */
    public abstract int getContentItemsTotal();

    /** Wraps a freshly inflated item view (of getItemResourceId()) in this section's holder. */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds row {@code position} of this section (0-based within the section). */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
