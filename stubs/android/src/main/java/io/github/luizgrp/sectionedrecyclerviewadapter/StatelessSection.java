// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp), which no registry here serves:
// only what the app's chat sections call.
package io.github.luizgrp.sectionedrecyclerviewadapter;

/** A section that keeps no loading or failed state: it always shows its items. */
public abstract class StatelessSection extends Section {
    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
