/*
 * Builds the language list screen: it maps the app's current locale to an index into the language
 * string array, inflates a RecyclerView, and hands the names, that index and the inherited
 * listener to a LanguageAdapter. The adapter draws the check mark and reports clicks, and the
 * optional "column-count" argument picks a single column or a grid.
 */
package com.pelvetia.acetech.language;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.base.BaseFragment;

import java.util.Locale;

/**
 * Fragment that lists the available languages and marks the current one.
 */
public class LanguageListFragment extends BaseFragment {
    private static final String TAG = LanguageListFragment.class.getName();

    /**
     * Defaults to one column and stays 1 when the fragment has no arguments.
     */
    private int columnCount = 1;

    public LanguageListFragment() {
        titleResId = R.string.language;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // With arguments present but no "column-count" key this reads 0, which the layout step
            // treats like 1.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Locale locale = getResources().getConfiguration().locale;
        Log.d(TAG, "current app locale:" + locale.toString());
        // determine the language selected
        int selectedIndex = 0;
        // The branch order decides the index: the first language code found anywhere in the locale
        // text wins, e.g. "zh_CN" contains "zh" and gives 1, "es_ES" gives 7, and "en_US" or any
        // unmatched locale keeps 0. These indices must follow the order of the R.array.language
        // entries, since the adapter uses them as positions.
        if (!locale.equals(Locale.ENGLISH)) {
            if (locale.toString().contains(Locale.CHINESE.toString())) {
                selectedIndex = 1;
            } else if (locale.toString().contains(Locale.FRENCH.toString())) {
                selectedIndex = 2;
            } else if (locale.toString().contains(Locale.GERMAN.toString())) {
                selectedIndex = 3;
            } else if (locale.toString().contains(Locale.JAPANESE.toString())) {
                selectedIndex = 4;
            } else if (locale.toString().contains(Locale.KOREAN.toString())) {
                selectedIndex = 5;
            } else if (locale.toString().contains("ru")) {
                selectedIndex = 6;
            } else if (locale.toString().contains("es")) {
                selectedIndex = 7;
            }
        }
        Log.d(TAG, "selectedIndex:" + selectedIndex);

        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Zero or negative counts also fall back to a single-column list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                    LinearLayout.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            String[] languages = getResources().getStringArray(R.array.language);
            // The inherited listener is cast here; a non-null listener that is not an
            // OnLanguageSelectedListener throws ClassCastException, while null passes and leaves
            // the list unclickable.
            recyclerView.setAdapter(new LanguageAdapter(languages, selectedIndex, (LanguageListFragment.OnLanguageSelectedListener) listener));
        }
        return view;
    }

    /**
     * Receives the index of the language picked in the list.
     */
    public interface OnLanguageSelectedListener {
        /**
         * which is the zero-based position of the clicked name in R.array.language.
         */
        void onLanguageSelected(int which);
    }
}
