/*
 * Builds the system settings menu for the current device and routes taps either to child fragments
 * or to tab changes in the host; the rows differ depending on whether the device is connected over
 * Wi-Fi. onCreate reads the device and fills menuItems, onCreateView attaches MenuAdapter, and
 * each onResume asks the device for its version. The version reply rewrites the version row's
 * title and then enables clicks. Non-Wi-Fi devices get clicks enabled directly, while Wi-Fi
 * devices get them only after a battery query succeeds. Until then the list has no item click
 * listener, so taps do nothing.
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
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.ConfirmCallback
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.Battery
import com.pelvetia.acetech.device2.BatteryListener
import com.pelvetia.acetech.device2.ConnectionType
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.ResultListener

class ITargetSystemSettingFragment : BaseFragment(), AdapterView.OnItemClickListener {

    companion object {
        private val TAG = ITargetSystemSettingFragment::class.java.simpleName

        /**
         * Returns TAG; the anonymous device callbacks use it for their log lines.
         */
        fun getLogTag(): String = TAG

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Stores both parameters in the arguments bundle, and onCreate reads them back into
         * mParam1 and mParam2.
         */
        fun newInstance(param1: String, param2: String): ITargetSystemSettingFragment {
            return ITargetSystemSettingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
        }
    }

    private var mParam1: String? = null
    private var mParam2: String? = null
    private var listView: ListView? = null
    private var menuAdapter: MenuAdapter? = null
    private var serialText: TextView? = null
    private var interactionListener: OnFragmentInteractionListener? = null
    private var device: DeviceConnection? = null
    /**
     * Positions in onItemClick refer to this list's order, and the last entry is always the
     * version row, added after the type-specific rows.
     */
    private val menuItems = mutableListOf<MenuItem2>()

    init {
        titleResId = R.string.system_settings
    }

    /**
     * Every resume reads the version again and refreshes the version row's title.
     */
    override fun onResume() {
        super.onResume()
        fetchFirmwareInfo()
    }

    /**
     * Only fetchFirmwareInfo calls this, and only for Wi-Fi devices once the version has arrived.
     */
    private fun readBattery() {
        // the menu only becomes clickable once the battery could be read
        device?.queryGameSetting(object : BatteryListener {
            override fun onBattery(battery: Battery) {
                listView?.onItemClickListener = this@ITargetSystemSettingFragment
            }

            override fun onMessage(err: String) {
                Log.e(getLogTag(), "readBattery: $err")
                // Clearing the handler here also undoes a listener set by an earlier successful
                // read, so the menu goes back to ignoring taps.
                listView?.onItemClickListener = null
            }
        })
    }

    /**
     * Passes 1 as the first argument for Wi-Fi devices and 3 otherwise; if device is null no query
     * is made, and clicks are never enabled.
     */
    private fun fetchFirmwareInfo() {
        // after getting firmware information, Wi-Fi devices go on to read the battery
        device?.readVersionFromDevice(
            if (device?.connectionType == ConnectionType.Wifi) 1 else 3,
            object : ResultListener {
                // This callback only logs. The menu update happens in onFailure, which receives
                // the version string as its second argument.
                override fun onSuccess(code: Int, err: String) {
                    Log.e(getLogTag(), "onGetFwInfoFail::$code $err")
                }

                override fun onFailure(code: Int, ver: String) {
                    Log.d(getLogTag(), "onGetFwInfo:$code $ver")
                    // The version row is found by checking whether its title contains the first
                    // three characters of the version format string, so the format must be at
                    // least three characters long or subSequence throws. The row was created from
                    // that format with an empty value, so it matches. If those characters come
                    // before the placeholder, the rewritten title still matches on the next
                    // resume, and any other title that contains them would be rewritten too.
                    for (m in menuItems) {
                        if (m.title.contains(getString(R.string.version).subSequence(0, 3))) {
                            m.title = String.format(getString(R.string.version), ver)
                        }
                    }
                    // Redraws the rows so the new version title appears.
                    menuAdapter?.notifyDataSetChanged()
                    if (device?.connectionType == ConnectionType.Wifi) {
                        readBattery()
                    } else {
                        listView?.onItemClickListener = this@ITargetSystemSettingFragment
                    }
                }
            }
        )
    }

    /**
     * Holds one row's data. title is a var so the version reply can rewrite it, hasArrow shows the
     * enter arrow, and showUpdate shows the Update view in MenuAdapter.
     */
    inner class MenuItem2(
        var title: String,
        val hasArrow: Boolean,
        val showUpdate: Boolean,
        val iconRes: Int
    )

    /**
     * This does not open the mode screen directly. It hands the host a ConfirmCallback, and
     * ModeSetupFragment is added only when the host calls onDismiss; onConfirm and cancel do
     * nothing.
     */
    private fun openModeSetup() {
        interactionListener!!.setNavigationCallback(object : ConfirmCallback {
            override fun onConfirm() {}

            override fun onDismiss() {
                parentFragmentManager.beginTransaction()
                    .add(R.id.frameLayout, ModeSetupFragment(), "ModeSetupFragment")
                    .addToBackStack("TracerFragment")
                    .commit()
            }

            override fun cancel() {}
        })
    }

    private fun openSystemSetup() {
        parentFragmentManager.beginTransaction()
            .add(R.id.frameLayout, SystemSetupFragment(), "SystemSetupFragment")
            .addToBackStack("TracerFragment")
            .commit()
    }

    /**
     * Adds SettingFragment under the tag "TargetSetupFragment", and unlike the other openers it
     * pushes the transaction with a null back stack name.
     */
    private fun openTargetSetup() {
        parentFragmentManager.beginTransaction()
            .add(R.id.frameLayout, SettingFragment(), "TargetSetupFragment")
            .addToBackStack(null)
            .commit()
    }

    fun openITargetSetup() {
        parentFragmentManager.beginTransaction()
            .add(R.id.frameLayout, ITargetSetupFragment(), "ITargetSetupFragment")
            .addToBackStack("TracerFragment")
            .commit()
    }

    /**
     * The same connectionType check as onCreate picks the branch, so positions line up with the
     * rows built there. The Wi-Fi list has 7 rows: positions 0-5 act and 6, the version row, does
     * nothing. The other list has 8 rows: 0-6 act and 7 does nothing. For example, position 1
     * opens ITargetSetupFragment without Wi-Fi but system setup with Wi-Fi. Download rows map to
     * tabs: Wi-Fi positions 3, 4 and 5 go to tabs 1, 2 and 3, and non-Wi-Fi positions 3 to 6 go to
     * tabs 3, 0, 1 and 2.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        if (device?.connectionType == ConnectionType.Wifi) {
            when (position) {
                0 -> openTargetSetup()
                1 -> openSystemSetup()
                2 -> openModeSetup()
                3 -> interactionListener!!.selectTab(1, false)
                4 -> interactionListener!!.selectTab(2, false)
                5 -> interactionListener!!.selectTab(3, false)
            }
        } else {
            when (position) {
                0 -> openTargetSetup()
                1 -> openITargetSetup()
                2 -> openSystemSetup()
                3 -> interactionListener!!.selectTab(3, false)
                4 -> interactionListener!!.selectTab(0, false)
                5 -> interactionListener!!.selectTab(1, false)
                6 -> interactionListener!!.selectTab(2, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
        // A null device has a null connectionType here, so it gets the non-Wi-Fi rows.
        device = DeviceManager.getInstance(context).currentDevice
        if (device?.connectionType == ConnectionType.Wifi) {
            menuItems.add(MenuItem2(getString(R.string.target_setup), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.system_setup), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.mode_setup), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.firmware_upgrade), false, true, R.drawable.download))
            menuItems.add(MenuItem2(getString(R.string.update_voice), false, true, R.drawable.download))
            menuItems.add(MenuItem2(getString(R.string.update_coin), false, true, R.drawable.download))
        } else {
            menuItems.add(MenuItem2(getString(R.string.target_setup), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.itracer_pairing), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.system_setup), true, false, R.drawable.setting_icon))
            menuItems.add(MenuItem2(getString(R.string.firmware_upgrade), false, true, R.drawable.download))
            menuItems.add(MenuItem2(getString(R.string.download_target_firmware), false, true, R.drawable.download))
            menuItems.add(MenuItem2(getString(R.string.download_sb_firmware), false, true, R.drawable.download))
            menuItems.add(MenuItem2(getString(R.string.download_m_firmware), false, true, R.drawable.download))
        }
        // The version row starts with an empty value in the format, and fetchFirmwareInfo fills it
        // in later.
        menuItems.add(MenuItem2(String.format(getString(R.string.version), ""), false, false, R.drawable.it_info))
        // Throws before interactionListener is set, because onItemClick and openModeSetup
        // dereference it with !!.
        if (listener !is OnFragmentInteractionListener) {
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
        interactionListener = listener as OnFragmentInteractionListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        // No click listener is attached here; fetchFirmwareInfo or readBattery sets it once the
        // device has answered.
        listView = view.findViewById(R.id.menu_listview) as ListView
        menuAdapter = MenuAdapter(requireContext())
        listView?.adapter = menuAdapter
        serialText = view.findViewById(R.id.serial)
        return view
    }

    private inner class MenuAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int = menuItems.size
        override fun getItem(position: Int): Any = menuItems[position]
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Each call inflates a new row, and the arrow and Update views are shown or hidden from
         * the item's hasArrow and showUpdate flags.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = LayoutInflater.from(context).inflate(R.layout.menu_list_view_item, parent, false)
            view.findViewById<ImageView>(R.id.img).setImageResource(menuItems[position].iconRes)
            view.findViewById<TextView>(R.id.name).text = menuItems[position].title
            view.findViewById<ImageView>(R.id.enter).apply {
                tag = position
                visibility = if (menuItems[position].hasArrow) View.VISIBLE else View.GONE
            }
            view.findViewById<View>(R.id.Update).visibility = if (menuItems[position].showUpdate) View.VISIBLE else View.GONE
            return view
        }
    }

    /**
     * selectTab receives a tab index and false from every call in onItemClick, and
     * setNavigationCallback receives the callback built in openModeSetup.
     */
    interface OnFragmentInteractionListener {
        fun selectTab(action: Int, user: Boolean)
        fun setNavigationCallback(cb: ConfirmCallback)
    }
}
