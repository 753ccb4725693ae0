package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Joins several adapters into one list, each section under a header row showing its title. With
 * showSection false, or for a section with an empty title, no header row is added, so positions
 * then run straight through the sections' items. getItem answers null for a header row.
 */
public class ListWithSectionAdapter extends BaseAdapter {

    /**
     * View types must lie in 0 to getViewTypeCount() - 1 for ListView recycling.
     */
    private static final int TYPE_SECTION_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final boolean showSection;
    private final int headerLayoutId;
    /**
     * Sections appear in the list in the order they were added.
     */
    private final List<Section> sections = new ArrayList<>();

    // A change in any section's adapter is passed on as a change of the whole list.
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    private static class Section {
        final String title;
        final Adapter adapter;

        Section(String title, Adapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }
    }

    /**
     * headerLayoutId is the layout of a header row, whose first TextView gets the title; 0 uses a
     * plain header row.
     */
    public ListWithSectionAdapter(Context context, boolean showSection, int headerLayoutId) {
        this.context = context;
        this.showSection = showSection;
        // 0 picks the plain header layout.
        this.headerLayoutId = headerLayoutId != 0 ? headerLayoutId : R.layout.list_section_header_widgets;
    }

    public void addSection(String title, Adapter adapter) {
        // An adapter shown in two sections is observed once.
        if (!allAdapters().contains(adapter)) {
            // A BaseAdapter throws when the same observer is registered twice, hence the check
            // above.
            adapter.registerDataSetObserver(sectionObserver);
        }
        sections.add(new Section(title, adapter));
    }

    public void clearSection() {
        // The set unregisters an adapter shown in two sections only once; a BaseAdapter throws
        // when an observer that is no longer registered is removed.
        for (Adapter adapter : new LinkedHashSet<>(allAdapters())) {
            adapter.unregisterDataSetObserver(sectionObserver);
        }
        sections.clear();
    }

    public List<Adapter> allAdapters() {
        List<Adapter> adapters = new ArrayList<>();
        for (Section section : sections) {
            adapters.add(section.adapter);
        }
        return adapters;
    }

    private boolean hasHeader(Section section) {
        // A null or empty title gives no header row even with showSection true.
        return showSection && section.title != null && !section.title.isEmpty();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            // Counts are read from the section adapters on every call, so sections may grow or
            // shrink between calls.
            total += section.adapter.getCount() + (hasHeader(section) ? 1 : 0);
        }
        return total;
    }

    /**
     * The number of item rows, header rows left out.
     */
    public int getCountExceptSection() {
        int total = 0;
        for (Section section : sections) {
            total += section.adapter.getCount();
        }
        return total;
    }

    /**
     * Turns a list position into the index of that item among all items, header rows not
     * counted; a header row gives the index of the item after it.
     */
    public int indexExceptionSection(int position) {
        // Example: sections A and B with headers and 2 and 3 items: positions 0..5 give 0, 0, 1,
        // 2, 2, 3. A position past the end gives the total item count.
        int index = 0;
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (hasHeader(section)) {
                if (position == 0) {
                    return index;
                }
                position--;
            }
            if (position < count) {
                return index + position;
            }
            position -= count;
            index += count;
        }
        return index;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (hasHeader(section)) {
                if (position == 0) {
                    return null;
                }
                position--;
            }
            if (position < count) {
                return section.adapter.getItem(position);
            }
            position -= count;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the data changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // All sections share the item type, so a convertView handed to one section's adapter may
        // have been made by another section's adapter.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (hasHeader(section)) {
                if (position == 0) {
                    return TYPE_SECTION_HEADER;
                }
                position--;
            }
            if (position < count) {
                return TYPE_ITEM;
            }
            position -= count;
        }
        // Only reached for a position past the end.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are not enabled, so they cannot be clicked or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Section section : sections) {
            int count = section.adapter.getCount();
            if (hasHeader(section)) {
                if (position == 0) {
                    return getHeaderView(section.title, convertView, parent);
                }
                position--;
            }
            if (position < count) {
                // The position here has been made relative to this section.
                return section.adapter.getView(position, convertView, parent);
            }
            position -= count;
        }
        // Only reached for a position past the end.
        return null;
    }

    private View getHeaderView(String title, View convertView, ViewGroup parent) {
        View view = convertView;
        // A reused convertView here is always a header row, because headers have their own view
        // type.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
        }
        TextView titleView = findTextView(view);
        if (titleView != null) {
            titleView.setText(title);
        }
        return view;
    }

    /**
     * Depth-first search for the first TextView; null when the layout has none.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
