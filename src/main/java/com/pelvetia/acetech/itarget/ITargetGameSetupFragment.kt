/*
 * Runs the game-setup screen for the current target device. Spinners choose mode, rounds, level,
 * hostages, timeout and up time, and each change is pushed out through
 * OnFragmentInteractionListener.sendSettings. onCreate takes the device from DeviceManager, leaves
 * the screen if the device is missing or disconnected, and subscribes to its coin and system-mode
 * reports. onCreateView builds the fixed spinners. onResume asks the device for its target counts,
 * which set the timeout and hostage choices. Spinner values are refilled from the listener's
 * stored TargetConfig for the selected mode, with item listeners detached during each refill. On
 * Wifi, a mileage check follows and, when no mileage has reached the stored limit, firmware
 * indices are checked one at a time for an upgrade.
 */
package com.pelvetia.acetech.itarget

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.ProgressCallback
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.util.BinaryCodec
import com.pelvetia.acetech.util.VersionUtils
import com.pelvetia.acetech.model.DeviceMaps
import com.pelvetia.acetech.db.FirmwareDao
import com.pelvetia.acetech.device2.ConnectionCallback
import com.pelvetia.acetech.device2.ConnectionType
import com.pelvetia.acetech.device2.CoinNumber
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.MileageInfos
import com.pelvetia.acetech.device2.MileageListener
import com.pelvetia.acetech.device2.ResultListener
import com.pelvetia.acetech.device2.SystemMode
import com.pelvetia.acetech.device2.SystemModeReport
import com.pelvetia.acetech.device2.TargetStatusListener
import com.pelvetia.acetech.device2.TargetSystemStatus
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Serves as its own click and item-selected listener for every spinner, the start button and the
 * record view, so onClick compares the view and onItemSelected switches on the parent id.
 */
class ITargetGameSetupFragment : BaseFragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {
    companion object {
        private val TAG = ITargetGameSetupFragment::class.java.name

        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Stores both strings in the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
         */
        fun newInstance(param1: String, param2: String): ITargetGameSetupFragment {
            val fragment = ITargetGameSetupFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }


    private var gameModeLayout: RelativeLayout?=null
    private var levelLayout:RelativeLayout?=null

    // Show Hide Items
    private var roundLayout: RelativeLayout?=null
    private var upTimeLayout: RelativeLayout?=null
    private var hostageLayout: RelativeLayout?=null
    private var timeoutLayout: RelativeLayout?=null
    private var bulletCountLayout: RelativeLayout?=null
    private var coinNumberView: TextView?=null
    private var startButton: Button?=null
    private var gameRecordView: TextView?=null


    /**
     * Sum of fixed and moving targets from the last power-status report. It stays 0 until onResume
     * gets a report, and while it is 0 the timeout spinner has a single entry and the hostage
     * spinner has one.
     */
    private var totalTarget = 0

    /**
     * bulletCountVisible mirrors hasItracer() from the power status and shows or hides the bullet
     * row. bulletCount keeps 10 until updateBulletCount reads the mode's stored value.
     */
    private var bulletCountVisible=false
    private var bulletCount = 10

    /**
     * Set in onCreate from the base fragment's listener; because it is lateinit, any use before
     * onCreate throws.
     */
    private lateinit var interactionListener: OnFragmentInteractionListener

    /**
     * Taken from DeviceManager in onCreate; a null value makes onCreate pop the back stack and
     * makes onCreateView return early.
     */
    private var device: DeviceConnection?=null

    // flag indicates that connection is ready to handle game mode request
    private var gameModeReady:Boolean = false


    /**
     * Last firmware index tried by checkFirmwareUpdate. Starting at -1 lets the first lookup take
     * the first listed index above -1, and each later lookup only moves past it.
     */
    private var selectedFwVersion: Int = -1
    /**
     * 120 * 60 * 1000 = 7,200,000 ms, the minimum gap of two hours between mileage warnings.
     */
    private val odoCheckDiffTime:Int = 120*60*1000

    private var gameModeSpinner: Spinner?=null
    private var roundSpinner: Spinner?=null
    private var levelSpinner: Spinner?=null
    private var hostageSpinner: Spinner?=null
    private var timeoutSpinner: Spinner?=null
    private var upTimeSpinner: Spinner?=null
    private var bulletCountView: TextView?=null

    /**
     * Its ordinal is also the spinner position selected whenever the game-mode spinner is rebuilt.
     */
    private val defaultMode:GameMode = GameMode.SHOT_TIMER

    // currently selected game mode
    private var gameMode:GameMode = defaultMode

    /**
     * Asks the device for mileage and compares each entry with the odo limit in AmmoSettings. An
     * error message ends the chain quietly, so the firmware check is then skipped as well.
     */
    private fun checkMileage() {
        device?.queryInfoWithCallback(object : MileageListener{
            override fun onMessage(err: String) {

            }

            override fun onMileage(mileageInfos: MileageInfos) {
                val lastTime: Long
                val currentTimeMillis: Long
                lastTime = AmmoSettings.getInstance(context).odoWarningTime
                currentTimeMillis = System.currentTimeMillis()
                var odo = AmmoSettings.getInstance(context).odo
                val diff = currentTimeMillis - lastTime
                Log.d(TAG, "odo checking($odo): lastTime=" + lastTime + ", curTime=" + currentTimeMillis + ", diff=" + diff + ", odoCheckDiffTime=" + odoCheckDiffTime)
                // The first entry at or above the limit decides the outcome. The warning is shown
                // only when more than two hours have passed since the stored warning time; for
                // example, with a last warning 3 hours ago the diff is 10,800,000 ms, which
                // exceeds 7,200,000.
                for (mileage in mileageInfos.mileages) {
                    if (mileage.mileage >= odo) {
                        if(diff>odoCheckDiffTime){
                            // The time is saved before the dialog opens, so another check inside
                            // the next two hours stays silent even if the dialog is dismissed.
                            AmmoSettings.getInstance(context).odoWarningTime = currentTimeMillis
                            interactionListener.showMileageDialog(mileage.mileage.toString(), object : ProgressCallback {
                                override fun onFinish() {
                                    val fragment = CallIDFragment.newInstance(CallIDFragment.TargetType.MOVING_TARGET)
                                    parentFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "CallIDFragment").addToBackStack(null).commit()
                                }

                                override fun onStart() {
                                }
                            })
                        }
                        // Returns whether or not the dialog was shown, so a reached limit always
                        // skips the firmware check for this pass.
                        return
                    }
                }
                // Reached only when every mileage is below the limit.
                checkFirmwareUpdate()
            }
        })
    }


