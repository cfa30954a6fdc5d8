package com.pelvetia.acetech.base;

import android.content.Context;

/**
 * Same listener contract as BaseFragment. The title is a plain string defaulting to "", and there
 * is no AutoDisposable.
 */
public class BaseFragment2 extends e.i.a.f.a.b_2 implements TitledFragment
{
    protected FragmentListener listener;
    protected String title = "";

    @Override
    public void C0()
    {
        super.C0();
        listener.onFragmentDetached();
        listener = null;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }

    @Override
    public void r0(Context context)
    {
        super.r0(context);

        // Any host that is not a FragmentListener throws at once.
        if (context instanceof FragmentListener)
        {
            listener = (FragmentListener) context;
            listener.onFragmentAttached(this);
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
