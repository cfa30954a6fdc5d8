/*
 * Game modes with fixed numeric codes. fromNumVal converts codes to constants, and getLabel turns
 * a constant into a localized display label.
 */
package com.pelvetia.acetech.itarget;

import android.content.Context;

import com.pelvetia.acesoft.R;

public enum GameMode
{
    SHOT_TIMER(0),
    WHACK_A_MOLE(1),
    RESCUE(2),
    COMPETE(3),
    DEMO(4),
    STOP(88);

    /**
     * The code, not the ordinal; they match for SHOT_TIMER through DEMO, but STOP is 88 with
     * ordinal 5.
     */
    private final int value;

    GameMode(int value)
    {
        this.value = value;
    }

    public static GameMode fromNumVal(int i)
    {
        switch (i)
        {
            case 0: return GameMode.SHOT_TIMER;
            case 1: return GameMode.WHACK_A_MOLE;
            case 2: return GameMode.RESCUE;
            case 3: return GameMode.COMPETE;
            case 4: return GameMode.DEMO;
            // Any unlisted code, 88 included, becomes STOP.
            default: return GameMode.STOP;
        }
    }

    public String getLabel(Context paramContext)
    {
        String str;
        // Default is listed first but only matches codes outside 0–4, returning the literal
        // "stop". Case 0 falls out of the switch to the shot timer label below.
        switch (this.value)
        {
            default:
                str = "stop";
                return str;
            case 4:
                return paramContext.getString(R.string.demo);
            case 3:
                str = paramContext.getString(R.string.complete);
                return str;
            case 2:
                str = paramContext.getString(R.string.rescue);
                return str;
            case 1:
                str = paramContext.getString(R.string.whack_a_mole);
                return str;
            case 0:
        }
        str = paramContext.getString(R.string.shot_timer);
        return str;
    }

    public int getValue()
    {
        return this.value;
    }
}
