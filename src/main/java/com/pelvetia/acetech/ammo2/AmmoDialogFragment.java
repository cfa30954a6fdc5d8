/*
 * Builds a dialog that lists ammunition entries as "name : diameter mm/weight g" text and hands
 * the tapped one to an AmmoSelectListener. With mode 0 the six entries come from AmmoSettings.
 * With any other mode, five entries come from the diameter and weight arrays passed to
 * newInstance, both in hundredths. onCreate fills displayLines and onCreateView attaches an
 * AmmoAdapter that reads that list. A tap splits the line back into name, diameter and weight,
 * then calls the listener and dismisses.
 */
package com.pelvetia.acetech.ammo2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.AmmoSettings;

import java.util.ArrayList;
import java.util.List;

public class AmmoDialogFragment extends DialogFragment
{
    AmmoAdapter adapter;
    ListView listView;
    /**
     * One formatted line per entry, filled in onCreate and read by the adapter both for display
     * and for the split on click.
     */
    List<String> displayLines = new ArrayList<>();
    List<String> ammoNames = new ArrayList<>();
    List<Double> doubleValues1 = new ArrayList<>();
    List<Double> doubleValues2 = new ArrayList<>();
    AmmoSelectListener selectListener;
    /**
     * Diameters and weights from the arguments, in hundredths; null when newInstance got no pairs.
     */
    int[] dimensions;
    int[] weights;
    /**
     * 0 builds the list from AmmoSettings; any other value needs the arrays passed to newInstance.
     */
    int mode = 0;

    public AmmoDialogFragment()
    {
    }

    /**
     * The listener is kept only in a field, not in the Bundle. Both arrays are always length 5:
     * rows beyond the fifth throw ArrayIndexOutOfBoundsException, and missing rows stay 0. Row i
     * gives diameter pairs[i][0] and weight pairs[i][1].
     */
    public static AmmoDialogFragment newInstance(int mode, int[][] pairs, AmmoSelectListener selectListener)
    {
        AmmoDialogFragment fragment = new AmmoDialogFragment();
        fragment.selectListener = selectListener;
        Bundle args = new Bundle();
        args.putInt("ARG_MESSAGE", mode);
        if (pairs != null)
        {
            int[] arg_dim = new int[5];
            int[] arg_weight = new int[5];
            for (int i = 0; i < pairs.length; i++)
            {
                arg_dim[i] = pairs[i][0];
                arg_weight[i] = pairs[i][1];
            }
            args.putIntArray("ARG_DIM", arg_dim);
            args.putIntArray("ARG_WEIGHT", arg_weight);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"DefaultLocale"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the listener is not kept, so the dialog closes.
        if (selectListener == null)
        {
            dismiss();
        }
        if (getArguments() != null)
        {
            mode = getArguments().getInt("ARG_MESSAGE");
            dimensions = getArguments().getIntArray("ARG_DIM");
            weights = getArguments().getIntArray("ARG_WEIGHT");
            Log.d("AmmoDialogFragment", "mode: " + mode);
            if (dimensions != null && weights != null)
            {
                for (int dim : dimensions)
                   Log.d("AmmoDialogFragment", "dims: " + dim);
                for (int w : weights)
                    Log.d("AmmoDialogFragment", "weight: " + w);
            }
        }
        ammoNames.add(getString(R.string.ammo1));
        ammoNames.add(getString(R.string.ammo2));
        ammoNames.add(getString(R.string.ammo3));
        ammoNames.add(getString(R.string.ammo4));
        ammoNames.add(getString(R.string.ammo5));
        ammoNames.add(getString(R.string.ammo6));
        if (mode == 0)
        {
            AmmoSettings settings = AmmoSettings.getInstance(getContext());
            double grainRatio = 1.0D;
            // Mass unit 1 scales every stored weight by 15.432; any other unit shows it as stored.
            if (settings.getMassUnit() == 1)
                grainRatio = 15.432F;
            for (int i = 0; i < 6; i++)
            {
                double grain = Double.parseDouble(settings.getAmmoWeight(i));
                String grainStr = String.format("%.2f", grain * grainRatio * 100 / 100);
                // drop one trailing zero unless it directly follows the decimal point
                if (grainStr.lastIndexOf("0") == grainStr.length() - 1 && grainStr.lastIndexOf(".0") != grainStr.length() - 2)
                    grainStr = grainStr.substring(0, grainStr.length() - 1);
                String diameter = settings.getDiameter(i);
                this.displayLines.add(String.format("%s : %smm/%sg", ammoNames.get(i), diameter, grainStr));
            }
        }
        else
        {
            // Fixed at five to match the five-slot arrays, so the sixth name is not shown in this
            // mode.
            for (int i = 0; i < 5; i++)
            {
                String grainStr = String.format("%.2f", weights[i] / 100.0D);
                // Weights are hundredths: 750 gives "7.50" then "7.5", and 300 gives "3.00" then
                // "3.0", since only one zero is removed.
                if (grainStr.lastIndexOf("0") == grainStr.length() - 1 && grainStr.lastIndexOf(".0") != grainStr.length() - 2)
                    grainStr = grainStr.substring(0, grainStr.length() - 1);
                // Diameters are hundredths shown to one decimal, so 556 prints as 5.6 and 900 as
                // 9.0.
                this.displayLines.add(String.format("%s : %.1fmm/%sg", ammoNames.get(i), dimensions[i]/ 100.0D, grainStr));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 1 = no title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.ammo_dialog, container);
        listView = (ListView) view.findViewById(R.id.ammo_list_view);
        adapter = new AmmoAdapter(getContext());
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Inner class, so it reads the outer displayLines and calls the outer listener and dismiss.
     */
    private class AmmoAdapter extends BaseAdapter
    {
        /**
         * Shared by all rows and overwritten on each getView; it only holds the row currently
         * being bound.
         */
        AmmoViewHolder holder;

        Context context;

        public AmmoAdapter(Context param1Context)
        {
            this.context = param1Context;
        }

        public int getCount()
        {
            return displayLines.size();
        }

        public Object getItem(int param1Int)
        {
            return displayLines.get(param1Int);
        }

        public long getItemId(int param1Int)
        {
            return param1Int;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View itemView;
            // A recycled row already carries its holder as a tag, so inflation and findViewById
            // run once per row view.
            if (convertView == null)
            {
                itemView = LayoutInflater.from(this.context).inflate(R.layout.list_view_item_ammo, parent, false);
                this.holder = new AmmoViewHolder(itemView);
                itemView.setTag(this.holder);
            }
            else
            {
                itemView = convertView;
                this.holder = (AmmoViewHolder) itemView.getTag();
            }

            this.holder.getLabel().setText((String) getItem(position));
            // Set on every bind, replacing the previous listener, so a recycled row reports its
            // current position.
            this.holder.getLabel().setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View param2View)
                {
                    // Splitting on spaces and slashes assumes a name of exactly two words. "Type A
                    // : 9.0mm/7.5g" gives Type, A, :, 9.0mm, 7.5g, and ret becomes "Type A",
                    // "9.0mm", "7.5g". Other word counts shift the indices or run past them.
                    String[] res = displayLines.get(position).split("[ /]");
                    String[] ret = new String[] { res[0] + " " + res[1], res[3], res[4]};
                    selectListener.onSelected(position, ret);
                    dismiss();
                }
            });
            return itemView;
        }
    }
}
