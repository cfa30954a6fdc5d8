/*
 * Hosts the app's one fragment container and links the screens to the device that DeviceManager
 * currently holds as selected. Fragments and scanners call back through the listener interfaces
 * this activity implements, and it forwards each call to DeviceManager's current DeviceConnection
 * or swaps the fragment shown in R.id.frameLayout. The connection callbacks (onConnected,
 * onDisconnected, onConnectFailed) choose the next screen: the record screen, the target setup
 * flow or the device list. Wi-Fi devices are found by watching connectivity and pinging the
 * gateway. BLE devices are found by BleScanner, which starts only after the location permission is
 * granted. Toolbar elements are worked out again from the top fragment on each fragment attach or
 * back-stack change, and firmware checks run through FirmwareDao for Wi-Fi or a background task
 * for BLE.
 */
package com.pelvetia.acetech

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.UriMatcher
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import com.pelvetia.acesoft.BuildConfig
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.ammo.SettingAmmoFragment
import com.pelvetia.acetech.ammo.SettingFragment
import com.pelvetia.acetech.ammo.ShotHistoryFragment
import com.pelvetia.acetech.ammo.TracerFragment
import com.pelvetia.acetech.base.FragmentListener
import com.pelvetia.acetech.base.TitledFragment
import com.pelvetia.acetech.ble.BleScanner
import com.pelvetia.acetech.calculator.CalculatorFragment
import com.pelvetia.acetech.model.DeviceMaps
import com.pelvetia.acetech.model.DeviceModels
import com.pelvetia.acetech.wifi.ConnectivityLiveData
import com.pelvetia.acetech.wifi.WifiInfo2
import com.pelvetia.acetech.record.RecordItem
import com.pelvetia.acetech.record.RecordStore
import com.pelvetia.acetech.db.FirmwareDao
import com.pelvetia.acetech.device2.ConnectionType
import com.pelvetia.acetech.device2.DeviceCallback
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device.DeviceReady
import com.pelvetia.acetech.device2.DeviceStateListener
import com.pelvetia.acetech.device2.Placeholder
import com.pelvetia.acetech.device2.UpgradeStatusListener
import com.pelvetia.acetech.device2.DeviceStatus
import com.pelvetia.acetech.device2.Value
import com.pelvetia.acetech.device2.ItemList
import com.pelvetia.acetech.device2.SystemMode
import com.pelvetia.acetech.device2.TargetStatusListener
import com.pelvetia.acetech.device2.TargetSystemStatus
import com.pelvetia.acetech.device2.ResultListener
import com.pelvetia.acetech.device.DeviceFragment
import com.pelvetia.acetech.dialog.ProgressDialogFragment
import com.pelvetia.acetech.dialog.PairingWaitFragment
import com.pelvetia.acetech.firmware.FirmwareInfo
import com.pelvetia.acetech.gamerecord.GameRecordFragment
import com.pelvetia.acetech.itarget.AutoDisposable
import com.pelvetia.acetech.itarget.TargetConfig
import com.pelvetia.acetech.itarget.GameMode
import com.pelvetia.acetech.itarget.GameSettingFragment
import com.pelvetia.acetech.itarget.ITargetActivity
import com.pelvetia.acetech.itarget.ITargetGameSetupFragment
import com.pelvetia.acetech.itarget.ITargetSetupFragment
import com.pelvetia.acetech.itarget.ITargetSystemSettingFragment
import com.pelvetia.acetech.itarget.ItargetRunningFragment
import com.pelvetia.acetech.itarget.ModeSetupFragment
import com.pelvetia.acetech.itarget.SystemSetupFragment
import com.pelvetia.acetech.itarget.SystemStatusFragment
import com.pelvetia.acetech.itarget.CallIDFragment
import com.pelvetia.acetech.itarget.TargetIdFragment2
import com.pelvetia.acetech.language.LanguageListFragment
import com.pelvetia.acetech.web.WebFragment
import com.pelvetia.acetech.network.HttpFetcher
import com.pelvetia.acetech.c0.RecordFragment
import com.pelvetia.acetech.savedrecord2.RecordRepository
import com.pelvetia.acetech.savedrecord.SavedRecordFragment
import com.pelvetia.acetech.download.DownloadFwTask
import com.pelvetia.acetech.download.DownloadFwTaskInterface
import com.pelvetia.acetech.util.VersionUtils
import com.pelvetia.acetech.viewmodel.FwRepository
import com.pelvetia.acetech.viewmodel.FwViewModel
import com.pelvetia.acetech.viewmodel.ViewModelFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingResult
import com.stealthcopter.networktools.ping.PingStats
import com.tbruyelle.rxpermissions2.RxPermissions
import app.dialog.PromptCallback
import app.dialog.PromptDialog
import app.dialog.PromptDialogBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.yariksoffice.lingver.Lingver

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each implemented listener lets a fragment, the scanner or a download task reach this activity.
 * Most implementations look up DeviceManager.getInstance(this).currentDevice on every call instead
 * of caching it, so they always act on whichever device is selected at that moment and return
 * neutral values when none is.
 */
