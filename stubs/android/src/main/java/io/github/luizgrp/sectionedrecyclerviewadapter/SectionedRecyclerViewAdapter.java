// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp), which no registry here serves:
// only what the app's chat sections call, plus the usual adapter calls of a chat screen.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Shows the rows of its sections one after the other, in the order the sections were added.
 * Sections of the same class and item layout share a view type, so their holders are recycled
 * among them. Changing sections does not notify: call notifyDataSetChanged() afterwards.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Integer> viewTypeByKey = new HashMap<>();
    private final Map<Integer, Section> sectionByViewType = new HashMap<>();

    /** Adds the section at the end under a generated tag, which is returned. */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    /** Adds the section at the end; an existing tag keeps its place and gets the new section. */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        String key = section.getClass().getName() + "#" + section.getItemResourceId();
        Integer viewType = viewTypeByKey.get(key);
        if (viewType == null) {
            viewType = viewTypeByKey.size();
            viewTypeByKey.put(key, viewType);
        }
        sectionByViewType.put(viewType, section);
    }

    public void removeSection(String tag) {
        sections.remove(tag);
    }

    public void removeSection(Section section) {
        sections.values().remove(section);
    }

    public void removeAllSections() {
        sections.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getContentItemsTotal();
        }
        return count;
    }

    /** The section showing adapter position {@code position}. */
    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getContentItemsTotal();
            if (position >= start && position < start + total) {
                return section;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** The position within its section of adapter position {@code position}. */
    public int getPositionInSection(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getContentItemsTotal();
            if (position >= start && position < start + total) {
                return position - start;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** The adapter position of row {@code position} of {@code section}. */
    public int getPositionInAdapter(Section section, int position) {
        int start = 0;
        for (Section current : sections.values()) {
            if (current == section) {
                return start + position;
            }
            start += current.getContentItemsTotal();
        }
        throw new IllegalArgumentException("Section not in this adapter");
    }

    public int getPositionInAdapter(String tag, int position) {
        Section section = sections.get(tag);
        if (section == null) {
            throw new IllegalArgumentException("No section tagged " + tag);
        }
        return getPositionInAdapter(section, position);
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        return viewTypeByKey.get(section.getClass().getName() + "#" + section.getItemResourceId());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = sectionByViewType.get(viewType);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        getSectionForPosition(position).onBindItemViewHolder(holder, getPositionInSection(position));
    }
}
