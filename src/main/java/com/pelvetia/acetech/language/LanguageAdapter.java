/*
 * Shows each language name in a RecyclerView row with its zero-based position and a check icon on
 * the one selected entry. The boolean array holds the selection, with exactly one true entry from
 * construction on. A click clears it, marks the clicked row, rebinds every row and then passes the
 * position to the listener. With a null listener, clicks change nothing.
 */
package com.pelvetia.acetech.language;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvetia.acesoft.R;

/**
 * {@link RecyclerView.Adapter} that shows the language names, marks the selected one and
 * reports clicks to the given {@link LanguageListFragment.OnLanguageSelectedListener}.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private final String[] items;
    private final LanguageListFragment.OnLanguageSelectedListener listener;
    private final boolean[] selected;

    public LanguageAdapter(String[] items, int selectedIndex, LanguageListFragment.OnLanguageSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        selected = new boolean[items.length];
        // selectedIndex must lie in 0..items.length-1, otherwise this throws
        // ArrayIndexOutOfBoundsException; an empty items array always throws here.
        selected[selectedIndex] = true;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LanguageViewHolder holder, final int position) {
        holder.text = items[position];
        // Shows the zero-based index, so the first language reads 0.
        holder.numberView.setText(String.valueOf(position));
        holder.contentView.setText(items[position]);
        // show a check icon if selected
        holder.checkView.setVisibility(selected[position] ? View.VISIBLE : View.INVISIBLE);
        // The click handler captures the position at bind time; notifyDataSetChanged rebinds every
        // row, so each handler is replaced with one for the row's current position.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // reset the selection
                    for (int i = 0; i < selected.length; ++i)
                        selected[i] = false;
                    selected[position] = true;
                    // refresh all rows
                    notifyDataSetChanged();
                    // notify the listener of the new selection
                    listener.onLanguageSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView numberView;
        public final TextView contentView;
        public final ImageView checkView;
        public String text;

        public LanguageViewHolder(View view) {
            super(view);
            rootView = view;
            numberView = (TextView) view.findViewById(R.id.item_number);
            contentView = (TextView) view.findViewById(R.id.content);
            checkView = (ImageView) view.findViewById(R.id.check);
        }

        @Override
        public String toString() {
            // Adds the shown language name in quotes to the default description, for logging and
            // debugging.
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }
}
