/*
 * Same host contract as BaseFragment: the host must implement FragmentListener or attach throws,
 * and the host is told on attach and detach. The title is a plain string that subclasses set,
 * empty by default, and no AutoDisposable is bound.
 */
package com.pelvetia.acetech.base;

import android.content.Context;

import com.trello.rxlifecycle3.components.support.RxFragment;

public class BaseFragment2 extends RxFragment implements TitledFragment
{
    protected FragmentListener listener;
    protected String title = "";

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener.onFragmentDetached();
        listener = null;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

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
