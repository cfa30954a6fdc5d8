/*
 * Caches the button of an inflated ammo row so the adapter finds it once per row view.
 */
package com.pelvetia.acetech.ammo2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvetia.acesoft.R;

public class AmmoViewHolder
{
    Button button;

    public AmmoViewHolder(View paramView)
    {
        this.button = (Button)paramView.findViewById(R.id.ammo_button);
    }

    public TextView getLabel()
    {
        return button;
    }
}