    /**
     * Walks the firmware indices listed for this device name. For example, with index [1, 3, 5]
     * and selectedFwVersion -1, the calls try 1, then 3, then 5, stopping at the first one that
     * offers an upgrade. A missing map entry, no higher index, or no stored firmware ends the
     * walk.
     */
    private fun checkFirmwareUpdate() {
        Log.d(TAG, "checkingForUpdate...")
        // firmware indices available for this model
        val index = DeviceMaps.getIndexMap().get(device!!.processedName) ?: return
        // 遞增升級韌體
        val selected = index.firstOrNull { it > selectedFwVersion } ?: return
        // Recorded before the device read, so openUpgradeFragment and any follow-up call see this
        // index.
        selectedFwVersion = selected
        Log.d(TAG, "getVer: selected=" + selected)
        val dao = FirmwareDao(context)
        // When the database has no file for this index, the walk stops here without moving on to
        // higher indices.
        val fwInfo = dao.getFirmware(device!!.processedName, selected) ?: return

        device?.readVersionFromDevice(selected,object : ResultListener{

            override fun onSuccess(index: Int, err: String) {
                Log.e(TAG, "onGetFwInfoFail::" + index + " " + err)
            }

            // This callback receives the file index and the version string read from the device,
            // so the comparison and the move to the next index both happen here.
            override fun onFailure(fileSelect: Int, version: String) {
                Log.d(TAG, "onGetFwInfo: fileSelect=" + fileSelect + " ver=" + version)
                Log.d(TAG, "onGetFwInfo: fwInfo:" + fwInfo)
                // An upgrade is offered only when the stored firmware is newer than the version read
                // for this index and the stored file passes validation.
                if (VersionUtils.isNewerVersion(version, fwInfo.version) && fwInfo.file != null) {
                    if (BinaryCodec.isValidFile(fwInfo.file!!)) {
                        // The upgrade screen opens only after the listener's coin check reports
                        // onFinish.
                        interactionListener.checkCoinUpgrade(object : ProgressCallback {
                            override fun onFinish() {
                                openUpgradeFragment()
                            }
                            override fun onStart() {
                            }
                        })
                        return
                    }
                }
                // Inside this callback, index is the outer list of firmware indices, not a
                // callback parameter. The recursion moves on while a higher index remains.
                if (index.firstOrNull { it > selectedFwVersion } != null) {
                    checkFirmwareUpdate()
                }
            }
        })
    }

