// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp), which no registry here serves:
// only what the app's chat sections call.
package io.github.luizgrp.sectionedrecyclerviewadapter;

/** The layouts of a section; only item rows are supported. */
public final class SectionParameters {
    public final int itemResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId;

        private Builder() {
        }

        /** Layout inflated for each item row of the section. */
        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == 0) {
                throw new IllegalArgumentException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
