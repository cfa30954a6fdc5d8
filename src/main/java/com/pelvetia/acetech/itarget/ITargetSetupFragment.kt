/*
 * Shows a three-row setup menu for a connected unit and turns taps into action strings that are
 * passed to the hosting listener. onCreate builds the row labels and icons and casts the inherited
 * listener to OnFragmentInteractionListener, so it must run before any click arrives. onCreateView
 * then binds SetupAdapter to the list and registers the fragment as the item click handler. Rows 0
 * and 2 report through onItemClick, while row 1 reports through a toggle button that SetupAdapter
 * shows only on that row.
 */
package com.pelvetia.acetech.itarget

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager

class ITargetSetupFragment : BaseFragment(), AdapterView.OnItemClickListener {

    private var mParam1: String? = null
    private var mParam2: String? = null
    private var listView: ListView? = null
    private var menuAdapter: SetupAdapter? = null
    /**
     * menuItems and menuIcons are parallel lists that SetupAdapter reads with the same index, so
     * both must get the same number of entries in the same order.
     */
    private val menuItems = arrayListOf<String>()
    private val menuIcons = arrayListOf<Int>()
    private var serialText: TextView? = null
    private lateinit var interactionListener: OnFragmentInteractionListener
    private var serialNumber = ""
    private var device: DeviceConnection? = null

    init {
        titleResId = R.string.itarget_setup
    }

    companion object {
        private val TAG = ITargetSetupFragment::class.java.simpleName
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }

    /**
     * Maps a tapped row to an action: row 0 sends "UNIT_BIND", row 2 sends "SUC_BIND", and any
     * other row, including 1, returns without calling the listener.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position 1 is driven by its toggle button instead
        val action = when (position) {
            0 -> "UNIT_BIND"
            2 -> "SUC_BIND"
            else -> return
        }
        interactionListener.onActionSelected(action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
        menuItems.add(getString(R.string.unit_bind))
        menuItems.add(getString(R.string.unit_flash))
        menuItems.add(getString(R.string.scu_bind))
        menuIcons.add(R.drawable.unit_bind_icon)
        menuIcons.add(R.drawable.unit_flash)
        menuIcons.add(R.drawable.suc_bind)
        // The cast throws if the inherited listener does not implement
        // OnFragmentInteractionListener, and because interactionListener is lateinit, this
        // assignment has to happen before any click or toggle reaches it.
        interactionListener = listener as OnFragmentInteractionListener
        device = DeviceManager.getInstance(context).currentDevice
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        listView = view.findViewById(R.id.menu_listview) as ListView
        menuAdapter = SetupAdapter(requireContext())
        listView!!.adapter = menuAdapter
        listView!!.onItemClickListener = this
        serialText = view.findViewById(R.id.serial)
        return view
    }

    private inner class SetupAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int = menuItems.size

        override fun getItem(position: Int): Any = menuItems[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Each call inflates a new row and fills its icon and label from the two lists at the same
         * position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.itarget_setup_item, parent, false)
            view.findViewById<ImageView>(R.id.img).setImageResource(menuIcons[position])
            view.findViewById<TextView>(R.id.name).text = menuItems[position]
            view.findViewById<ToggleButton>(R.id.sw).run {
                visibility = if (position == 1) View.VISIBLE else View.GONE
                // A checked toggle sends "UNIT_FLASH_ON" and an unchecked one sends
                // "UNIT_FLASH_OFF"; the handler is attached on every row, but only row 1's toggle
                // is visible.
                setOnCheckedChangeListener { _, isChecked ->
                    interactionListener.onActionSelected(if (isChecked) "UNIT_FLASH_ON" else "UNIT_FLASH_OFF")
                }
            }
            return view
        }
    }

    interface OnFragmentInteractionListener {
        fun onActionSelected(action: String)
    }
}
