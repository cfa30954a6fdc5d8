/*
 * Shows the targets of the current device in a grid and, depending on the TargetType stored in the
 * arguments, lets the user pick a target, view battery or mileage, or follow a firmware upgrade.
 * onAttach reads the type and picks the device, onResume asks for target status, and
 * onTargetStatus rebuilds the shared targets list, then starts the follow-up query for the type
 * (battery, mileage info or firmware check). Device callbacks and the two event-stream
 * subscriptions made in onCreate write into that list, and TargetAdapter redraws it after each
 * notifyDataSetChanged. onDestroy sends a closing command chosen by type.
 */
package com.pelvetia.acetech.itarget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.dialog.PromptCallback
import app.dialog.PromptDialog
import app.dialog.PromptDialogBuilder
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.db.FirmwareDao
import com.pelvetia.acetech.device2.Battery
import com.pelvetia.acetech.device2.BatteryListener
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.MileageInfos
import com.pelvetia.acetech.device2.ProgressListener
import com.pelvetia.acetech.device2.ResultListener
import com.pelvetia.acetech.device2.SetTargetId
import com.pelvetia.acetech.device2.TargetStatusListener
import com.pelvetia.acetech.device2.TargetSystemStatus
import com.pelvetia.acetech.device2.UpgradeListener
import com.pelvetia.acetech.device2.UpgradeStatus
import com.pelvetia.acetech.firmware.FirmwareInfo
import com.pelvetia.acetech.util.VersionUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * The constructor values are only defaults: onAttach overwrites type and moduleId from the
 * arguments bundle, so both must be put there through newInstance or newInstanceWithIndex.
 */
