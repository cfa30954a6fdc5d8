/*
 * Shows a two-row settings list for the current device: a mode row whose toggle switches the
 * device between arcade and normal play, and a change-password row. onCreate builds the rows,
 * binds the host listener and reads the current device from DeviceManager. onCreateView then
 * attaches a ModeAdapter, which draws the rows from items and the stored device. Flipping the
 * toggle sends the mode to the device and saves it in AmmoSettings, while tapping the password row
 * calls onFinish on the host.
 */
package com.pelvetia.acetech.itarget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.SystemMode

class ModeSetupFragment : BaseFragment(), AdapterView.OnItemClickListener {
    private var param1: String? = null
    private var param2: String? = null
    private var menuListView: ListView? = null

    /**
     * Host callback taken from the inherited listener in onCreate; null until then.
     */
    private var listener4: OnModeListener? = null
    /**
     * May be null; the toggle then shows off, and a flip still saves the mode to AmmoSettings but
     * sends nothing.
     */
    private var device: DeviceConnection? = null
    /**
     * Rows in display order; the adapter and onItemClick index into this list, so position 1 is
     * the change-password row.
     */
    private val items: MutableList<ModeItem> = ArrayList()

    private fun notifyListener() {
        if (null != listener4) {
            listener4!!.onFinish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only the change-password row at index 1 reacts to taps; the mode row is driven by its toggle
     * instead.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (position == 1) {
            notifyListener()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = requireArguments().getString(ARG_PARAM1)
            param2 = requireArguments().getString(ARG_PARAM2)
        }
        items.add(ModeItem(getString(R.string.mode), true, R.drawable.acetarget_mode))
        items.add(
            ModeItem(
                getString(R.string.change_password),
                false,
                R.drawable.ch_pw
            )
        )
        // Fails fast when the inherited listener does not implement OnModeListener, so the host is
        // known before any row can be tapped.
        if (listener !is OnModeListener) {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        } else {
            listener4 = listener as OnModeListener
        }
        // Read once here; getView and the toggle handler both use this stored value.
        device = DeviceManager.getInstance(
            context
        ).currentDevice
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        menuListView = view.findViewById(R.id.menu_listview)
        val context = requireContext()
        val adapter = ModeAdapter(context)
        menuListView?.adapter = adapter
        menuListView?.onItemClickListener = this
        return view
    }

    private inner class ModeAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, then shows the toggle
         * only for rows whose hasToggle is true.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            val view: View =
                inflater.inflate(R.layout.acetarget_mode_listview_item, parent, false)
            view.findViewById<ImageView>(R.id.img).setImageResource(items[position].iconRes)
            val name = view.findViewById<TextView>(R.id.name)
            val toggleBtn = view.findViewById<ToggleButton>(R.id.toggleBtn)
            // Clears the captions so a row without a toggle keeps no on/off text; toggle rows set
            // them below.
            toggleBtn.text = null
            toggleBtn.textOn = null
            toggleBtn.textOff = null
            name.text = items[position].title
            if (!items[position].hasToggle) {
                toggleBtn.visibility = View.GONE
            } else {
                toggleBtn.visibility = View.VISIBLE
                toggleBtn.textOff = getString(R.string.off)
                toggleBtn.textOn = getString(R.string.on)
                // On only when a device exists and reports arcade mode. This is set before the
                // listener is attached, so drawing the row sends no mode back to the device.
                toggleBtn.isChecked = device != null && device!!.isArcade
            }
            // Each user flip commands the device, if any, and saves the same mode; checking sends
            // and stores SystemMode.Arcade, unchecking SystemMode.Normal.
            toggleBtn.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    device?.sendMode(SystemMode.Arcade)
                    AmmoSettings.getInstance(context)
                        .setGamePlayMode(SystemMode.Arcade)
                } else {
                    device?.sendMode(SystemMode.Normal)
                    AmmoSettings.getInstance(context)
                        .setGamePlayMode(SystemMode.Normal)
                }
            }
            return view
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnModeListener {
        fun onFinish()
    }

    /**
     * One row: its label, whether it shows the mode toggle, and its icon drawable.
     */
    internal inner class ModeItem(val title: String, val hasToggle: Boolean, val iconRes: Int)

    companion object {
        private val TAG: String = ModeSetupFragment::class.java.simpleName
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }

    init {
        titleResId = R.string.mode_setup
    }
}
