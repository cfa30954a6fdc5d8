/*
 * Shows saved records in a ListView backed by a RecordRepository, with a select-all checkbox, a
 * delete action and a record total. The host must implement OnRecordClickListener, which onAttach
 * enforces. A row tap and the adapter's delete callback both forward the row position to that
 * listener. A long press opens a rename prompt that writes the new name to the repository. After a
 * select-all change, a deletion or a return from hidden, the fragment refreshes the adapter and
 * rewrites the total from the repository size.
 */
package com.pelvetia.acetech.savedrecord;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.PromptCallback;
import app.dialog.PromptDialog;
import app.dialog.PromptDialogBuilder;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.savedrecord2.RecordRepository;
import com.pelvetia.acetech.savedrecord2.SavedRecord;
import com.pelvetia.acetech.savedrecord2.SavedRecordAdapter;

import java.util.Arrays;
import java.util.HashMap;

public final class SavedRecordFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Set in onAttach and cleared in onDetach; onItemClick skips the call while it is null.
     */
    private OnRecordClickListener recordListener;
    private ListView listView;
    private SavedRecordAdapter adapter;
    private TextView deleteView;
    private CheckBox deleteAllCheckBox;
    private TextView totalView;
    private RecordRepository records;

    private String param1;
    private String param2;

    public interface OnRecordClickListener {
        void onRecordClick(int index);
    }

    private final void showRenameDialog(final int position) {
        SavedRecord record;
        // Looks up the long-pressed record so the prompt's input starts with its current title.
        record = this.records != null ? (SavedRecord)this.records.get(position) : null;

        (new PromptDialogBuilder(this.getContext())).setTitle(this.getString(R.string.modify_name)).setInputText(record.getTitle()).setType(PromptDialog.Type.INPUT).setAutoDismiss(false).setConfirmButton(this.getString(R.string.yes), new PromptCallback() {
            @Override
            public final void onClick(PromptDialog dialog) {
                // An empty input leaves the name unchanged. In both cases the dialog is dismissed
                // at the end, because auto-dismiss is turned off.
                CharSequence inputText = dialog.getInputText();
                if (inputText.length() > 0) {
                    // The callback runs later, so it reads the fragment's repository and adapter
                    // through the static accessors at click time.
                    RecordRepository repository = getRecords(SavedRecordFragment.this);
                    if (repository != null) {
                        repository.updateName(position, dialog.getInputText());
                    }

                    BaseAdapter recordAdapter = getAdapter(SavedRecordFragment.this);
                    if (recordAdapter != null) {
                        recordAdapter.notifyDataSetChanged();
                    }
                }

                dialog.dismiss();
            }
        }).setCancelButton(this.getString(R.string.cancel), DismissDialogListener.INSTANCE).build().show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        recordListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Reloads from storage when the fragment becomes visible again, so changes made while
            // it was hidden show up before the list and total are redrawn.
            records.reload();

            adapter.notifyDataSetChanged();
            // Arrays.copyOf of a one-element array yields that same single argument, so the record
            // count (for example 5) is the only format argument.
            this.totalView.setText(String.format(this.getString(R.string.totalRecord), Arrays.copyOf(new Object[]{this.records.size()}, 1)));
        }
    }

    public void clearCache() {
        // A null cache is skipped, so this is harmless when nothing has been cached.
        HashMap viewCache = this.cache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the select-all box is handled here. Its new state is copied to every record, so
        // unchecking it clears all selections.
        if (buttonView == this.deleteAllCheckBox) {
            int count = this.records.size();

            for(int i = 0; i < count; ++i) {
                this.records.setSelected(i, isChecked);
            }

            this.adapter.notifyDataSetChanged();
            String format = this.getString(R.string.totalRecord);
            // The total shows the record count, not the number selected, so selecting does not
            // change it.
            String text = String.format(format, Arrays.copyOf(new Object[]{this.records.size()}, 1));
            this.totalView.setText(text);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == this.deleteView) {
            // Removes every selected record from the repository; the list and total are then
            // refreshed from the new size.
            this.records.deleteSelected();
            this.adapter.notifyDataSetChanged();
            String format = this.getString(R.string.totalRecord);
            String text = String.format(format, Arrays.copyOf(new Object[]{this.records.size()}, 1));
            this.totalView.setText(text);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (recordListener != null) {
            recordListener.onRecordClick(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("onItemLongClick", "position:" + position + ", id:" + id);
        this.showRenameDialog(position);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException if the host does not implement OnRecordClickListener, so later
        // callbacks can rely on a listener while attached.
        if (context instanceof SavedRecordFragment.OnRecordClickListener) {
            this.recordListener = (SavedRecordFragment.OnRecordClickListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.param1 = this.requireArguments().getString("param1");
            this.param2 = this.requireArguments().getString("param2");
        }

        // Built here, before onCreateView, so the adapter and the initial total read a ready
        // repository.
        this.records = new RecordRepository(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved_record, container, false);
        this.listView = (ListView)rootView.findViewById(R.id.saved_record_list);
        // The adapter shares this repository object, so changes made through records show after
        // notifyDataSetChanged; its delete callback forwards the position to the host listener.
        SavedRecordAdapter recordAdapter = new SavedRecordAdapter(this.getContext(), this.records, new SavedRecordAdapter.OnDeleteListener() {
            @Override
            public final void onDelete(int position) {
                OnRecordClickListener listener = getRecordListener(SavedRecordFragment.this);
                listener.onRecordClick(position);
            }
        });
        this.adapter = recordAdapter;
        // Each lookup is null-checked, so a view the layout lacks is simply not wired up.
        if (this.listView != null) {
            listView.setAdapter(recordAdapter);
        }

        if (this.listView != null) {
            this.listView.setOnItemLongClickListener(this);
        }

        if (this.listView != null) {
            this.listView.setOnItemClickListener(this);
        }


        this.deleteView = (TextView)rootView.findViewById(R.id.delete);
        if (this.deleteView != null) {
            this.deleteView.setOnClickListener(this);
        }

        this.deleteAllCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_delete_all);
        if (this.deleteAllCheckBox != null) {
            this.deleteAllCheckBox.setOnCheckedChangeListener(this);
        }

        this.totalView = (TextView)rootView.findViewById(R.id.total);
        if (this.totalView != null) {
            // Shows the initial total, the number of records in the repository.
            String format = this.getString(R.string.totalRecord);
            String text = String.format(format, Arrays.copyOf(new Object[]{this.records.size()}, 1));
            this.totalView.setText(text);
        }

        return rootView;
    }

    private HashMap cache;

    public static final SavedRecordFragment.Companion Companion;

    /**
     * These static accessors let the anonymous callbacks above reach the private fields.
     */
    public static final SavedRecordFragment.OnRecordClickListener getRecordListener(SavedRecordFragment fragment) {
        return fragment.recordListener;
    }

    public static final SavedRecordAdapter getAdapter(SavedRecordFragment fragment) {
        return fragment.adapter;
    }

    public static final RecordRepository getRecords(SavedRecordFragment fragment) {
        return fragment.records;
    }

    static {
        Companion = new Companion();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
