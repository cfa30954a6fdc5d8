/*
 * Base fragment that requires its host to be a FragmentListener and reports attach and detach to
 * it. Its title comes from titleResId, giving an empty string when that is 0. onCreate binds
 * autoDisposable to the fragment's lifecycle, so subclasses may add disposables only after
 * super.onCreate, and those are disposed on destroy.
 */
package com.pelvetia.acetech.base;

import android.content.Context;
import android.os.Bundle;

import com.trello.rxlifecycle3.components.support.RxFragment;

import com.pelvetia.acetech.itarget.AutoDisposable;

public class BaseFragment extends RxFragment implements TitledFragment
{
    protected FragmentListener listener;
    protected AutoDisposable autoDisposable = new AutoDisposable();
    protected int titleResId;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener.onFragmentDetached();
        // Cleared so the fragment keeps no reference to the detached host.
        listener = null;
    }

    @Override
    public String getTitle()
    {
        return titleResId == 0 ? "" : getString(titleResId);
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        autoDisposable.bind(getLifecycle());
    }

}