    private fun openUpgradeFragment() {
        // Passes the index chosen by the walk so the upgrade screen targets that firmware file.
        val fragment = CallIDFragment.newInstanceWithIndex(CallIDFragment.TargetType.UPGRADE, selectedFwVersion)
        parentFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "CallIDFragment").addToBackStack(null).commit()
    }

    private fun startGame() {
        // Settings go out before the start request so the device has the current values when the
        // game begins.
        sendGameSettings()
        interactionListener.startGameMode(gameMode, bulletCountVisible)
    }

    private fun openGameRecord(){
        Log.d("debug_test", "onGameRecordDetailPressed")
        listener?.let{ (it as OnFragmentInteractionListener).onGameRecordRequested(gameMode) }
    }


    /**
     * Each settings row is shown or hidden according to TargetConfig.isVisible for the current
     * mode; the bullet row is handled separately in updateBulletCount.
     */
    private fun updateLayoutVisibility(){
        Log.d(TAG, "showHideItems")
        roundLayout!!.visibility = if(TargetConfig.isVisible(gameMode, TargetConfig.SettingKey.ROUND))  View.VISIBLE else View.GONE
        timeoutLayout!!.visibility = if(TargetConfig.isVisible(gameMode, TargetConfig.SettingKey.TIMEOUT))  View.VISIBLE else View.GONE
        levelLayout!!.visibility = if(TargetConfig.isVisible(gameMode, TargetConfig.SettingKey.LEVEL))  View.VISIBLE else View.GONE
        hostageLayout!!.visibility = if(TargetConfig.isVisible(gameMode, TargetConfig.SettingKey.HOSTAGE))  View.VISIBLE else View.GONE
        upTimeLayout!!.visibility = if(TargetConfig.isVisible(gameMode, TargetConfig.SettingKey.UPTIME))  View.VISIBLE else View.GONE
    }

    /**
     * Row visibility is updated in every case. The stored bullet count is only read once
     * gameModeReady is true, and only the non-Wifi path in onResume sets that flag in this class.
     */
    private fun updateBulletCount() {
        if (bulletCountVisible) {
            bulletCountLayout?.visibility = View.VISIBLE
        } else if (!bulletCountVisible) {
            bulletCountLayout?.visibility = View.GONE
        }

        if(!gameModeReady){
            Log.w(TAG, "gameModeReady=" + gameModeReady)
            return
        }
        bulletCount = (listener as OnFragmentInteractionListener).getGameSetting(gameMode).bulletCount
        bulletCountView?.setText(String.format(getString(R.string.bullet_prefix), bulletCount))
    }

    private fun sendGameSettings(){
        // Round, level and hostage are sent as 1-based values taken from spinner positions.
        val round = roundSpinner!!.selectedItemPosition + 1
        val level =  levelSpinner!!.selectedItemPosition + 1
        // With index 1, round 2 and totalTarget 4, the timeout is (1+2)*2*4 = 24, which matches
        // the second label built in updateTimeoutSpinner; index 5 gives 3600 whatever the round.
        val index = timeoutSpinner!!.selectedItemPosition
        // entries 1-5: 2 to 6 per target and round, entry 6: 3600
        val timeout = if(index<5) {(index + 2) * round * totalTarget} else 3600
        val hostage = hostageSpinner!!.selectedItemPosition + 1
        // six up-time entries
        val uptime = upTimeSpinner!!.selectedItemPosition
        // Up time is sent as the raw 0-based position, the same value updateUpTimeSpinner selects
        // from gs.uptime.
        interactionListener.sendSettings(gameMode,round, timeout, level, hostage, uptime, bulletCount)

    }
    /**
     * Rebuilds the hostage choices from totalTarget. There are totalTarget/2 + 1 entries labelled
     * from 1 upward, so 5 targets give 3 entries (1, 2, 3).
     */
    private fun updateHostageSpinner() {
        Log.d(TAG, "updateHostageSpinner")
        val gs = (listener as OnFragmentInteractionListener).getGameSetting(gameMode)
        Log.d(TAG, "updateHostageSpinner gs:" + gs)
        val hostage = ArrayList<String>()
        Log.d(TAG, "updateHostageSpinner totalTarget=" + totalTarget)

        for (i in 0 until totalTarget / 2 + 1) {
            hostage.add(String.format(getString(R.string.hostage_prefix), i + 1))
        }
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_text, hostage.toTypedArray())
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        hostageSpinner!!.adapter = adapter

        // A stored hostage count greater than the entry count falls back to the first entry; for
        // example, 4 with 5 targets selects position 0.
        if (gs.hostage <= totalTarget / 2 + 1) {
            hostageSpinner!!.setSelection(gs.hostage - 1)
        } else {
            hostageSpinner!!.setSelection(0)
        }
    }


    /**
     * Loads the selected mode's TargetConfig into every spinner and the bullet row, then
     * reattaches listeners.
     */
    private fun updateSpinners() {
        val  gs = interactionListener.getGameSetting(gameMode)
        Log.d(TAG, "updateSpinners gameModeSetting:$gs")
        // Detached while the mode's values are shown, so that no selection made here sends the
        // other spinners' old positions as this mode's settings.
        roundSpinner?.onItemSelectedListener = null
        levelSpinner?.onItemSelectedListener = null
        hostageSpinner?.onItemSelectedListener = null

        // Stored round and level are 1-based, so 3 selects position 2.
        roundSpinner?.setSelection(gs.round - 1)

        levelSpinner?.setSelection((gs.level)-1)

        updateUpTimeSpinner()
        // The stored round is passed rather than the spinner position, so timeout labels match the
        // mode's settings even before the round spinner has applied the new selection.
        updateTimeoutSpinner(gs.round)
        updateHostageSpinner()
        updateBulletCount()
        roundSpinner?.onItemSelectedListener = this
        levelSpinner?.onItemSelectedListener = this
        hostageSpinner?.onItemSelectedListener = this
    }

    /**
     * Rebuild the timeout spinner entries for the given round count.
     * @param round
     */
    private fun updateTimeoutSpinner(round:Int) {
        // Detach the listener while the adapter is replaced.
        timeoutSpinner?.onItemSelectedListener = null

        // Timeout labels depend on both target count and rounds, so the adapter is rebuilt
        // whenever either changes.
        if (0<totalTarget) {
            val  gs = (listener as OnFragmentInteractionListener).getGameSetting(gameMode)

            Log.d(TAG, "gs:$gs")
            // Entries are totalTarget*round times 2 to 6, then 3600. For example, 4 targets and 2
            // rounds give 16, 24, 32, 40, 48 and 3600.
            val timeout = arrayOf(
                    String.format(getString(R.string.timeout_prefix), totalTarget * round * 2),
                    String.format(getString(R.string.timeout_prefix), totalTarget * round * 3),
                    String.format(getString(R.string.timeout_prefix), totalTarget * round * 4),
                    String.format(getString(R.string.timeout_prefix), totalTarget * round * 5),
                    String.format(getString(R.string.timeout_prefix), totalTarget * round * 6),
                    String.format(getString(R.string.timeout_prefix), 3600)

                    )


            val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, timeout)
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
            timeoutSpinner?.adapter = adapter

            val  timeoutSelect = gs.timeout
            // Maps the stored timeout back to a position by recomputing the same products; any
            // other value, including the x2 product, selects position 0.
            when(timeoutSelect) {
                (totalTarget * round * 3)-> timeoutSpinner?.setSelection(1)
                (totalTarget * round * 4) -> timeoutSpinner?.setSelection(2)
                (totalTarget * round * 5) -> timeoutSpinner?.setSelection(3)
                (totalTarget * round * 6) -> timeoutSpinner?.setSelection(4)
                3600 -> timeoutSpinner?.setSelection(5)
                else -> timeoutSpinner?.setSelection(0)
            }

        } else {
            // With no targets known, the spinner holds a single entry labelled 0.
            val timeout = arrayOf(String.format(getString(R.string.timeout_prefix), 0))
            val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, timeout)
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
            timeoutSpinner?.adapter = adapter
            timeoutSpinner?.setSelection(0)
        }

        timeoutSpinner?.onItemSelectedListener = this
    }

    /**
     * Builds six fixed up-time labels (default, then 4, 5, 8, 10 and 12 seconds) and selects the
     * stored uptime directly as a position.
     */
    private fun updateUpTimeSpinner() {
        upTimeSpinner?.onItemSelectedListener = null

        val  gs = (listener as OnFragmentInteractionListener).getGameSetting(gameMode)

        Log.d(TAG, "updateUpTimeSpinner gs:" + gs)
        val upTime = ArrayList<String>()

        for (i in 0..5) {
            when(i) {
                 0-> upTime.add(String.format(getString(R.string.up_time_prefix), getString(R.string.up_time_default)))
                 1-> upTime.add(String.format(getString(R.string.up_time_prefix), String.format(getString(R.string.second_sufix), 4)))
                 2-> upTime.add(String.format(getString(R.string.up_time_prefix), String.format(getString(R.string.second_sufix), 5)))
                 3-> upTime.add(String.format(getString(R.string.up_time_prefix), String.format(getString(R.string.second_sufix), 8)))
                 4-> upTime.add(String.format(getString(R.string.up_time_prefix), String.format(getString(R.string.second_sufix), 10)))
                else -> upTime.add(String.format(getString(R.string.up_time_prefix), String.format(getString(R.string.second_sufix), 12)))
            }

        }
        val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, upTime.toTypedArray())
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        upTimeSpinner?.adapter = adapter

        Log.d(TAG, "updateUpTimeSpinner:" + gs.toString())

        upTimeSpinner?.setSelection(gs.uptime)
        upTimeSpinner?.onItemSelectedListener = this
    }

    /**
     * Each resume re-queries the target counts, so the timeout and hostage choices follow targets
     * added or removed while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        device?.queryPowerStatus(object :
                TargetStatusListener {
            override fun onMessage(err: String) {
                Log.e(TAG, "getOnlineStatus: $err")
            }
            override fun onTargetStatus(onLineStatus: TargetSystemStatus) {
                // Fixed and moving targets are counted together for the timeout products and the
                // hostage range.
                totalTarget = onLineStatus.targetNumber + onLineStatus.movingTargetNumber
                bulletCountVisible = onLineStatus.hasItracer()

                // Wifi refreshes spinners at once and starts the mileage and firmware chain. Other
                // connections first call initGameMode once, and refresh spinners only from its
                // onDisconnected callback.
                when (device?.getConnectionType()) {
                    ConnectionType.Wifi -> {
                        updateSpinners()
                        checkMileage()
                    }
                    else -> {
                        if (!gameModeReady) {
                            device?.initGameMode(object : ConnectionCallback{
                                override fun onConnected() {
                                }

                                override fun onDisconnected() {
                                    // Setting this flag is what lets updateBulletCount read the
                                    // stored bullet count.
                                    gameModeReady = true
                                    updateSpinners()
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    @Override
    override fun onClick(v: View) {
        // Views are compared by identity with the held references, so any other clicked view does
        // nothing.
        if(v == startButton) {
            startGame()
        } else if(v == gameRecordView) {
            openGameRecord()
        }
    }
    /**
     * A mode change shows the mode's rows and values without sending them. A round change rebuilds
     * timeout labels for the new round and then sends. Any other spinner sends directly.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
        when (parent?.id) {
            R.id.game_mode_spinner ->{
                // The position is used as a GameMode ordinal, so the spinner entries must keep the
                // enum's order.
                gameMode = GameMode.values()[position]
                Log.d(TAG, "mode selected:" + gameMode)
                updateLayoutVisibility()
                updateSpinners()

            }
            R.id.game_round_spinner-> {
                // Position is 0-based, so +1 gives the round count used in the timeout products.
                updateTimeoutSpinner(position+1)
                sendGameSettings()
            }
            else -> sendGameSettings()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    /**
     * Must run before the view is created: it supplies interactionListener and device, which
     * onCreateView and the spinner refresh methods use.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        interactionListener = listener as OnFragmentInteractionListener

        device = DeviceManager.getInstance(context).currentDevice
        device?.let{
            // A device that is present but not connected ends setup here, before any subscriptions
            // are added.
            if(!it.isConnected) {
                activity?.supportFragmentManager?.popBackStack()
                return
            }
            // update the coin number and the start button on coin reports
            autoDisposable.add(it.eventSubject
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.filter{x -> x is CoinNumber}
                    ?.map{x -> x as CoinNumber}
                    ?.subscribe{x ->
                        coinNumberView?.text = String.format(getString(R.string.coin_number), x.coinNumber)
                        // With zero coins the start button is disabled and shown gray; any
                        // positive count enables it.
                        startButton?.isEnabled = x.coinNumber>0
                        val color = if (x.coinNumber > 0) R.color.colorSelected else R.color.colorGray
                        startButton?.setBackgroundColor(resources.getColor(color))

                    }!!)

            // receive report when SystemMode is changed
            autoDisposable.add(it.eventSubject
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.filter{x -> x is SystemModeReport}
                    ?.map{x -> x as SystemModeReport}
                    ?.subscribe{x ->

                        val entries = arrayOf(String.format(getString(R.string.game_mode_prefix), getString(R.string.shot_timer)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.whack_a_mole)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.rescue)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.complete)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.demo)))

                        // Arcade mode gets the first four modes only, so positions still line up
                        // with GameMode ordinals.
                        val arcadeEntries = arrayOf(String.format(getString(R.string.game_mode_prefix), getString(R.string.shot_timer)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.whack_a_mole)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.rescue)),
                                String.format(getString(R.string.game_mode_prefix), getString(R.string.complete)))

                        // Arcade mode offers no demo entry
                        gameModeSpinner?.onItemSelectedListener = null

                        val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, if(x.mode == SystemMode.Arcade) arcadeEntries else entries)
                        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)

                        gameModeSpinner?.adapter = adapter
                        // The rebuilt spinner returns to the default mode's position; gameMode
                        // itself is not changed in this callback.
                        gameModeSpinner?.setSelection(defaultMode.ordinal)
                        gameModeSpinner?.onItemSelectedListener = this

                        if(x.mode == SystemMode.Arcade) {
                            coinNumberView?.visibility = View.VISIBLE
                            // In Arcade mode the coin count is shown and a ping is sent if
                            // connected. Other modes enable start without needing coins.
                            device?.sendPingIfConnected()
                        } else {
                            startButton?.isEnabled = true
                            startButton?.setBackgroundColor(resources.getColor(R.color.colorSelected))
                            coinNumberView?.visibility = View.GONE
                        }
                    }!!)

            // Reset is sent only to AceTarget devices, after both subscriptions are in place.
            if(it.isAceTarget) {
                it.sendReset()
            }
        }?: run{
            // Runs when no current device exists.
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Builds every spinner, binds views and click handlers, and then, when a device exists, fills
     * the coin text and the initial values.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_itarget,container, false)

        gameModeSpinner = view.findViewById(R.id.game_mode_spinner)
        //iTarget, AceTarget 圖片切換
        val view1: ImageView? = view.findViewById(R.id.itarget_icon)
        val imageRes: Int
        // The banner image depends on whether the device reports itself as AceTarget.
        imageRes = if (device?.isAceTarget == true) {
            R.drawable.acetarget
        } else {
            //原本預設
            R.drawable.itarget_banner
        }
        view1?.setImageResource(imageRes)


        // All five modes are listed here; a later SystemModeReport may replace this list with the
        // four-entry Arcade list.
        val entries = arrayOf(String.format(getString(R.string.game_mode_prefix), getString(R.string.shot_timer)),
                String.format(getString(R.string.game_mode_prefix), getString(R.string.whack_a_mole)),
                String.format(getString(R.string.game_mode_prefix), getString(R.string.rescue)),
                String.format(getString(R.string.game_mode_prefix), getString(R.string.complete)),
                String.format(getString(R.string.game_mode_prefix), getString(R.string.demo)))

        val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, entries)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        gameModeSpinner!!.adapter = adapter
        gameModeSpinner!!.setSelection(defaultMode.ordinal)
        gameModeSpinner!!.onItemSelectedListener = this

        // Round and level each offer 1 to 5, and their positions map to value minus one.
        roundSpinner = view.findViewById(R.id.game_round_spinner)
        val roundchoices = arrayOf(String.format(getString(R.string.round_prefix), 1),
                String.format(getString(R.string.round_prefix), 2),
                String.format(getString(R.string.round_prefix), 3),
                String.format(getString(R.string.round_prefix), 4),
                String.format(getString(R.string.round_prefix), 5))
        val adapter1 = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, roundchoices)
        adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        roundSpinner!!.adapter = adapter1
        roundSpinner!!.onItemSelectedListener = this

        levelSpinner = view.findViewById<Spinner>(R.id.game_level_spinner)
        val levelchoices = arrayOf(String.format(getString(R.string.level_prefix), 1),
                String.format(getString(R.string.level_prefix), 2),
                String.format(getString(R.string.level_prefix), 3),
                String.format(getString(R.string.level_prefix), 4),
                String.format(getString(R.string.level_prefix), 5))

        val adapter2 = ArrayAdapter<String>(requireContext(), R.layout.spinner_text, levelchoices)
        adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        levelSpinner!!.adapter = adapter2
        levelSpinner!!.onItemSelectedListener = this

        // Hostage, timeout and up-time spinners get their adapters later, from updateSpinners.
        hostageSpinner = view.findViewById(R.id.game_hostage_spinner)
        hostageSpinner!!.onItemSelectedListener = this

        timeoutSpinner = view.findViewById(R.id.game_timeout_spinner)
        timeoutSpinner!!.onItemSelectedListener = this

        upTimeSpinner = view.findViewById(R.id.game_up_time_spinner)
        upTimeSpinner!!.onItemSelectedListener = this
        // The bullet count is a TextView whose text is filled by updateBulletCount.
        bulletCountView = view.findViewById(R.id.bullet_count_spinner)
        bulletCountView?.setOnClickListener(this)

        startButton = view.findViewById(R.id.game_start)
        startButton!!.setOnClickListener(this)

        gameModeLayout = view.findViewById(R.id.game_mode)
        levelLayout = view.findViewById(R.id.game_level)
        roundLayout = view.findViewById(R.id.game_round)
        upTimeLayout = view.findViewById(R.id.game_up_time)
        hostageLayout = view.findViewById(R.id.game_hostage)
        timeoutLayout = view.findViewById(R.id.game_timeout)
        bulletCountLayout = view.findViewById(R.id.bullet_count)


        gameRecordView = view.findViewById(R.id.game_record)
        gameRecordView?.setOnClickListener(this)


        coinNumberView = view.findViewById(R.id.coin_number)
        // With no device, onCreate has already left the setup: the rest needs one.
        if (device == null) return view
        // Shows the device's lastModeValue as the coin count until the first CoinNumber report
        // arrives; iTarget devices hide the coin view.
        coinNumberView?.text = String.format(getString(R.string.coin_number), device!!.lastModeValue)
        if(device!!.isItarget) coinNumberView?.visibility = View.GONE


        // Runs before onResume has a target count, so timeout and hostage start with their
        // single-entry zero-target lists.
        updateLayoutVisibility()
        updateSpinners()

        return view
    }


    /**
     * Implemented by the hosting listener. It stores per-mode settings, forwards them to the
     * device, and runs the dialogs and screens this fragment triggers.
     */
    interface OnFragmentInteractionListener {
        fun startGameMode(mode: GameMode, itracer:Boolean)
        fun sendSettings(GameMode:GameMode, round: Int, timeOut: Int, level: Int, hostage: Int, upTime: Int, bulletCount:Int)
        fun onGameRecordRequested(mode: GameMode)
        /**
         * Returns the stored settings for a mode. Its round, level and hostage are 1-based; its
         * uptime is a 0-based position; its timeout is an absolute value.
         */
        fun getGameSetting(mode: GameMode): TargetConfig
        fun checkCoinUpgrade(progressCallback: ProgressCallback)
        fun showMileageDialog(text: String, progressCallback: ProgressCallback)
    }


}