class MainActivity : RxAppCompatActivity(),
        RecordFragment.FragmentInteractionListener, SavedRecordFragment.OnRecordClickListener, SettingFragment.OnFragmentInteractionListener,
        DeviceFragment.PagerListener, TracerFragment.TracerListener, SettingAmmoFragment.DeviceProvider,
        LanguageListFragment.OnLanguageSelectedListener, ITargetGameSetupFragment.OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener,
        ShotHistoryFragment.OnShotHistoryListener, View.OnClickListener, DeviceStateListener, BleScanner.ScanCallback,
        ITargetSystemSettingFragment.OnFragmentInteractionListener, FragmentListener, ITargetSetupFragment.OnFragmentInteractionListener,
        DownloadFwTaskInterface, ModeSetupFragment.OnModeListener, CallIDFragment.OnFragmentInteractionListener {

    /**
     * Assigned a fresh instance each time showCalculator runs. Being lateinit, reading it before
     * the first calculator tab press would throw.
     */
    private lateinit var calViewFragment: CalculatorFragment
    /**
     * Kept so that a new toast can cancel the one still on screen, as onDisconnected and
     * checkFirmware do, instead of queueing behind it.
     */
    private var toast: Toast? = null
    /**
     * The pairing countdown dialog. Every path that shows a new one dismisses the old one first,
     * and connect, disconnect and connect failure also dismiss it.
     */
    private var waitDialogFragment: PairingWaitFragment? = null
    /**
     * The gateway ping loop for the current Wi-Fi network. A new connectivity emission cancels it
     * before starting another, and it is also cancelled when an AceTarget device connects.
     */
    private var ping: Ping? = null
    /**
     * Target of a device switch that waits for the current device to finish disconnecting.
     * selectPage sets it and onDisconnected connects to it, then clears it.
     */
    var pendingDevice: DeviceConnection? = null
    private var bottomNavigationView: BottomNavigationView? = null
    private var titleBar: View? = null
    private var subTitleBar: View? = null
    private var saveButton: View? = null
    private var itargetInfoButton: ImageButton? = null

    // 300000 ms = 5 min
    private val batteryAlertIntervalMs = 300000

    /**
     * Disposed on connect failure, on disconnect and in cancelConnectionWait. The null-safe call
     * makes disposing a no-op while nothing is held.
     */
    private var connectionSubscription: Disposable? = null

    private var itargetSetupButton: ImageButton? = null
    /**
     * Bound to this activity's lifecycle in onCreate. The init and self-test subscriptions are
     * registered here after they subscribe.
     */
    private var autoDisposable = AutoDisposable()

    /**
     * onBulletReceived appends incoming shots here. onReset and onConnected clear the store
     * obtained through RecordStore.getInstance().
     */
    private val bulletManager: RecordStore = RecordStore.getInstance()

    /**
     * Single slot for prompt dialogs. Each builder dismisses the previous one before replacing it,
     * so only the newest prompt stays referenced and shown.
     */
    private var currentDialog: PromptDialog? = null
    /**
     * Separate slot for firmware upgrade progress, so other prompts replacing currentDialog do not
     * close it. Disconnect and upgrade failure dismiss it.
     */
    private var firmwareDialog: PromptDialog? = null
    /**
     * Language chosen in the list. It is only stored here and takes effect when the save button
     * runs onSaveClicked.
     */
    private var locale: Locale? = null
    /**
     * Makes onResume add the initial DeviceFragment only once. Later resumes leave the container
     * as it is.
     */
    private var deviceFragmentShown: Boolean = false
    /**
     * True between onResume and onPause. onDisconnected checks it to decide whether to jump back
     * to the device list.
     */
    var isForeground: Boolean = false
        private set
    /**
     * Shared by initAc6000Device and onSelfTest, so starting one overwrites the reference held for
     * the other. The init subscriber also reads it from inside its own doOnNext to dispose itself.
     */
    lateinit var ac6000Dis: Disposable

    /**
     * One-shot wait for the device's shot list. It is disposed when the list arrives, when a new
     * request replaces it, and in onDestroy.
     */
    private var shotHistorySubscription: Disposable? = null

    /**
     * Blocking spinner shown while connecting, switching devices, initialising or self-testing.
     * Each show dismisses the previous spinner first so none is left orphaned.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Bound to the main looper. onSelfTest posts its spinner creation through it so that the
     * creation runs on the UI thread after the current message.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View) {
        // Every toolbar view registered in onCreate shares this listener. Ids not listed here are
        // ignored.
        when (v.id) {
            R.id.icon -> showAboutDialog()
            R.id.home -> showDeviceList()
            R.id.save -> onSaveClicked()
            R.id.back_icon -> onBackPressed()
            R.id.itarget_setup -> showItargetSettings()
            R.id.itarget_info -> showSystemStatus()
            R.id.clear_shot_history -> clearShotHistory()
        }
    }

    /**
     * Does nothing without a selected device. Otherwise it clears the records on the device, then
     * hands the device's shootRecords to the "ShotHistory" fragment, if one is present, so the
     * list on screen matches the cleared state.
     */
    private fun clearShotHistory() {
        val deviceConnection = DeviceManager.getInstance(this).currentDevice
        if (deviceConnection != null) {
            deviceConnection.clearShootRecords()
            val fragment = supportFragmentManager.findFragmentByTag("ShotHistory") as ShotHistoryFragment?
            fragment?.setShotHistory(deviceConnection.shootRecords)
        }
    }

    private fun showAboutDialog() {
        // The versionName of this package is formatted into the app_version string for the dialog
        // message.
        val packageInfo = packageManager.getPackageInfo(packageName, 1)
        val version = String.format(getString(R.string.app_version), packageInfo.versionName)
        currentDialog?.dismiss()

        currentDialog = PromptDialogBuilder(this).setTitle(getString(R.string.about)).setMessage(version)
            .setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(true).setConfirmButton(getString(R.string.yes),
                PromptCallback { dialog -> dialog.dismiss() }
            ).build()

        currentDialog?.show()
    }

    /**
     * Confirming turns the low-battery alert off for good through AmmoSettings. Cancelling only
     * closes the dialog, so updateBatteryIcon can raise it again once the alert interval has
     * passed.
     */
    private fun showBatteryWarningDialog() {
        currentDialog?.dismiss()
        currentDialog = PromptDialogBuilder(this).setType(PromptDialog.Type.PIC).setAutoDismiss(true).setConfirmButton(getString(R.string.yes),
                PromptCallback { dialog ->
                    AmmoSettings.getInstance(applicationContext).disableBatteryAlert()
                    dialog.dismiss()
                }).setCancelButton(getString(R.string.cancel),
            PromptCallback { dialog -> dialog.dismiss() }
        ).build()
        currentDialog?.show()
    }

    /**
     * Pushes CallIDFragment in UPGRADE mode for the given index onto the back stack, so Back
     * returns to the screen beneath it.
     */
    private fun showCallIdFragment(id: Int) {
        val fragment = CallIDFragment.newInstanceWithIndex(CallIDFragment.TargetType.UPGRADE, id)
        supportFragmentManager
                .beginTransaction()
                .add(R.id.frameLayout, fragment, "CallIDFragment")
                .addToBackStack(null)
                .commit()
    }

    /**
     * The calculator is added on top of what the container already holds, not replacing it, and
     * without a back-stack entry. onBackPressed therefore finishes the activity from here when the
     * stack is empty.
     */
    private fun showCalculator() {
        calViewFragment = CalculatorFragment.newInstance("", "")
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, calViewFragment, "Calculator").commit()
        titleBar?.visibility = View.VISIBLE
    }

    /**
     * Battery levels 1 to 4 pick the matching icon, and any other value, including 0 and values
     * above 4, shows battery_0. The low-battery alert is limited to one per
     * batteryAlertIntervalMs. For example, an alert at t=0 blocks the updates at t=120000, and an
     * update at t=300001 shows it again. lastBatteryAlertTime lives in the companion object, so
     * the limit also holds across a new MainActivity instance within the process.
     */
    fun updateBatteryIcon() {
        val deviceConnection = DeviceManager.getInstance(this).currentDevice
        if (deviceConnection != null) {
            Log.d(TAG, "updateBattery:" + deviceConnection.battery)
            when (deviceConnection.battery) {
                1 -> batteryIcon!!.setImageResource(R.drawable.battery_1)
                2 -> batteryIcon!!.setImageResource(R.drawable.battery_2)
                3 -> batteryIcon!!.setImageResource(R.drawable.battery_3)
                4 -> batteryIcon!!.setImageResource(R.drawable.battery_4)
                else -> batteryIcon!!.setImageResource(R.drawable.battery_0)
            }
            if (deviceConnection.isLowBattery && AmmoSettings.getInstance(this).isBatteryAlertEnabled && System.currentTimeMillis() - lastBatteryAlertTime > batteryAlertIntervalMs) {
                lastBatteryAlertTime = System.currentTimeMillis()
                showBatteryWarningDialog()
            }
        }
    }

    /**
     * Pops the whole back stack, including the bottom entry, then replaces the container with a
     * fresh DeviceFragment. The new instance is kept in deviceFragment so that scan callbacks can
     * refresh it.
     */
    private fun showDeviceList() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment: Fragment = DeviceFragment()
        deviceFragment = fragment as DeviceFragment
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment, "DEVICE").commit()
        supportFragmentManager.executePendingTransactions() // its view exists before a scan result refreshes it
    }

    /**
     * Resolves the four string resources and delegates to showConfirmDialog.
     */
    private fun showConfirmDialogByRes(title: Int, subTitle: Int, positiveText: Int, negativeText: Int, iosCallback: ProgressCallback) {
        showConfirmDialog(getString(title), getString(subTitle), getString(positiveText), getString(negativeText), iosCallback)
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons always ends it. The confirm button
     * reports onFinish and the cancel button reports onStart, so callers must read onFinish as
     * acceptance.
     */
    private fun showConfirmDialog(title: String, content: String, ok: String, cancel: String, iosCallback: ProgressCallback) {
        currentDialog?.dismiss()
        currentDialog = PromptDialogBuilder(this).setTitle(title).setMessage(content).setType(
            PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(false)
            .setConfirmButton(ok, PromptCallback { dialog ->
                iosCallback.onFinish()
                dialog.dismiss()
            })
            .setCancelButton(cancel, PromptCallback { dialog ->
                iosCallback.onStart()
                dialog.dismiss()
            }).build()
        currentDialog?.show()
    }

    /**
     * Holds the last ITargetGameSetupFragment created by showItargetFragment or
     * readStatusAndEnterAceTarget.
     */
    private var itargetSetupFragment: ITargetGameSetupFragment? = null
    /**
     * Opens the live record screen in "SpeedTest" mode with id 0 on the back stack. The reference
     * is kept so that onBulletReceived and onReset can update it.
     */
    private fun showRecordFragment() {
        recordFragment = RecordFragment.newInstance("SpeedTest", 0)
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, recordFragment!!, "RECORD").addToBackStack(null).commit()
    }

    /**
     * The game mode travels as its ordinal under "game_mode". Reordering the GameMode constants
     * changes which mode the receiving activity sees.
     */
    private fun startITargetActivity(gameMode: GameMode) {
        val intent = Intent(this, ITargetActivity::class.java)
        intent.putExtra("game_mode", gameMode.ordinal)
        startActivity(intent)
    }

    /**
     * For Wi-Fi devices the power status is queried first, and any status reply, whatever its
     * content, continues into readStatusAndEnterAceTarget. An error is only logged and leaves the
     * screen unchanged. Other connection types go straight to the game setup fragment on the back
     * stack.
     */
    private fun showItargetFragment() {
        val connection = DeviceManager.getInstance(this).currentDevice
        if (connection.connectionType === ConnectionType.Wifi) {
            connection.queryPowerStatus(object : TargetStatusListener {
                override fun onMessage(err: String) {
                    Log.e(TAG, "showItarget() $err")
                }

                override fun onTargetStatus(onLineStatus: TargetSystemStatus) {
                    readStatusAndEnterAceTarget()
                }
            })
        } else {
            itargetSetupFragment = ITargetGameSetupFragment.newInstance("", "")
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, itargetSetupFragment!!, "ITargetGameSetupFragment").addToBackStack(null).commit()
        }
    }

    /**
     * Pushes the system status screen onto the back stack.
     */
    private fun showSystemStatus() {
        val fragment = SystemStatusFragment.newInstance("", "")
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "SystemStatusFragment").addToBackStack(null).commit()
    }

    /**
     * Pushes the target system settings screen onto the back stack.
     */
    private fun showItargetSettings() {
        val fragment = ITargetSystemSettingFragment.newInstance("", "")
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "ITargetSystemSettingFragment").addToBackStack(null).commit()
    }

    /**
     * The dialog does not dismiss itself, so each button path closes it explicitly. The input must
     * equal the stored password exactly for callback.onDismiss to run. A mismatch shows a toast
     * and reports callback.cancel, the same as the cancel button.
     */
    private fun showPasswordDialog(callback: ConfirmCallback) {
        currentDialog?.dismiss()
        currentDialog = PromptDialogBuilder(this).setTitle(getString(R.string.please_input_pw)).setType(
            PromptDialog.Type.INPUT).setAutoDismiss(false).setConfirmButton(getString(R.string.yes), PromptCallback { dialog ->
                val correct = AmmoSettings.getInstance(this@MainActivity).getPassword()
                if (dialog.getInputText() == correct) {
                    callback.onDismiss()
                } else {
                    Toast.makeText(this@MainActivity, R.string.password_err, Toast.LENGTH_SHORT).show()
                    callback.cancel()
                }
                dialog.dismiss()
            }).setCancelButton(getString(R.string.cancel),
            PromptCallback { dialog ->
                callback.cancel()
                dialog.dismiss()
            }
        ).build()
        currentDialog?.show()
    }

    /**
     * Clears the back stack, then replaces the container with the saved-record list. The toolbar
     * changes run in runOnCommit, so they apply only once the transaction has actually executed.
     */
    private fun showSaveRecord() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment = SavedRecordFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment, "SAVE_RECORD").runOnCommit(Runnable {
            backIcon?.visibility = View.INVISIBLE
            batteryIcon?.visibility = View.INVISIBLE
            appIcon?.visibility = View.VISIBLE
            titleBar?.visibility = View.VISIBLE
            titleView?.visibility = View.INVISIBLE
            saveButton?.visibility = View.INVISIBLE
        }).commit()
    }

    /**
     * The record fragment most recently opened, either the live speed-test view or a saved-record
     * detail. Device callbacks refresh whichever one it holds.
     */
    private var recordFragment: RecordFragment? = null
    /**
     * Loads the saved record by id through RecordRepository only to show its title in the toolbar.
     * The detail fragment itself receives the id through newInstance.
     */
    fun showRecordDetail(id: Int) {
        recordFragment = RecordFragment.newInstance("REC_DETAIL", id)
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, recordFragment!!, "REC_DETAIL").addToBackStack(null).commit()
        val savedRecord = RecordRepository(this).get(id)
        titleView?.text = savedRecord.title
        titleView?.visibility = View.VISIBLE
        backIcon?.visibility = View.VISIBLE
        batteryIcon?.visibility = View.INVISIBLE
        appIcon?.visibility = View.INVISIBLE
        titleBar?.visibility = View.INVISIBLE
        subTitleBar?.visibility = View.INVISIBLE
    }

    /**
     * Assigned each time the shop tab is selected.
     */
    private var webFragment: WebFragment? = null
    /**
     * Added without a back-stack entry, so onBackStackChanged does not run for it and the toolbar
     * is set here directly.
     */
    private fun showWebView() {
        webFragment = WebFragment.newInstance("", "")
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, webFragment!!, "WEBVIEW").commit()
        batteryIcon?.visibility = View.INVISIBLE
        backIcon?.visibility = View.INVISIBLE
        appIcon?.visibility = View.INVISIBLE
        titleBar?.visibility = View.VISIBLE
        titleView?.visibility = View.INVISIBLE
        subTitleBar?.visibility = View.INVISIBLE
        saveButton?.visibility = View.INVISIBLE
    }

    /**
     * Every tab icon is first reset to its unselected drawable, and only the chosen item then gets
     * its highlighted drawable. In Arcade mode the selection is accepted but no screen changes and
     * all four icons stay unselected. An unknown id returns false, so the navigation view does not
     * mark it selected.
     */
    private val navigationListener: BottomNavigationView.OnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        @SuppressLint("NonConstantResourceId")
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            val navigation = bottomNavigationView!!
            val menu = navigation.menu
            menu.findItem(R.id.navigation_device).setIcon(R.drawable.u12)
            menu.findItem(R.id.navigation_saved_record).setIcon(R.drawable.u22)
            menu.findItem(R.id.navigation_shop).setIcon(R.drawable.u20)
            menu.findItem(R.id.navigation_calculator).setIcon(R.drawable.caculator)

            val sPref = AmmoSettings.getInstance(this@MainActivity)
            if (sPref.gamePlayMode === SystemMode.Arcade) {
                return true
            }
            when (item.itemId) {
                R.id.navigation_device -> {
                    showDeviceList()
                    item.setIcon(R.drawable.u12_1)
                }
                R.id.navigation_saved_record -> {
                    showSaveRecord()
                    item.setIcon(R.drawable.u22_1)
                }
                R.id.navigation_shop -> {
                    showWebView()
                    item.setIcon(R.drawable.u20_1)
                }
                R.id.navigation_calculator -> {
                    showCalculator()
                    item.setIcon(R.drawable.caculator_s)
                }
                else -> return false
            }
            return true
        }
    }

    private var batteryIcon: ImageView? = null
    private var backIcon: ImageView? = null
    private var appIcon: ImageView? = null
    private var homeIcon: ImageView? = null
    private var clearHistoryIcon: ImageView? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // Bound before any subscription is added to it, so the later init and self-test
        // subscriptions are tied to this lifecycle.
        autoDisposable.bindTo(lifecycle)

        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)
        bottomNavigationView = findViewById(R.id.navigation)
        bottomNavigationView!!.setOnNavigationItemSelectedListener(navigationListener)
        // With tinting off, the tab drawables show their own colours, which is how the listener's
        // drawable swap marks the selected tab.
        bottomNavigationView!!.itemIconTintList = null
        saveButton = findViewById(R.id.save)
        saveButton!!.setOnClickListener(this)


        titleView = findViewById(R.id.titleTv)
        titleBar = findViewById(R.id.title)
        batteryIcon = findViewById(R.id.batt)

        backIcon = findViewById(R.id.back_icon)

        itargetSetupButton = findViewById(R.id.itarget_setup)
        itargetSetupButton!!.setOnClickListener(this)
        itargetInfoButton = findViewById(R.id.itarget_info)

        itargetInfoButton!!.setOnClickListener(this)

        backIcon!!.setOnClickListener(this)

        appIcon = findViewById(R.id.icon)
        appIcon?.setOnClickListener(this)

        homeIcon = findViewById(R.id.home)
        homeIcon!!.setOnClickListener(this)
        clearHistoryIcon = findViewById(R.id.clear_shot_history)
        clearHistoryIcon!!.setOnClickListener(this)
        // Lets onBackStackChanged recompute the toolbar after every push or pop.
        supportFragmentManager.addOnBackStackChangedListener(this)

        // The "eng" flavor hides the bottom navigation here. onResume's updateNavigationVisibility
        // then sets this visibility again from the play mode.
        if (BuildConfig.FLAVOR == "eng") {
            findViewById<View>(R.id.navigation).visibility = View.GONE
        }

        // Each connectivity emission logs the network, triggers a firmware download when internet
        // is reachable, and records a FirmwareInfo entry for a known SSID. It then either
        // registers the network's device or drops all Wi-Fi devices, depending on whether SSID and
        // gateway are usable.
        ConnectivityLiveData(this).observe(this, Observer<WifiInfo2> { wifiInfo ->
                Log.i(TAG, "is internet available? - " + if (wifiInfo.isInternetAvailable) "Yes" else "No")
                Log.i(TAG, "ssid - " + wifiInfo.ssid)
                Log.i(TAG, "gatewayIp - " + wifiInfo.gatewayIp)

                if (wifiInfo.isInternetAvailable) { // check if network is available
                    // First access creates the view model through the lazy viewModels delegate.
                    viewModel.triggerDownload()
                }
                if (isWifiSsidKnown(wifiInfo.ssid)) {
                    Log.d(TAG, "ssid:" + wifiInfo.ssid)
                    // The SSID is turned into a model name with DeviceModels.toModelName so that
                    // the firmware table is keyed by model, not by network name.
                    val modelName = DeviceModels.toModelName(wifiInfo.ssid)
                    Log.d(TAG, "modelName:$modelName")
                    // Inserts an entry for this model with file index 1, then reads it back by the
                    // same model and index through a second FirmwareDao and logs it.
                    val fwInfo = FirmwareInfo(modelName, "", "", 1, "")
                    val dao = FirmwareDao(this@MainActivity)
                    dao.insertFirmware(fwInfo)

                    val dao2 = FirmwareDao(this@MainActivity)
                    val fwInfoTest = dao2.getFirmware(modelName, 1)
                    Log.d(TAG, "fwInfoTest:$fwInfoTest")
                }
                // Needs a non-empty SSID that matches a known Wi-Fi model and a non-empty gateway.
                // Anything else falls to the branch that removes every Wi-Fi device, so leaving
                // the device's network clears it from the list.
                if (!TextUtils.isEmpty(wifiInfo.ssid) && isWifiSsidKnown(wifiInfo.ssid) && !TextUtils.isEmpty(wifiInfo.gatewayIp)) {
                    // Stops the previous ping loop so that emissions do not pile up loops against
                    // old gateways.
                    ping?.cancel()
                    // In Arcade mode the device is added and connected at once, without a
                    // reachability check. The connect call is posted to the UI thread.
                    if (AmmoSettings.getInstance(this@MainActivity).gamePlayMode == SystemMode.Arcade) {
                        val con = DeviceConnection(ConnectionType.Wifi, wifiInfo.ssid, wifiInfo.gatewayIp)
                        DeviceManager.getInstance(this@MainActivity).addDevice(con)
                        runOnUiThread {
                            con.connect(this@MainActivity, this@MainActivity)
                        }
                    } else {
                        // Pings the gateway with a 1000 ms timeout and 10 * 1000 = 10000 ms
                        // between pings. Each reachable result calls addDevice again for the same
                        // SSID, and each timeout or error removes it, so the list follows
                        // reachability.
                        ping = Ping.onAddress(
                            wifiInfo.gatewayIp
                        ).setTimeOutMillis(1000).setTimes(0).setDelayMillis(10 * 1000).doPing(object : Ping.PingListener {
                            override fun onResult(pingResult: PingResult) {
                                Log.i(TAG, "isReachable - " + pingResult.isReachable)
                                if (pingResult.isReachable) {
                                    Log.i(TAG, pingResult.timeTaken.toString() + " ms")
                                    runOnUiThread {
                                        DeviceManager.getInstance(this@MainActivity).addDevice(DeviceConnection(ConnectionType.Wifi, wifiInfo.ssid, wifiInfo.gatewayIp))
                                    }
                                } else {
                                    Log.i(TAG, "time out")
                                    runOnUiThread {
                                        // Removal is by SSID, the same name the reachable branch
                                        // gives the DeviceConnection it adds.
                                        DeviceManager.getInstance(this@MainActivity).removeDevice(wifiInfo.ssid)
                                    }
                                }
                            }

                            override fun onError(e: Exception) {
                                Log.i(TAG, e.localizedMessage)
                                runOnUiThread {
                                    // A ping error is handled like a timeout, so the device
                                    // disappears from the list.
                                    DeviceManager.getInstance(this@MainActivity).removeDevice(wifiInfo.ssid)
                                }
                            }

                            override fun onFinished(pingStats: PingStats) {
                                // Logs the count of pings sent and packets lost once the ping run
                                // ends.
                                Log.i(TAG, String.format("Pings: %d, Packets lost: %d", pingStats.noPings, pingStats.packetsLost))
                            }
                        })
                    }
                } else {
                    ping?.cancel()
                    DeviceManager.getInstance(this@MainActivity).removeWifiDevices()
                }
            })
    }

    /**
     * Created lazily on first access. The factory builds an FwRepository with this activity as its
     * context.
     */
    private val viewModel: FwViewModel by viewModels {
        ViewModelFactory(FwRepository(this))
    }

    /**
     * An SSID counts as known when it contains, anywhere inside it, a key of DeviceMaps.typeMap
     * whose value is ConnectionType.Wifi. A key K matches both "K-01" and "my-K". Keys mapped to
     * other connection types are never tested.
     */
    private fun isWifiSsidKnown(ssid: String): Boolean {
        for (entry in DeviceMaps.typeMap) {
            if (entry.value == ConnectionType.Wifi) {
                if (ssid.indexOf(entry.key) >= 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Arcade mode hides the bottom navigation, and every other mode shows it.
     */
    private fun updateNavigationVisibility(mode: SystemMode) {
        if (mode == SystemMode.Arcade) {
            bottomNavigationView?.visibility = View.GONE
        } else {
            bottomNavigationView?.visibility = View.VISIBLE
        }
    }

    /**
     * The ac6000Dis subscriptions are held by autoDisposable, so only the shot-history wait is
     * disposed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        shotHistorySubscription?.dispose()
    }

    /**
     * Cleared here so that a disconnect arriving while the activity is in the background does not
     * switch screens.
     */
    override fun onPause() {
        super.onPause()
        isForeground = false
        Log.d(TAG, "onPause")
    }

    private var titleView: TextView? = null

    /**
     * The first resume adds the device list without a back-stack entry. The location check then
     * shows its own alert when both providers are off, and the permission request, which starts
     * the BLE scan, runs only when at least one provider is on. A connected Wi-Fi device in Arcade
     * mode goes straight into the target status flow.
     */
    override fun onResume() {
        super.onResume()
        isForeground = true
        if (!deviceFragmentShown) {
            deviceFragmentShown = true
            deviceFragment = DeviceFragment.newInstance("", "")
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, deviceFragment!!, "DEVICE").commit()
        }
        if (isLocationEnabled()) {
            requestLocationPermission()
        }
        updateNavigationVisibility(AmmoSettings.getInstance(this).gamePlayMode)
        // This check runs on every resume, not only the first, so each return to the foreground in
        // Arcade mode with a connected Wi-Fi device starts the status query again.
        if (DeviceManager.getInstance(this).currentDevice != null) {
            if (DeviceManager.getInstance(this).currentDevice.connectionType == ConnectionType.Wifi) {
                if (DeviceManager.getInstance(this).currentDevice.isConnected
                    && AmmoSettings.getInstance(this).gamePlayMode == SystemMode.Arcade) {
                    readStatusAndEnterAceTarget()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
    }

    /**
     * Returns 0 without a selected device, otherwise the device's userCount.
     */
    override fun getUserCount(): Int {
        val deviceManager = DeviceManager.getInstance(this)
        return if (deviceManager.currentDevice == null) 0 else DeviceManager.getInstance(this).currentDevice!!.userCount
    }

    /**
     * Fragments report their attach here, which also covers fragments added without a back-stack
     * entry; those never trigger onBackStackChanged.
     */
    override fun onFragmentAttached(fragment: Fragment) {
        updateToolbarForFragment(fragment)
    }

    override fun onFragmentDetached() {}

    override fun onDownloadStarted() {}

    override fun onDownloadFinished() {}

    // RecordFragment's speed-test switch: the device's test-speed flag
    override val isSpeedTestEnabled: Boolean
        get() = getSwitchState() == 1

    /**
     * The device's testSpeed flag, or 0 when no device is selected. isSpeedTestEnabled is true
     * only when this equals exactly 1.
     */
    override fun getSwitchState(): Int = DeviceManager.getInstance(this).currentDevice?.testSpeed ?: 0

    /**
     * Goes through onSpeedTestModeChanged, so checking the box also writes the flag to the device
     * and shows the warning.
     */
    override fun setSpeedTestChecked(checked: Boolean) {
        onSpeedTestModeChanged(checked)
    }

    /**
     * Counts failed status queries across recursive calls of readStatusAndEnterAceTarget.
     */
    private var retryCount = 0
    /**
     * A status of 1 opens CallIDFragment in STATUS_ONLY mode with index 0, and any other status
     * opens the game setup fragment. Both go on the back stack. Each error retries while
     * retryCount is below 2. The trace is error 0→1 retry, error 1→2 retry, error with 2 resets to
     * 0 and gives up, so at most three queries are sent. A successful reply leaves the counter
     * unchanged.
     */
    private fun readStatusAndEnterAceTarget() {
        val connection = DeviceManager.getInstance(this).currentDevice
        connection.queryStatusReport(object : UpgradeStatusListener {
            override fun onStatus(status: DeviceStatus) {
                val transaction = if (status.status == 1) {
                    val fragment = CallIDFragment.newInstanceWithIndex(CallIDFragment.TargetType.STATUS_ONLY, 0)
                    supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "CallIDFragment")
                } else {
                    Log.e(TAG, "goto itargetGameSetupFragment")
                    itargetSetupFragment = ITargetGameSetupFragment.newInstance("", "")
                    supportFragmentManager.beginTransaction().add(R.id.frameLayout, itargetSetupFragment!!, "ITargetGameSetupFragment")
                }
                transaction.addToBackStack(null).commit()
            }

            override fun onMessage(err: String) {
                Log.e(TAG, "readStatusAndEnterAceTarget() $err")
                if (retryCount < 2) {
                    retryCount++
                    readStatusAndEnterAceTarget()
                } else {
                    retryCount = 0
                }
            }
        })
    }

    /**
     * Shows the spinner, resets the store's lap count and row offset, and subscribes to the
     * device's events before calling startInit, so the first event is not missed. A DeviceReady
     * event makes the selected device send its init command, and a Placeholder event disposes the
     * subscription. A gap of more than 10 seconds between events ends the stream with a timeout
     * error. However the stream ends, by dispose, completion or error, doFinally starts measuring,
     * opens the record screen and closes the spinner.
     */
    private fun initAc6000Device(device: DeviceConnection) {
        Log.d(TAG, "ac6000Init..." + device.name)
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true)
        progressDialog?.show()
        // The lap and row counters start at zero for each new init sequence.
        RecordStore.getInstance().lapCount = 0
        RecordStore.getInstance().rowOffset = 0
        // The selected device, which onConnected sets to this same device before calling here.
        val connection = DeviceManager.getInstance(this).currentDevice
        ac6000Dis = device.eventSubject
                .timeout(10, TimeUnit.SECONDS)
                .doOnNext(object : Consumer<Any> {
                    @Throws(Exception::class)
                    override fun accept(o: Any) {
                        Log.d(TAG, "ac6000Init source event:$o")
                        if (o is DeviceReady) {
                            connection?.sendInitCommand()
                        }
                        if (o is Placeholder) {
                            ac6000Dis.dispose()
                        }
                    }
                })
                .doOnDispose { }
                .doOnComplete { }
                .doFinally(object : Action {
                    @Throws(Exception::class)
                    override fun run() {
                        Log.e(TAG, "ac6000Init doFinally")
                        connection?.startMeasure()
                        showRecordFragment()
                        progressDialog?.dismiss()
                    }
                })
                .doOnError { }
                .subscribe()
        // Registered with autoDisposable so that the lifecycle binding covers this subscription.
        autoDisposable.add(ac6000Dis)
        device.startInit()
    }

    /**
     * Status updates from iTarget devices are ignored. Other devices refresh the battery icon and,
     * when a TracerFragment is present, its user and total counts. onReset clears the record store
     * and the record screen, and each received shot is appended to the store before the record
     * screen is told to refresh.
     */
    private fun bindDeviceCallbacks(device: DeviceConnection) {
        device.setupDataNotification(object : DeviceCallback {
            override fun onStatusUpdate() {
                val isItarget = device.isItarget
                if (isItarget) {
                    return
                }
                updateBatteryIcon()
                val tracerFragment = supportFragmentManager.findFragmentByTag("TracerFragment") as TracerFragment?
                if (tracerFragment != null) {
                    val deviceConnection = DeviceManager.getInstance(this@MainActivity).currentDevice
                    if (deviceConnection != null) {
                        tracerFragment.setUserCount(deviceConnection.userCount)
                        tracerFragment.setTotalCount(deviceConnection.totalCount)
                    }
                }
            }

            override fun onFirmwareVersion(version: String) {
                Log.d(TAG, "fw version:$version")
            }

            override fun onReset() {
                RecordStore.getInstance().clear()
                if (recordFragment != null) {
                    recordFragment!!.clearRecords()
                }
            }

            override fun onBulletReceived(bullet: RecordItem) {
                Log.d(TAG, "onBulletSendNotify")
                bulletManager.add(bullet)
                if (recordFragment != null) {
                    recordFragment!!.updateRecords()
                }
            }
        })
    }

    /**
     * Returns 0 without a selected device, otherwise the device's bulletCount.
     */
    override fun getBulletCount(): Int {
        val deviceManager = DeviceManager.getInstance(this)
        return if (deviceManager.currentDevice == null) 0 else DeviceManager.getInstance(this).currentDevice!!.bulletCount
    }

    /**
     * Navigation asks for the password first. The callback receives onDismiss on a match and
     * cancel otherwise.
     */
    override fun setNavigationCallback(interaction: ConfirmCallback) {
        showPasswordDialog(interaction)
    }

    /**
     * Returns 0 without a selected device, otherwise the device's totalCount.
     */
    override fun getTotalCount(): Int {
        val deviceManager = DeviceManager.getInstance(this)
        return if (deviceManager.currentDevice == null) 0 else DeviceManager.getInstance(this).currentDevice!!.totalCount
    }

    /**
     * Option 0 sends unit 0, and any other option sends unit 1; for example, option 2 also sends
     * 1. Nothing is sent without a selected device.
     */
    override fun onUnitSelected(option: Int) {
        val deviceManager = DeviceManager.getInstance(this)
        if (deviceManager.currentDevice == null) {
            return
        }
        if (option == 0) {
            DeviceManager.getInstance(this).currentDevice!!.setUnit(0)
        } else {
            DeviceManager.getInstance(this).currentDevice!!.setUnit(1)
        }
    }

    /**
     * Disposes any earlier wait, then subscribes on the main thread before calling getRecords, so
     * the reply cannot arrive before someone listens. Events other than ItemList are logged and
     * ignored. The first ItemList ends the wait and goes to the "ShotHistory" fragment if it is
     * present. A selected device is required.
     */
    override fun onRequestShotHistory() {
        shotHistorySubscription?.dispose()
        val deviceConnection = DeviceManager.getInstance(this).currentDevice
        shotHistorySubscription = deviceConnection!!.eventSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Any> {
                override fun accept(o: Any) {
                    Log.d(TAG, "getShotHistory event:$o")
                    if (o is ItemList) {
                        shotHistorySubscription?.dispose()
                        val fragment = supportFragmentManager.findFragmentByTag("ShotHistory") as ShotHistoryFragment?
                        fragment?.setShotHistory(o.items)
                    }
                }
            })
        val connection = DeviceManager.getInstance(this).currentDevice
        connection!!.getRecords()
    }

    /**
     * Launches ITargetActivity for the chosen mode.
     */
    override fun startGameMode(gameMode: GameMode, isStart: Boolean) {
        startITargetActivity(gameMode)
    }

    /**
     * Hands a fixed web address to whichever app handles ACTION_VIEW.
     */
    @SuppressLint("NonConstantResourceId")
    fun onClickKnowMore(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"))
        startActivity(intent)
    }

    /**
     * Reduces the device's unit to 0 or 1: any non-zero unit reads as 1, and no selected device
     * reads as 0.
     */
    override fun getUnit(): Int {
        val deviceManager = DeviceManager.getInstance(this)
        if (deviceManager.currentDevice == null) {
            return 0
        }
        return if (DeviceManager.getInstance(this).currentDevice!!.unit != 0) 1 else 0
    }

    /**
     * Measurement starts unless the device is an iTarget that does not match. Traces: iTarget
     * false and match false starts through the first branch; iTarget true and match false returns
     * with nothing sent; match true starts through the last line whatever the iTarget flag is.
     */
    override fun onStartMeasure() {
        val deviceManager = DeviceManager.getInstance(this)
        if (deviceManager.currentDevice == null) {
            return
        }
        if (!DeviceManager.getInstance(this).currentDevice!!.isItarget && !DeviceManager.getInstance(this).currentDevice!!.isDeviceMatch) {
            DeviceManager.getInstance(this).currentDevice?.startMeasure()
            return
        }
        if (!DeviceManager.getInstance(this).currentDevice!!.isDeviceMatch) {
            return
        }
        DeviceManager.getInstance(this).currentDevice?.startMeasure()
    }

    /**
     * Needs deviceFragment to have been created by onResume or showDeviceList before the scanner
     * reports.
     */
    override fun onUnknownDevice() {
        Log.d(TAG, "onNewDevice")
        deviceFragment!!.refreshList()
    }

    /**
     * Any open game-record dialog is dismissed before a new one for this mode is shown.
     */
    override fun onGameRecordRequested(gameMode: GameMode) {
        Log.d("dev_test", "onPressedGameRecord")
        if (gameRecordFragment != null) {
            gameRecordFragment!!.dismiss()
        }
        gameRecordFragment = GameRecordFragment.newInstance(gameMode, null)
        gameRecordFragment!!.show(supportFragmentManager, "GameRecordDetail")
    }

    /**
     * Three cases are handled. If another device is connected, the target is saved as
     * pendingDevice and the current device disconnects, and onDisconnected connects the target
     * while the spinner stays up. If the target is the connected device itself, it goes straight
     * to the record screen, or to the target flow for AceTarget and iTarget devices, without
     * reconnecting. Otherwise the spinner is shown and the target connects.
     */
    override fun selectPage(position: Int) {
        val target = DeviceManager.getInstance(this).getDevice(position)
        val curDevice = DeviceManager.getInstance(this).currentDevice
        if (curDevice != null && curDevice !== target && curDevice.isConnected) {
            progressDialog?.dismiss()
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true)
            progressDialog?.show()
            pendingDevice = target
            curDevice.disconnect()
        } else { //same device or null or not-connected
            if (curDevice === target && curDevice.isConnected) {
                if (!curDevice.isAceTarget && !curDevice.isItarget) {
                    showRecordFragment()
                    return
                }
                showItargetFragment()
                return
            }
            progressDialog?.dismiss()
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true)
            progressDialog?.show()
            target?.connect(this, this)
        }
    }

    /**
     * Skips all work once the activity is destroyed. The title comes from a TitledFragment's
     * title, falling back to the selected device's name when the title is empty. Every toolbar
     * element is hidden first, and only the set listed for the fragment's type is shown again, so
     * nothing from the previous screen stays visible. A fragment of no listed type leaves
     * everything hidden.
     */
    private fun updateToolbarForFragment(fragment: Fragment) {
        if (isDestroyed) {
            return
        }
        if (fragment is TitledFragment) {
            val title = fragment.title
            if (!TextUtils.isEmpty(title)) {
                titleView?.text = title
            } else {
                val device = DeviceManager.getInstance(this).currentDevice
                if (device != null) {
                    titleView?.text = device.name
                }
            }
        }
        homeIcon?.visibility = View.INVISIBLE
        batteryIcon?.visibility = View.INVISIBLE
        backIcon?.visibility = View.INVISIBLE
        appIcon?.visibility = View.INVISIBLE
        itargetSetupButton?.visibility = View.INVISIBLE
        titleBar?.visibility = View.INVISIBLE
        titleView?.visibility = View.INVISIBLE
        subTitleBar?.visibility = View.INVISIBLE
        saveButton?.visibility = View.INVISIBLE
        itargetInfoButton?.visibility = View.INVISIBLE
        clearHistoryIcon?.visibility = View.INVISIBLE
        when (fragment) {
            is SettingAmmoFragment, is TracerFragment, is SettingFragment, is CallIDFragment,
            is GameSettingFragment, is ITargetSetupFragment, is TargetIdFragment2, is ModeSetupFragment -> {
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
            }
            is DeviceFragment, is SavedRecordFragment -> {
                titleBar?.visibility = View.VISIBLE
                appIcon?.visibility = View.VISIBLE
            }
            is ITargetGameSetupFragment -> {
                itargetSetupButton?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
                itargetInfoButton?.visibility = View.VISIBLE
            }
            is ITargetSystemSettingFragment, is SystemSetupFragment -> {
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
            }
            is RecordFragment -> {
                batteryIcon?.visibility = View.VISIBLE
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
            }
            is LanguageListFragment -> {
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
                saveButton?.visibility = View.VISIBLE
            }
            is SystemStatusFragment -> {
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
            }
            is ShotHistoryFragment -> {
                backIcon?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
                clearHistoryIcon?.visibility = View.VISIBLE
            }
            is CalculatorFragment -> {
                titleBar?.visibility = View.VISIBLE
                appIcon?.visibility = View.VISIBLE
            }
            else -> Log.e(TAG, "cannot find any match fragment!")
        }
    }

    /**
     * The open game-record dialog, kept so that a new request can dismiss it first.
     */
    private var gameRecordFragment: GameRecordFragment? = null

    /**
     * Starts BleScanner with this activity as the scan callback. It is reached only after the fine
     * location permission is granted.
     */
    private fun registerLocationCallbacks() {
        BleScanner.getInstance(this).startScan(this)
    }

    /**
     * Returns false without a selected device, otherwise the device's auto-shutdown setting.
     */
    override fun isAutoShutdownEnabled(): Boolean {
        val deviceManager = DeviceManager.getInstance(this)
        return if (deviceManager.currentDevice == null) false else DeviceManager.getInstance(this).currentDevice!!.isAutoShutdownEnabled
    }

    /**
     * The warning dialog appears only when the setting is switched on. The new value is sent to
     * the device in both directions.
     */
    override fun onAutoShutdownChanged(autoShutdown: Boolean) {
        if (DeviceManager.getInstance(this@MainActivity).currentDevice == null) {
            return
        }
        if (autoShutdown) {
            currentDialog?.dismiss()
            currentDialog = PromptDialogBuilder(this@MainActivity).setTitle(getString(R.string.auto_shutdown_warning_title)).setMessage(
                getString(R.string.auto_shutdown_warning)).setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(false).setConfirmButton(
                getString(R.string.yes), PromptCallback { dialog -> dialog.dismiss() }).build()
            currentDialog?.show()
        }
        val con = DeviceManager.getInstance(this).currentDevice!!
        con.setAutoShutdown(autoShutdown)
    }

    /**
     * The flag is written to the device as 1 or 0 first, and a warning is shown only when the test
     * is switched on.
     */
    override fun onSpeedTestModeChanged(saveRecord: Boolean) {
        if (DeviceManager.getInstance(this).currentDevice == null) {
            return
        }
        val con = DeviceManager.getInstance(this).currentDevice!!
        con.setTestSpeed(if (saveRecord) 1 else 0)
        if (saveRecord) {
            currentDialog?.dismiss()
            currentDialog = PromptDialogBuilder(this).setTitle(getString(R.string.speed_test_warning)).setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(false).setConfirmButton(getString(R.string.yes), PromptCallback { dialog -> dialog.dismiss() }).build()
            currentDialog?.show()
        }
    }

    /**
     * Opens the saved-record detail for the clicked id.
     */
    override fun onRecordClick(id: Int) {
        showRecordDetail(id)
    }

    /**
     * Looks up the device's configuration by the mode's ordinal. A selected device is required.
     */
    override fun getGameSetting(gameMode: GameMode): TargetConfig {
        val connection = DeviceManager.getInstance(this).currentDevice!!
        return connection.getGameMode(gameMode.ordinal)
    }

    /**
     * In Arcade mode with exactly one back-stack entry, Back finishes the activity instead of
     * returning to the screen beneath. For example, an Arcade game setup pushed over the device
     * list exits the app. Otherwise an empty stack finishes, and anything deeper pops one entry.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        Log.d(TAG, "onBackPressed: BackStackEntryCount=" + fragmentManager.backStackEntryCount)
        val sPref = AmmoSettings.getInstance(this)
        if (sPref.gamePlayMode === SystemMode.Arcade && fragmentManager.backStackEntryCount == 1) {
            finish()
            return
        }
        if (fragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            fragmentManager.popBackStack()
        }
    }

    /**
     * An exception from either provider query leaves that provider counted as off. When both are
     * off, an alert offers the system location settings. The method returns true if either
     * provider is on.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        if (!gps_enabled && !network_enabled) { ///Alert START THE GPS
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(R.string.ls_alert_title)
            dialog.setMessage(R.string.ls_alert_body)
            dialog.setPositiveButton(R.string.open_location_settings, DialogInterface.OnClickListener { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            })

            dialog.show()
        }
        Log.d(TAG, "gps_enabled:$gps_enabled, network_enabled:$network_enabled")
        return gps_enabled || network_enabled
    }

    /**
     * A denial shows a toast and finishes the activity. Errors from the request are swallowed.
     */
    private fun requestLocationPermission() {
        RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { aBoolean ->
                    if (aBoolean!!) { // All permissions are granted !
                        registerLocationCallbacks()
                    } else { // At least one permission is denied
                        Toast.makeText(this@MainActivity, R.string.permission_not_granted, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }, Consumer<Throwable> { })
    }

    /**
     * Request code 3 is the one onBluetoothUnavailable uses, so the scan restarts after the enable
     * prompt whatever the result code is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3) {
            BleScanner.getInstance(this).startScan(this)
        }
    }

    /**
     * Only logs the start of a connection attempt.
     */
    override fun onConnecting(device: DeviceConnection) {
        Log.d(TAG, "onConnecting..." + device.name)
    }

    /**
     * Runs on the UI thread. It closes the pairing dialog and spinner and clears the selected
     * device, so later lookups see no device.
     */
    override fun onConnectFailed(device: DeviceConnection) {
        Log.d(TAG, "onConnectionFail..." + device.name)
        runOnUiThread {
            connectionSubscription?.dispose()
            if (waitDialogFragment != null) {
                waitDialogFragment!!.dismiss()
            }
            DeviceManager.getInstance(this).setCurrentDevice(null)
            progressDialog?.dismiss()
        }
    }

    /**
     * The device becomes the selected one before any branch runs. AceTarget devices stop the
     * gateway ping and go to the target flow. Other devices get their data callbacks bound and the
     * record store cleared. A matched non-iTarget device runs the init sequence, which keeps the
     * spinner up until it finishes, while an unmatched one starts measuring and opens the record
     * screen at once. iTarget devices close the spinner and fall through to the target flow.
     */
    override fun onConnected(device: DeviceConnection) {
        Log.d(TAG, "onConnected..." + device.name)
        waitDialogFragment?.dismiss()
        DeviceManager.getInstance(this).setCurrentDevice(device)
        val isAceTarget = device.isAceTarget
        if (isAceTarget) {
            ping?.cancel()
            progressDialog?.dismiss()
        } else {
            bindDeviceCallbacks(device)
            RecordStore.getInstance().clear()
            if (!device.isItarget) {
                if (device.isDeviceMatch) {
                    initAc6000Device(device)
                    return
                }
                progressDialog?.dismiss()
                DeviceManager.getInstance(this).currentDevice?.startMeasure()
                showRecordFragment()
                return
            }
            progressDialog?.dismiss()
        }
        showItargetFragment()
    }

    /**
     * Request code 3 is checked in onActivityResult to restart scanning.
     */
    override fun onBluetoothUnavailable() {
        val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBluetoothIntent, 3)
    }

    /**
     * Fills the odo string with the device's mileage and the maintenance threshold stored in
     * AmmoSettings. The callback gets onFinish on confirm and onStart on cancel.
     */
    override fun showMileageDialog(mileage: String, iosInterface: ProgressCallback) {
        val maintenanceThreshold = AmmoSettings.getInstance(this).odo
        val content = String.format(getString(R.string.odo), mileage, maintenanceThreshold.toString())
        showConfirmDialog(
            "",
            content,
            getString(R.string.yes),
            getString(R.string.cancel),
            iosInterface
        )
    }

    /**
     * Runs on the UI thread. It replaces any toast with a disconnect notice, closes every dialog
     * and clears the selected device. The device list is shown only while in the foreground. A
     * pending device from selectPage is connected now and the spinner stays up for it; otherwise
     * the spinner closes.
     */
    override fun onDisconnected(device: DeviceConnection) {
        Log.d(TAG, "onDisconnected..." + device.name + ", isForground=" + isForeground)
        runOnUiThread {
            connectionSubscription?.dispose()
            toast?.cancel()
            val toastString =
                String.format(getString(R.string.disconnect_from), device.name)
            toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT)
            toast?.show()

            waitDialogFragment?.dismiss()
            currentDialog?.dismiss()
            firmwareDialog?.dismiss()
            DeviceManager.getInstance(this).setCurrentDevice(null)

            if (isForeground) {
                showDeviceList()
            }

            if (pendingDevice != null) {
                pendingDevice?.connect(this, this)
                pendingDevice = null
            } else {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Checks firmware file index 0.
     */
    override fun onCheckFirmware(silent: Boolean) {
        checkFirmware(0, silent)
    }

    /**
     * Asks whether to upgrade. The callback gets onFinish on confirm and onStart on cancel.
     */
    override fun checkCoinUpgrade(iosInterface: ProgressCallback) {
        showConfirmDialogByRes(
            R.string.fw_upgrade_title,
            R.string.new_version_for_upgrade,
            R.string.yes,
            R.string.cancel,
            iosInterface
        )
    }

    /**
     * Ids 0 to 7 map to a locale, and any other id returns early and keeps the previous choice.
     * The choice applies only on save.
     */
    override fun onLanguageSelected(id: Int) {
        Log.d(TAG, "selected language:$id")
        when (id) {
            0 -> locale = Locale.ENGLISH
            1 -> locale = Locale.CHINESE
            2 -> locale = Locale.FRENCH
            3 -> locale = Locale.GERMAN
            4 -> locale = Locale.JAPANESE
            5 -> locale = Locale.KOREAN
            6 -> locale = Locale("ru")
            7 -> locale = Locale("es")
            else -> return
        }
    }

    /**
     * Prompts for a new password and stores whatever text is entered, with no confirmation and no
     * length check.
     */
    override fun onFinish() {
        currentDialog?.dismiss()
        currentDialog = PromptDialogBuilder(this).setTitle(getString(R.string.please_input_new_pw)).setType(PromptDialog.Type.INPUT).setAutoDismiss(false).setConfirmButton(getString(R.string.yes), PromptCallback { dialog ->
            AmmoSettings.getInstance(this@MainActivity).setPassword(dialog.getInputText())
            dialog.dismiss()
        }).setCancelButton(getString(R.string.cancel),
            PromptCallback { dialog -> dialog.dismiss() }
        ).build()
        currentDialog?.show()
    }

    /**
     * Asks the selected device, if any, to restore.
     */
    override fun onRestoreDevice() {
        val deviceManager = DeviceManager.getInstance(this)
        deviceManager.currentDevice?.restore()
    }

    /**
     * Takes the last entry of the manager's fragment list as the one on top. An empty list leaves
     * the toolbar as it is.
     */
    override fun onBackStackChanged() {
        val fm = supportFragmentManager
        val count = fm.fragments.size
        Log.d(TAG, "fm.getFragments().size()=$count")
        if (count == 0) {
            return
        }
        val fg = fm.fragments[count - 1]
        updateToolbarForFragment(fg)
    }

    /**
     * Sends a reset to the selected device, if any.
     */
    override fun onResetDevice() {
        val deviceManager = DeviceManager.getInstance(this)
        deviceManager.currentDevice?.sendReset()
    }

    /**
     * "UNIT_BIND" turns UNIT binding on and shows the countdown, and binding is turned off when
     * the countdown finishes. The two flash messages switch the unit flash. Any other message, not
     * only an SCU one, takes the SCU binding branch.
     */
    override fun onActionSelected(msg: String) {
        if (msg == "UNIT_BIND") {
            DeviceManager.getInstance(this).currentDevice?.setBinding("UNIT", true)
            if (waitDialogFragment != null) {
                waitDialogFragment!!.dismiss()
            }
            waitDialogFragment = PairingWaitFragment.newInstance(R.drawable.unit_bind_1)
            waitDialogFragment!!.show(supportFragmentManager, "Wait4ConnectDialogFragment")
            waitDialogFragment!!.setListener(object : PairingWaitFragment.CountdownListener {
                override fun onCountdownFinished() {
                    DeviceManager.getInstance(this@MainActivity).currentDevice?.setBinding("UNIT", false)
                }
            })
        } else if (msg == "UNIT_FLASH_ON") {
            DeviceManager.getInstance(this).currentDevice?.setUnitFlash(true)
        } else if (msg == "UNIT_FLASH_OFF") {
            DeviceManager.getInstance(this).currentDevice?.setUnitFlash(false)
        } else {
            DeviceManager.getInstance(this).currentDevice?.setBinding("SCU", true)
            if (waitDialogFragment != null) {
                waitDialogFragment!!.dismiss()
            }
            waitDialogFragment = PairingWaitFragment.newInstance(R.drawable.suc_bind_1)
            waitDialogFragment!!.show(supportFragmentManager, "Wait4ConnectDialogFragment")
            waitDialogFragment!!.setListener(object : PairingWaitFragment.CountdownListener {
                override fun onCountdownFinished() {
                    DeviceManager.getInstance(this@MainActivity).currentDevice?.setBinding("SCU", false)
                }
            })
        }
    }

    /**
     * Disposes connectionSubscription through cancelConnectionWait.
     */
    override fun onCancelConnection() {
        cancelConnectionWait()
    }

    /**
     * Closes the progress dialog and shows the status code as the title. A null errorMsg becomes
     * the text "null" through Kotlin's nullable toString.
     */
    override fun onUpgradeFailed(statusCode: Int, errorMsg: String?) {
        firmwareDialog?.dismiss()
        currentDialog?.dismiss()
        currentDialog = PromptDialogBuilder(this).setTitle("code:$statusCode").setMessage(errorMsg.toString()).setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(true).setConfirmButton(getString(R.string.yes),
            PromptCallback { dialog -> dialog.dismiss() }
        ).build()
        currentDialog?.show()
    }

    /**
     * The old spinner is dismissed now and the new one is created in a posted task. Only Value
     * events pass the filter, and each one replaces the prompt with its result text from
     * getTypeHolder. The 10-second timeout applies between events, so the stream ends, and
     * doFinally closes the spinner, once no Value has arrived for that long. startSelfTest is
     * called only after subscribing.
     */
    override fun onSelfTest() {
        progressDialog?.dismiss()
        mainHandler.post {
            progressDialog = ProgressDialog.show(this@MainActivity, "", getString(R.string.please_wait), true)
            progressDialog?.show()
        }
        val connection = DeviceManager.getInstance(this).currentDevice!!
        ac6000Dis = connection.eventSubject.filter { it is Value }
                .timeout(10, TimeUnit.SECONDS)
                .doOnNext(object : Consumer<Any> {
                    @Throws(Exception::class)
                    override fun accept(o: Any) {
                        Log.d(TAG, "SelfTest source event:$o")
                        currentDialog?.dismiss()
                        currentDialog = PromptDialogBuilder(this@MainActivity).setTitle(getString(R.string.self_test_result)).setMessage(
                            getTypeHolder((o as Value).value)
                        ).setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(false).setConfirmButton(getString(R.string.yes),
                            PromptCallback { dialog -> dialog.dismiss() }
                        ).build()
                        currentDialog?.show()
                    }
                })
                .doOnDispose { }
                .doOnComplete { }
                .doFinally(object : Action {
                    @Throws(Exception::class)
                    override fun run() {
                        Log.e(TAG, "SelfTest doFinally")
                        progressDialog?.dismiss()
                    }
                })
                .doOnError { }
                .subscribe()
        // Registered with autoDisposable and overwrites ac6000Dis, so a running init subscription
        // is no longer referenced by that field.
        autoDisposable.add(ac6000Dis)
        val device = DeviceManager.getInstance(this).currentDevice
        device?.startSelfTest()
    }

    /**
     * Result codes 0 to 5 map to their string resources, and any other code is shown as its
     * number; for example, 7 becomes "7".
     */
    private fun getTypeHolder(type: Int): String {
        val result = when(type) {
            0 -> getString(R.string.self_test_result_0)
            1 -> getString(R.string.self_test_result_1)
            2 -> getString(R.string.self_test_result_2)
            3 -> getString(R.string.self_test_result_3)
            4 -> getString(R.string.self_test_result_4)
            5 -> getString(R.string.self_test_result_5)
            else -> return type.toString()
        }
        return result
    }

    /**
     * Returns false without a selected device or when its processed name is empty. A non-empty
     * name must be a key of DeviceMaps.boundMap because of the !! on the lookup.
     */
    override fun isBindSupported(): Boolean {
        val deviceManager = DeviceManager.getInstance(this)
        if (deviceManager.currentDevice == null) {
            return false
        }
        val device = DeviceManager.getInstance(this).currentDevice!!
        val modelName = device.processedName
        return if (!TextUtils.isEmpty(modelName)) {
            DeviceMaps.boundMap[modelName]!!
        } else false
    }

    /**
     * Refreshes the device list on each scan hit. deviceFragment must already exist.
     */
    override fun onDeviceFound(index: Int) {
        deviceFragment!!.refreshList()
    }

    /**
     * Pushes the settings screen onto the back stack.
     */
    override fun openMenu() {
        val fragment = SettingFragment.newInstance("", "")
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, fragment, "SettingFragment").addToBackStack(null).commit()
    }

    /**
     * Without a chosen language, save does nothing. Otherwise Lingver applies the locale and the
     * language list is popped.
     */
    private fun onSaveClicked() {
        val selectedLocale = locale
        if (selectedLocale != null) {
            Lingver.getInstance().setLocale(this, selectedLocale)
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * Set by onResume's first pass and by showDeviceList. Scan callbacks refresh the list through
     * it.
     */
    private var deviceFragment: DeviceFragment? = null
    /**
     * The "ShotHistory" tag is how clearShotHistory and onRequestShotHistory find this fragment
     * later.
     */
    override fun onShowShotHistory() {
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, ShotHistoryFragment(), "ShotHistory").addToBackStack(null).commit()
    }

    /**
     * Stops the game on the device, leaves the game screen and forces the back icon visible.
     */
    override fun onExitGame() {
        val deviceManager = DeviceManager.getInstance(this)
        deviceManager.currentDevice?.stopGame()
        supportFragmentManager.popBackStack()
        backIcon!!.visibility = View.VISIBLE
    }

    /**
     * Returns false without a selected device. Otherwise the processed name must be a key of
     * DeviceMaps.visibleMap because of the !! on the lookup.
     */
    override fun isSettingVisible(): Boolean {
        val connection = DeviceManager.getInstance(this).currentDevice
        return if (connection != null) {
            val modelName = connection.processedName
            DeviceMaps.visibleMap[modelName]!!
        } else {
            false
        }
    }

    /**
     * The selected device, or null when none is selected.
     */
    override fun getDevice(): DeviceConnection? {
        val deviceManager = DeviceManager.getInstance(this)
        return deviceManager.currentDevice
    }

    override fun onScanStopped() {
        Log.d(TAG, "onScanStop")
    }

    /**
     * Replaces any pairing dialog with one whose image is chosen from the device type.
     */
    override fun onWaitForConnect(device: DeviceConnection) {
        if (waitDialogFragment != null) {
            waitDialogFragment!!.dismiss()
        }
        waitDialogFragment = PairingWaitFragment.newInstance(device.deviceType)
        waitDialogFragment!!.show(supportFragmentManager, "Wait4ConnectDialogFragment")
    }

    /**
     * Forwards the six values unchanged to the selected device for this mode.
     */
    override fun sendSettings(gameMode: GameMode, first: Int, second: Int, third: Int, fourth: Int, fifth: Int, sixth: Int) {
        DeviceManager.getInstance(this).currentDevice?.updateGame(gameMode, first, second, third, fourth, fifth, sixth)
    }

    /**
     * Leaves every other connection state untouched.
     */
    fun cancelConnectionWait() {
        connectionSubscription?.dispose()
    }

    /**
     * The action is passed as the firmware file index and the user flag as the silent flag.
     */
    override fun selectTab(action: Int, user: Boolean) = checkFirmware(action, user)

    /**
     * Does nothing without a device. A low battery on a non-iTarget device blocks the check, with
     * a warning only when not silent. BLE devices read the version of the file index first, and
     * the onFailure path starts the remote check with the version it received, while onSuccess
     * does nothing. Wi-Fi devices look for a newer entry in FirmwareDao and prepare the upgrade
     * before downloading. When none is found, a toast is shown even in silent mode.
     */
    fun checkFirmware(fileIndex: Int, silent: Boolean) {
        val dc = DeviceManager.getInstance(this).currentDevice
        if (dc != null) {
            if (dc.isLowBattery && !dc.isItarget) {
                if (!silent) {
                    showBatteryWarningDialog()
                }
                return
            }
            if (dc.connectionType == ConnectionType.Ble) {
                dc.readVersionOf(fileIndex, object : ResultListener {
                    override fun onFailure(fileIndex: Int, ver: String) {
                        val name = DeviceManager.getInstance(this@MainActivity).currentDevice!!.name
                        FirmwareDownloadTask(
                            false,
                            silent,
                            name,
                            ver,
                            fileIndex
                        ).execute()
                    }

                    override fun onSuccess(fileIndex: Int, err: String) {}
                })
            } else if (dc.connectionType == ConnectionType.Wifi) {
                val dao = FirmwareDao(this)
                val modelName = dc.processedName
                val fwInfo = dao.getNewerFirmware(modelName, fileIndex)
                if (fwInfo != null) {
                    dc.prepareUpgrade(fileIndex) { DownloadFwTask(this, this, dc).execute(fwInfo) }
                } else {
                    toast?.cancel()
                    toast = Toast.makeText(applicationContext, R.string.latest_fw, Toast.LENGTH_SHORT)
                    toast?.show()
                }
            }
        }
    }

    /**
     * Shows the completion message, then lets the dialog close after a delay of 1.
     */
    override fun onUpgradeSuccess() {
        firmwareDialog?.setMessage(getString(R.string.firmware_download_complete))
        firmwareDialog?.dismissDelayed(1)
    }

    /**
     * Index 0 creates the progress dialog with total as its maximum, and later indices move the
     * bar and the message. For example, with total 40, index 0 builds the dialog and index 10 sets
     * the bar to 10 of 40.
     */
    override fun onUpgradeProgress(index: Int, total: Int) {
        if (index == 0) {
            firmwareDialog?.dismiss()
            firmwareDialog = PromptDialogBuilder(this).setTitle(getString(R.string.firmware_upgrade)).setMessage(
                getString(R.string.downloading)).setType(PromptDialog.Type.PROGRESS).build()
            firmwareDialog?.setProgressMax(total)
            firmwareDialog?.show()
        } else {
            firmwareDialog?.setProgress(index)
            firmwareDialog?.setMessage(String.format(getString(R.string.sending), index, total))
        }
    }

    /**
     * OK means a newer file was found, DOWNLOAD_FAIL means the document could not be parsed, and
     * HW_FW_IS_LATEST means no newer entry matched.
     */
    enum class DownloadResult {
        OK,
        DOWNLOAD_FAIL,
        HW_FW_IS_LATEST
    }

    /**
     * Fetches the firmware document off the UI thread and compares it with the device's model name
     * and version. modelCode is matched against each entry's fileIndex.
     */
    internal inner class FirmwareDownloadTask(private var forced: Boolean, private var silent: Boolean, private var name: String, private var version: String, private var modelCode: Int) : AsyncTask<Void, Int, DownloadResult>() {
        /**
         * Set only when a newer matching entry is found. The confirm button passes it to
         * DownloadFwTask through fwInfo.
         */
        private var firmwareInfo: FirmwareInfo? = null
        private var progressDialog: ProgressDialogFragment? = null
        val fwInfo: FirmwareInfo?
            get() = firmwareInfo

        /**
         * The progress dialog appears only for checks that are not silent.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (!silent) {
                progressDialog = ProgressDialogFragment.newInstance(getString(R.string.check_fw), getString(R.string.please_wait))
                progressDialog!!.show(supportFragmentManager, "check_fw")
            }
        }

        /**
         * OK asks the user, and confirming starts DownloadFwTask with the found entry only if a
         * device is still selected. The other results show a toast unless the check is silent.
         */
        override fun onPostExecute(result: DownloadResult) {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
            if (result === DownloadResult.OK) {
                currentDialog?.dismiss()
                currentDialog = PromptDialogBuilder(this@MainActivity).setTitle(getString(R.string.fw_upgrade_title)).setMessage(getString(R.string.new_version_for_upgrade)).setType(PromptDialog.Type.NORMAL).setAutoDismiss(true).setCancelable(false).setConfirmButton(
                        getString(R.string.yes), PromptCallback { dialog ->
                    if (DeviceManager.getInstance(this@MainActivity).currentDevice != null) {
                        val dc = DeviceManager.getInstance(this@MainActivity).currentDevice!!
                        DownloadFwTask(this@MainActivity, this@MainActivity, dc).execute(
                                fwInfo
                        )
                    }
                    dialog.dismiss()
                }).setCancelButton(getString(R.string.cancel),
                        PromptCallback { dialog -> dialog.dismiss() }
                ).build()
                currentDialog?.show()
            } else if (result === DownloadResult.DOWNLOAD_FAIL) {
                if (!silent) {
                    Toast.makeText(applicationContext, R.string.fw_info_error, Toast.LENGTH_LONG).show()
                }
            } else {
                if (!silent) {
                    Toast.makeText(applicationContext, R.string.latest_fw, Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Any JSON error while parsing the fetched text, including text that is not JSON, returns
         * DOWNLOAD_FAIL. The device name is converted with DeviceModels.toModelName and compared
         * case-insensitively with each entry's model. Entries with the same model but a different
         * fileIndex are skipped.
         */
        override fun doInBackground(vararg voids: Void): DownloadResult {
            val stringResult = HttpFetcher.fetchString(this@MainActivity, "https://file.vendor.example/document.json")
            Log.d(TAG, "DownloadFwDocTask stringResult:$stringResult")
            val fwInfo: MutableList<FirmwareInfo> = ArrayList()
            val jsonObject: JSONObject
            val jsonArray: JSONArray
            try {
                jsonObject = JSONObject(stringResult)
                jsonArray = jsonObject.getJSONArray("firmware")
                val jsonLength = jsonArray.length()
                for (i in 0 until jsonLength) {
                    val jsonObj = jsonArray.getJSONObject(i)
                    val firmwareInfo = FirmwareInfo(jsonObj)
                    fwInfo.add(firmwareInfo)
                }
            } catch (e: JSONException) {
                Log.e(TAG, e.message.toString())
                return DownloadResult.DOWNLOAD_FAIL
            }
            val convertedName = DeviceModels.toModelName(name)
            for (info in fwInfo) {
                Log.d(TAG, info.toString())
                if (info.model.compareTo(convertedName, ignoreCase = true) == 0) { //found!
                    if (info.fileIndex == modelCode) {
                        // isNewerVersion receives the device's version first and the listed
                        // version second. A true result selects this entry.
                        if (VersionUtils.isNewerVersion(version, info.version)) { //need fw upgrade!
                            firmwareInfo = info
                            return DownloadResult.OK
                        }
                        // The first entry matching both model and index decides, so later entries
                        // for the same pair are never looked at.
                        break
                    }
                }
            }

            //every table checked, but fw Ok!
            return DownloadResult.HW_FW_IS_LATEST
        }
    }

    /**
     * Holds the battery alert time, the log tag and a UriMatcher shared by every instance.
     */
    companion object {
        private var lastBatteryAlertTime: Long = 0
        private val TAG = MainActivity::class.java.name
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * Registers three patterns under authority "acetech" with codes 1, 2 and 3. In UriMatcher,
         * "#" matches one numeric path segment, so "unit_flash/#" needs a number after it.
         */
        init {
            uriMatcher.addURI("acetech", "unit_bind", 1)
            uriMatcher.addURI("acetech", "unit_flash/#", 2)
            uriMatcher.addURI("acetech", "suc_bind", 3)
        }
    }
}
