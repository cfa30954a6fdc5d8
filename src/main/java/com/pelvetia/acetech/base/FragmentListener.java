/*
 * Host callbacks the base fragments call on attach and detach.
 */
package com.pelvetia.acetech.base;

import androidx.fragment.app.Fragment;

public interface FragmentListener
{
    void onFragmentAttached(Fragment fragment);
    void onFragmentDetached();
}