class CallIDFragment(var type: TargetType = TargetType.CALL_ID, private var moduleId: Int = 0) : BaseFragment(),
    AdapterView.OnItemClickListener,
    TargetStatusListener, UpgradeListener {

    private var targetGrid: GridView? = null
    private var adapter: TargetAdapter? = null
    private var device: DeviceConnection? = null
    /**
     * Assigned in onAttach by casting the listener from BaseFragment; used only by the firmware
     * upgrade callbacks.
     */
    private lateinit var interactionListener: OnFragmentInteractionListener
    /**
     * Read by the adapter and written by the device callbacks: onTargetStatus clears and rebuilds
     * it, while the other callbacks edit records in place or append to it.
     */
    private val targets: MutableList<ShotRecord> = ArrayList()
    /**
     * Grid position of the highlighted target for CALL_ID, FIX_TARGET and SET_MOVING_ID, with -1
     * meaning none; it is a position, not a target id, and onTargetStatus does not reset it when
     * it rebuilds the list.
     */
    private var selectedIndex = -1

    /**
     * The ordinal is what the factories store under "param1" and onAttach reads back, so
     * reordering these constants changes which type a saved arguments bundle restores.
     */
    enum class TargetType {
        CALL_ID,
        MOVING_TARGET,
        UPGRADE,
        STATUS_ONLY,
        FIX_TARGET,
        SET_MOVING_ID,
        ITARGET_SET_TARGET_ID
    }

    /**
     * Sets the title resource kept by BaseFragment; onAttach calls it before super.onAttach.
     */
    private fun updateTitle() {
        titleResId = when (type) {
            TargetType.CALL_ID -> {
                R.string.call_id
            }
            TargetType.MOVING_TARGET -> {
                R.string.moving_target_mileage
            }
            TargetType.UPGRADE, TargetType.STATUS_ONLY -> {
                R.string.target_upgrade_page_title
            }
            TargetType.FIX_TARGET -> {
                R.string.target
            }
            TargetType.SET_MOVING_ID -> {
                R.string.set_moving_id
            }
            TargetType.ITARGET_SET_TARGET_ID -> {
                R.string.set_target_id
            }
        }
    }

    private class ViewHolder(view: View) {
        val numberView: TextView = view.findViewById(R.id.number)
        val titleView: TextView = view.findViewById(R.id.title)
        val imageView: ImageView = view.findViewById(R.id.targetImg)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Reads the outer targets, type and selectedIndex directly, so each redraw shows whatever
     * state the fragment holds when notifyDataSetChanged runs.
     */
    private inner class TargetAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return targets.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // Rows are recycled: a new row keeps its ViewHolder in the view tag, and a reused row
            // gets its image, number and visibilities set again below because it may still show
            // another target.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.set_target_id_item, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }
            // Highlight by grid position for the single-choice types; ITARGET_SET_TARGET_ID
            // overrides the image further down from each record's own selected flag, so several
            // rows can be lit there.
            if ((type == TargetType.CALL_ID || type == TargetType.FIX_TARGET || type == TargetType.SET_MOVING_ID) && selectedIndex == position) {
                holder.imageView.setImageResource(R.drawable.itarget_org)
            } else {
                holder.imageView.setImageResource(R.drawable.target_green)
            }
            holder.numberView.text = targets[position].id.toString()
            holder.progressBar.visibility = View.GONE
            holder.titleView.visibility = View.GONE

            if (type == TargetType.MOVING_TARGET) {
                holder.titleView.visibility = View.VISIBLE
                val distance = targets[position].distance
                val maxDistance = targets[position].maxDistance
                holder.titleView.text = distance.toString() + "/" + maxDistance.toString() + "m"
                val preferences = AmmoSettings.getInstance(context)
                // Red once distance exceeds the odo value from AmmoSettings; e.g. "520/1000m" with
                // an odo of 500 is red, while a distance of exactly 500 stays black.
                if (distance > preferences.odo) {
                    holder.titleView.setTextColor(Color.RED)
                } else {
                    holder.titleView.setTextColor(Color.BLACK)
                }
            } else {
                if (type == TargetType.UPGRADE || type == TargetType.STATUS_ONLY) {
                    holder.progressBar.visibility = View.VISIBLE
                    holder.progressBar.progress = targets[position].progress
                    holder.numberView.text = targets[position].id.toString()
                } else if (type == TargetType.ITARGET_SET_TARGET_ID) {
                    holder.progressBar.visibility = View.GONE
                    if (targets[position].selected) {
                        holder.imageView.setImageResource(R.drawable.itarget_org)
                    } else {
                        holder.imageView.setImageResource(R.drawable.target_green)
                    }
                } else {
                    holder.titleView.visibility = View.VISIBLE
                    val percent = targets[position].percent
                    holder.titleView.text = percent.toString() + "%"
                    // Out-of-range percentages show no text, e.g. 120 or -1; 0..19 is red, so 15
                    // shows "15%" in red and 20 shows "20%" in black.
                    if (percent > 100 || percent < 0) {
                        holder.titleView.text = ""
                    } else {
                        if (percent in 0..19) {
                            holder.titleView.setTextColor(Color.RED)
                        } else {
                            holder.titleView.setTextColor(Color.BLACK)
                        }
                    }
                    holder.titleView.visibility = View.VISIBLE
                }
            }
            return view
        }
    }

    /**
     * Asks the device for battery levels and copies them into the targets when they arrive; ids
     * start at 1, so levels is indexed by id - 1, e.g. target 3 reads levels[2].
     */
    private fun loadBatteryInfo() {
        device?.queryGameSetting(object : BatteryListener {
            override fun onMessage(err: String) {
                Log.e(TAG, "getBattery: $err")
            }

            override fun onBattery(_battery: Battery) {
                val size = targets.size
                for (i in 0 until size) {
                    targets[i].percent = _battery.levels[targets[i].id - 1]
                    Log.d(TAG, "battery " + i + " id=" + targets[i].id + " " + targets[i].percent)
                }
                // For ace targets in CALL_ID or FIX_TARGET this is the first redraw after a status
                // report, since onTargetStatus returns early and leaves the refresh to this
                // callback.
                adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Upgrade check for moduleId: with no firmware stored for the device's processed model name
     * and module nothing happens; otherwise the device version is read, compared, and the stored
     * image is sent with progress forwarded to the host. Expects device to be set.
     */
    private fun fetchFirmwareInfo() {
        val dao = FirmwareDao(context)
        val modelName: String = device!!.processedName
        val fwInfo: FirmwareInfo? = dao.getFirmware(modelName, moduleId)
        if (fwInfo != null) {
            device?.readVersionFromDevice(moduleId, object : ResultListener {
                // The version read from the device arrives in this callback as ver and is compared
                // with the stored fwInfo.version; onSuccess below only logs.
                override fun onFailure(code: Int, ver: String) {
                    Log.d(TAG, "onGetFwInfo:$code $ver")
                    Log.d(TAG, "fwInfo:" + fwInfo)
                    val needUpdate = VersionUtils.isNewerVersion(ver, fwInfo.version)
                    if (needUpdate) {
                        device?.onConnectResult(fwInfo, object : ProgressListener {
                            override fun onProgress(progress: Int, total: Int) {
                                Log.d(TAG, "progress:$progress/$total")
                                interactionListener.onUpgradeProgress(progress, total)
                            }

                            override fun onComplete() {
                                interactionListener.onUpgradeSuccess()
                                // After the transfer the fragment listens for per-target upgrade
                                // progress, which arrives in onUpgradeStatus and
                                // onUpgradeComplete.
                                device?.waitUpgradeStatus(this@CallIDFragment)
                            }

                            override fun onError(code: Int, message: String?) {
                                interactionListener.onUpgradeFailed(code, message)
                            }
                        })
                    }
                }

                override fun onSuccess(code: Int, err: String) {
                    Log.e(TAG, "onGetFwInfoFail::$code $err")
                }
            })
        }
    }

    /**
     * index is the target id passed from onItemClick. Auto-dismiss is off, so each button
     * dismisses the dialog itself after sending its command.
     */
    private fun showClearMileageDialog(index: Int) {
        val dialog = PromptDialogBuilder(context)
            .setTitle(getString(R.string.clear_mileage_title))
            .setMessage(getString(R.string.clear_mileage_desc))
            .setType(PromptDialog.Type.NORMAL)
            .setAutoDismiss(false)
            .setConfirmButton(getString(R.string.yes), PromptCallback {
                device?.sendAccessoryMode(index)
                it.dismiss()
            })
            .setCancelButton(getString(R.string.cancel), PromptCallback {
                device?.sendAmmoIndex(88)
                it.dismiss()
            })
            .build()
        dialog.show()
    }

    /**
     * Sends a closing command chosen by type before the fragment goes away; UPGRADE and
     * STATUS_ONLY send nothing. sendAck(false) pairs with the sendAck(true) sent in onAttach.
     */
    override fun onDestroy() {
        if (type == TargetType.CALL_ID || type == TargetType.FIX_TARGET || type == TargetType.MOVING_TARGET) device?.sendAmmoIndex(
            88
        ) else if (type == TargetType.ITARGET_SET_TARGET_ID) {
            device?.sendAck(false)
        } else if (type == TargetType.SET_MOVING_ID) {
            device?.setMode(88)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        when (type) {
            // CALL_ID queries only while the list is empty, so returning to the screen keeps the
            // list and selection. MOVING_TARGET queries too, then asks for the mileage.
            TargetType.CALL_ID -> if (targets.size == 0) device?.queryPowerStatus(this)
            TargetType.MOVING_TARGET -> {
                device?.queryPowerStatus(this)
            }
            else -> device?.queryPowerStatus(this)
        }
    }

    override fun onMessage(err: String) {
        Log.e(TAG, err.toString())
    }

    /**
     * The first report on an empty list creates one record per entry with its progress; later
     * reports only update the progress of ids already listed, so an id first seen in a later
     * report is dropped.
     */
    override fun onUpgradeStatus(upgradeInfos: UpgradeStatus) {
        val isEmpty = targets.size == 0
        val size = upgradeInfos.entries.size
        for (i in 0 until size) {
            if (isEmpty) {
                val id = upgradeInfos.entries[i].id
                val progress = upgradeInfos.entries[i].progress
                targets.add(ShotRecord(id, -1, 0, 0, progress, false))
            } else {
                val size1 = targets.size
                for (j in 0 until size1) {
                    if (targets[j].id == upgradeInfos.entries[i].id) {
                        targets[j].progress = upgradeInfos.entries[i].progress
                    }
                }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds targets from scratch on every status report, then starts the follow-up query for
     * the type.
     */
    override fun onTargetStatus(onLineStatus: TargetSystemStatus) {
        Log.d(TAG, onLineStatus.toString())
        targets.clear()
        // FIX_TARGET lists ids 1..totalTargetNumber minus those named in movingTargets; e.g. a
        // total of 4 with movingTargets [2] gives 1, 3 and 4.
        if (type == TargetType.FIX_TARGET) {
            val total = onLineStatus.totalTargetNumber
            for (i in 0 until total) {
                var isFixTarget = false
                for (id in onLineStatus.movingTargets) {
                    if (id != null) {
                        if (i + 1 == id.toInt()) {
                            isFixTarget = true
                        }
                    }
                }
                if (!isFixTarget) {
                    val record = ShotRecord(
                        i + 1,
                        -1,
                        0,
                        0,
                        0,
                        false
                    )
                    targets.add(record)
                }
            }
        } else if (type == TargetType.MOVING_TARGET) {
            // Only the first movingTargetNumber entries of movingTargets are read, and their
            // values become the target ids.
            val sum = onLineStatus.movingTargetNumber
            for (i in 0 until sum) {
                val index = onLineStatus.movingTargets[i].toInt()
                val record = ShotRecord(
                    index,
                    -1,
                    0,
                    0,
                    0,
                    false
                )
                targets.add(record)
            }
        } else {
            val total = onLineStatus.totalTargetNumber
            var i = 0
            while (i < total) {
                val record = ShotRecord(
                    i + 1,
                    -1,
                    0,
                    0,
                    0,
                    false
                )
                targets.add(record)
                i++
            }
        }
        // Ace targets in CALL_ID or FIX_TARGET wait for battery levels, and loadBatteryInfo does
        // the redraw.
        val isAce = device?.isAceTarget
        if (isAce == true) {
            if (type == TargetType.CALL_ID || type == TargetType.FIX_TARGET) {
                loadBatteryInfo()
                return
            }
        }
        if (type == TargetType.UPGRADE) {
            adapter?.notifyDataSetChanged()
            fetchFirmwareInfo()
        } else {
            // distance and maxDistance keep their initial values until a MileageInfos event
            // reaches the subscription made in onCreate.
            if (type == TargetType.MOVING_TARGET) {
                device?.queryInfo()
            }
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onUpgradeComplete() {
        val dialog = PromptDialogBuilder(context)
            .setTitle(getString(R.string.firmware_download_complete))
            .setAutoDismiss(true)
            .setConfirmButton(getString(R.string.yes), DismissClickListener)
            .setType(PromptDialog.Type.NORMAL)
            .build()
        dialog.show()
    }

    /**
     * MOVING_TARGET sends the tapped id and asks whether to clear its mileage; the single-choice
     * types send the id and move the highlight. ITARGET_SET_TARGET_ID, UPGRADE and STATUS_ONLY
     * ignore taps.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (type == TargetType.MOVING_TARGET) {
            val targetId = targets[position].id
            device?.sendAmmoIndex(targetId)
            showClearMileageDialog(targetId)
        }
        if (type == TargetType.CALL_ID || type == TargetType.FIX_TARGET || type == TargetType.SET_MOVING_ID) {
            device?.sendAmmoIndex(targets[position].id)
            selectedIndex = position
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Runs before onCreate, so device is known when onCreate subscribes. requireArguments throws
     * when no arguments were set, and newInstance leaves out moduleId, which then reads as 0.
     */
    override fun onAttach(context: Context) {
        // A fragment the system recreates (no-argument constructor) gets its type back here.
        type = TargetType.values()[requireArguments().getInt("param1")]
        moduleId = requireArguments().getInt("moduleId")
        updateTitle()
        super.onAttach(context)
        interactionListener = this.listener as OnFragmentInteractionListener
        device = DeviceManager.getInstance(context).currentDevice
        // STATUS_ONLY listens for upgrade progress from attach on, without the firmware check that
        // UPGRADE runs after its status report.
        if (type == TargetType.STATUS_ONLY) {
            device?.waitUpgradeStatus(this)
        } else if (type == TargetType.ITARGET_SET_TARGET_ID) {
            if (device != null) {
                device!!.sendAck(true)
            }
        }
    }

    /**
     * Both subscriptions filter the device's event stream and observe on the main thread, so list
     * edits and adapter redraws happen on the same thread; they go into autoDisposable from
     * BaseFragment. The mileage subscription is made for every type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val disposable = device?.eventSubject
            ?.filter(MileageInfosPredicate)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(Consumer { e: Any ->
                val info = e as MileageInfos
                val size = info.mileages.size
                for (i in 0 until size) {
                    val size1 = targets.size
                    for (j in 0 until size1) {
                        if (targets[j].id == info.mileages[i].targetId) {
                            targets[j].distance = info.mileages[i].mileage
                            targets[j].maxDistance = info.mileages[i].maxDistance
                        }
                    }
                }
                adapter?.notifyDataSetChanged()
            })
        if (disposable != null){
            autoDisposable.add(disposable)
        }

        Log.d(TAG, "type " + type)
        if (type == TargetType.ITARGET_SET_TARGET_ID || type == TargetType.SET_MOVING_ID || type == TargetType.CALL_ID) {
            val targetIdDisposable = device?.eventSubject
                ?.filter(SetTargetIdPredicate)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer { e: Any ->
                    val ack = e as SetTargetId
                    Log.d(TAG, "setTargetId:" + ack.targetId)
                    // For ITARGET_SET_TARGET_ID an id beyond the list size appends a new selected
                    // record, e.g. with 5 targets id 6 adds target 6; otherwise the matching
                    // record is marked selected. Nothing here clears a selection.
                    if (type == TargetType.ITARGET_SET_TARGET_ID && ack.targetId > targets.size) {
                        val record = ShotRecord(
                            ack.targetId,
                            -1,
                            0,
                            0,
                            0,
                            true
                        )
                        targets.add(record)
                    } else {
                        //set Id
                        val size = targets.size
                        for (i in 0 until size) {
                            if (targets[i].id == ack.targetId) {
                                targets[i].selected = true
                                break
                            }
                        }
                    }
                    adapter?.notifyDataSetChanged()
                })
            if (targetIdDisposable != null) {
                autoDisposable.add(targetIdDisposable)
            }
        }
    }

    /**
     * The adapter exists only from here on, so device updates arriving earlier change targets
     * without a redraw until the next notifyDataSetChanged.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_set_target_id, container, false)
        targetGrid = view.findViewById(R.id.targets)
        adapter = TargetAdapter(requireContext())
        targetGrid?.adapter = adapter
        targetGrid?.onItemClickListener = this
        return view
    }

    companion object {
        val TAG: String = CallIDFragment::class.java.simpleName
        /**
         * Stores only the type ordinal, so moduleId reads back as 0 in onAttach.
         */
        fun newInstance(param1: TargetType): CallIDFragment {
            val fragment = CallIDFragment(param1, 0)
            val args = Bundle()
            args.putInt("param1", param1.ordinal)
            fragment.arguments = args
            return fragment
        }

        /**
         * Also stores index as moduleId, which the firmware check uses.
         */
        fun newInstanceWithIndex(param1: TargetType, index: Int): CallIDFragment {
            val fragment = CallIDFragment(param1, index)
            val args = Bundle()
            args.putInt("param1", param1.ordinal)
            args.putInt("moduleId", index)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host reached through BaseFragment's listener; the cast in onAttach fails
     * if the host does not implement it.
     */
    interface OnFragmentInteractionListener {
        fun onUpgradeSuccess()
        fun onUpgradeFailed(code: Int, message: String?)
        fun onUpgradeProgress(progress: Int, total: Int)
    }
}
