/*
 * Shows a table of measured shots, with rotation rate, speed and energy, together with
 * max/min/average labels and two line charts, for either a live session or one saved record. The
 * recordType argument chooses the mode. "REC_DETAIL" copies the samples of record recordId from
 * RecordRepository into the RecordHistory singleton. Any other value reads the RecordStore
 * singleton that the device fills. Unit toggles are stored in AmmoSettings, and each toggle then
 * refreshes the adapter, the statistics and the charts. The host must implement
 * FragmentInteractionListener, since most paths cast and force-unwrap listener. onCreate must run
 * before onCreateView because it sets prefs and the subscriptions.
 */
package com.pelvetia.acetech.c0

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.ToggleButton

import com.pelvetia.acesoft.R
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.ViewIds
import com.pelvetia.acetech.ammo2.AmmoDialogFragment
import com.pelvetia.acetech.ammo2.AmmoSelectListener
import com.pelvetia.acetech.base.BaseFragment2
import com.pelvetia.acetech.dialog.ConfirmDialogFragment
import com.pelvetia.acetech.dialog.ConfirmListener
import com.pelvetia.acetech.dialog.SaveDialogFragment
import com.pelvetia.acetech.dialog.SaveListener
import com.pelvetia.acetech.itarget.AutoDisposable
import com.pelvetia.acetech.record.ProjectileSpec
import com.pelvetia.acetech.record.RecordAdapter
import com.pelvetia.acetech.record.RecordHistory
import com.pelvetia.acetech.record.RecordStore
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceEvent
import com.pelvetia.acetech.savedrecord2.RecordRepository
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.Utils
import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.math.BigDecimal

/**
 * A simple [Fragment] subclass.
 * Use the [RecordFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RecordFragment : BaseFragment2(), View.OnClickListener, ProjectileSpec {
    // Views
    private lateinit var ammoNameView: TextView
    private lateinit var ammoDimView: TextView
    private lateinit var ammoMassView: TextView
    private lateinit var rpsUnitView: TextView
    private lateinit var speedUnitView: TextView
    private lateinit var energyUnitView: TextView
    private lateinit var maxRpsView: TextView
    private lateinit var maxSpeedView: TextView
    private lateinit var minRpsView: TextView
    private lateinit var minSpeedView: TextView
    private lateinit var avgRpsView: TextView
    private lateinit var avgSpeedView: TextView
    private lateinit var speedTestSwitch: ToggleButton
    private lateinit var rpsChart: LineChart
    private lateinit var speedChart: LineChart
    /**
     * Argument read in onCreate. Only the exact value "REC_DETAIL" turns on saved-record mode (see
     * isRecordMode2); null or any other string means live mode.
     */
    private var recordType: String? = null
    /**
     * Repository key of the saved record. It is read only in saved-record mode, and it defaults to
     * 0 when no arguments were passed.
     */
    private var recordId = 0

    /**
     * Assigned in onCreate, so any method that reads prefs must run after onCreate.
     */
    private lateinit var prefs: AmmoSettings

    /**
     * Shared by both charts. toggleChartsVisibility flips it, and it starts false, so the charts
     * start hidden once the first toggle runs.
     */
    private var chartsVisible = false
    /**
     * Set from the stored first-column type (1 means time), and written back by toggleTimeMode.
     */
    private var timeMode = false

    /**
     * True only between onResume and onPause. updateRecords skips all refreshing while it is
     * false.
     */
    private var foreground = false
    /**
     * Collects the device and settings subscriptions. It is bound to the lifecycle in onCreate
     * before subscribeToEvents adds anything.
     */
    private val disposables = AutoDisposable()
    private fun subscribeToEvents() {
        // Casts the base-class listener to FragmentInteractionListener. The !! means a host
        // without a listener throws here. No subscription is made when the host has no device yet.
        val listener = listener as FragmentInteractionListener?
        val source = listener!!.getDevice()
        if (source != null) {
            // Device events are observed on the main thread, so updateAmmoInfo can touch views
            // directly. Only emissions that are DeviceEvent instances refresh the ammo labels;
            // other emissions are only logged.
            var disposable = source.eventSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any?> {
                    override fun accept(o: Any?) {
                        Log.d(TAG, "device source event:$o")
                        if (o is DeviceEvent) {
                            updateAmmoInfo()
                        }
                    }

                })
            disposables.add(disposable)

            // Second subscription, to AmmoSettings changes, also delivered on the main thread. Its
            // handler refreshes only when the emitted object is a DeviceEvent. It is added only
            // inside the device-present branch.
            disposable = AmmoSettings.getInstance(context)
                .changeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any?> {
                    override fun accept(o: Any?) {
                        Log.d(TAG, "MySharedPreferencesManager source event:$o")
                        if (o is DeviceEvent) {
                            updateAmmoInfo()
                        }
                    }
                })
            disposables.add(disposable)
        }
    }

    /**
     * Live-session shot store. The adapter, the statistics, the save dialog and the clear dialog
     * all read this same singleton.
     */
    val bulletStore = RecordStore.getInstance()


    /**
     * Holds the samples of the saved record shown in REC_DETAIL mode. onCreateView clears and
     * refills it each time the view is built.
     */
    private val recordBullets = RecordHistory.getInstance()
    private lateinit var recordList: ListView
    /**
     * Created in onCreateView and rebuilt by clearRecords. The many adapter!! calls assume one of
     * these has run.
     */
    private var adapter: RecordAdapter? = null
    private lateinit var saveButton: ImageButton
    private lateinit var clearButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var menuButton: ImageButton
    private lateinit var numberLabel: TextView


    /**
     * Contract the host activity must fulfil. getSwitchState returns 1 when the speed-test switch
     * should start checked, and getDevice may return null when no device is connected.
     */
    interface FragmentInteractionListener {
        fun openMenu()
        val isSpeedTestEnabled: Boolean
        fun getSwitchState(): Int
        fun getDevice(): DeviceConnection?
        fun setSpeedTestChecked(checked: Boolean)
    }

    /**
     * Mass passed to the adapter through ProjectileSpec. In saved mode it returns the stored
     * record's getAccuracy value, fetched from a new RecordRepository on every call. With a
     * matched device it scales bulletWeight twice: 25 is logged as 0.25 and returned as 0.00025.
     * Otherwise it returns selectedGrain × 0.001, so 5 becomes 0.005.
     */
    override fun getMass(): Float
        {
            if (isRecordMode2) {
                val repo: RecordRepository = RecordRepository(context)
                val rec = repo[recordId]!!
                return rec.getAccuracy()
            }
            val listener = listener as FragmentInteractionListener?
            val device = listener!!.getDevice()
            if (device != null && device.isDeviceMatch) {
                Log.d(
                    TAG, "bulletWeight(g):" +
                            device.bulletWeight * 0.01f
                )
                return device.bulletWeight * 0.01f * 0.001f // g to kg
            } else {
                val weightInGrain = prefs.selectedGrain.toFloat()
                return weightInGrain * 0.001f
            }
        }
    /**
     * Diameter for ProjectileSpec. In saved mode it is the record's getRating value. A matched
     * device's bulletDim is scaled by 0.01, so 600 gives 6.0. Otherwise the selected diameter from
     * settings is used unscaled.
     */
    override fun getDiameter(): Float
        {
            if (isRecordMode2) {
                val repo: RecordRepository = RecordRepository(context)
                val rec = repo[recordId]!!
                return rec.getRating()
            }
            val listener = listener as FragmentInteractionListener?
            val device = listener!!.getDevice()
            if (device != null && device.isDeviceMatch) {
                Log.d(TAG, "device.bulletDim:" + device.bulletDim)
                return device.bulletDim * 0.01f
            }
            val dim = prefs.selectedDiameter
            return dim.toFloat()
        }

    /**
     * Entry point for refreshing the live table. It does nothing in saved mode or while paused.
     * The order is statistics, then list rows, then charts.
     */
    fun updateRecords() {
        Log.d(
            TAG, "notifyDataSetChanged() isRecordMode = " + isRecordMode2 +
                    ", isRecordMode() " + isRecordMode2 + ", foreground=" + foreground
        )
        if (!isRecordMode2 && foreground) {
            updateMaxMinAvg()
            // adapter must already have been created by onCreateView or clearRecords, or the !!
            // throws.
            adapter!!.notifyDataSetChanged()
            updateCharts2()
        }
    }

    /**
     * Builds a new adapter over the now-changed store and re-attaches it to the list, instead of
     * only notifying. The device!! requires a connected device here. The page offset is taken from
     * the store's lapCount.
     */
    fun clearRecords() {
        if (!isRecordMode2) {
            adapter = RecordAdapter(context, bulletStore,this)
            val listener = listener as FragmentInteractionListener?
            val device = listener!!.getDevice()
            adapter!!.setShowTime(device!!.isDeviceMatch)
            adapter!!.setPageOffset(RecordStore.getInstance().lapCount)
            recordList.setAdapter(adapter)
            updateMaxMinAvg()
        }
    }


    /**
     * Single click handler for every view registered with setOnClickListener(this) in
     * onCreateView. Unknown ids fall through with no action.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.clear ->
                showClearDataDialog()

            R.id.ammo_ll ->
                selectAmmo()

            R.id.menu ->
                openMenu()

            R.id.number ->
                toggleTimeMode()
            R.id.save ->
                saveRecord()

            R.id.rps_unit ->
                toggleRpsUnit()

            R.id.speed_unit ->
                toggleSpeedUnit()

            R.id.energy_unit ->
                cycleEnergyUnit()

            R.id.chart ->
                toggleChartsVisibility()

            R.id.back ->
                activity?.onBackPressed()
        }
    }

    /**
     * Forwards to the host only when a listener exists. It is the one listener access here that
     * checks for null first.
     */
    private fun openMenu() {
        if (listener != null) {
            (listener as FragmentInteractionListener?)!!.openMenu()
        }
    }

    /**
     * Ignored for saved records, whose ammo is fixed. Mode 1 with the device's unitAmmoTable is
     * used when the device is matched, otherwise mode 0. The chosen position is 0-based and is
     * stored 1-based, via setAmmoIndex or setSelectedAmmo, which matches the minus one in
     * updateAmmoInfo.
     */
    private fun selectAmmo() {
        if (isRecordMode2) {
            return
        }
        val listener = listener as FragmentInteractionListener?
        val device = listener!!.getDevice()
        val isAC6000 = (device != null) && device.isDeviceMatch


        val ammoTable = device?.unitAmmoTable
        AmmoDialogFragment.newInstance(if (isAC6000) 1 else 0, ammoTable, object : AmmoSelectListener {

                override fun onSelected(position: Int, ammo: Array<String>) {
                    // The first three strings of the selected row are taken as name, diameter and
                    // mass. The row must therefore have at least three entries.
                    ammoNameView.text = ammo[0]
                    ammoDimView.text = ammo[1]
                    ammoMassView.text = ammo[2]
                    if (isAC6000) {
                        device!!.setAmmoIndex(position + 1)
                    } else {
                        val diam =
                            AmmoSettings.getInstance(context).getDiameter(position).toFloat()
                        val grain =
                            AmmoSettings.getInstance(context).getAmmoWeight(position).toFloat()
                        AmmoSettings.getInstance(context).setSelectedAmmo(position + 1)
                    }
                    // The table is refreshed after the choice because getMass and getDiameter now
                    // return the new ammo's values.
                    updateRecords()
                }

            }).show(parentFragmentManager, "")
    }

    /**
     * Both charts follow the same flag. The toolbar icon switches to the list image while the
     * charts are shown, and the charts are rebuilt so they show current data.
     */
    private fun toggleChartsVisibility() {
        chartsVisible = !chartsVisible
        rpsChart.visibility = if (chartsVisible) View.VISIBLE else View.INVISIBLE
        speedChart.visibility = if (!chartsVisible) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ImageButton>(ViewIds.CHART).setImageResource(
            if (chartsVisible) R.drawable.list else R.drawable.chart
        )
        updateCharts2()
    }

    /**
     * The choice is stored as firstColType 1 or 0, which onCreate reads back. The adapter is then
     * notified so rows redraw.
     */
    private fun toggleTimeMode() {
        timeMode = !timeMode
        numberLabel.setText(if (timeMode) R.string.time else R.string.number)
        prefs.setFirstColType(if (timeMode) 1 else 0)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * On save, the store receives the ammo labels exactly as currently shown, plus the numeric
     * values from getDiameter and getMass. Cancelling does nothing.
     */
    private fun saveRecord() {
        SaveDialogFragment.newInstance(
            getString(R.string.clear_data), object : SaveListener {
                override fun onSave(fileName: String) {
                    bulletStore.saveRecords(
                        context,
                        fileName,
                        ammoNameView.getText().toString(),
                        ammoDimView.getText().toString(),
                        ammoMassView.getText().toString(),
                        getDiameter(),
                        getMass()
                    )
                }

                override fun onCancel(fileName: String) {}

            }).show(parentFragmentManager, "")
    }

    /**
     * Sets the enabled flag and replaces the button image. A disabled button gets a gray-tinted
     * copy so it looks inactive.
     */
    private fun setButtonEnabled(
        context: Context,
        enabled: Boolean,
        button: ImageButton,
        drawableResId: Int
    ) {
        button.isEnabled = enabled

        @SuppressLint("UseCompatLoadingForDrawables") var drawable =
            context.getResources().getDrawable(drawableResId)
        if (!enabled) {
            drawable = tintDisabled(drawable)
        }

        button.setImageDrawable(drawable)
    }

    /**
     * mutate() gives this drawable its own state, so the MULTIPLY gray filter does not spread to
     * other drawables loaded from the same resource.
     */
    private fun tintDisabled(drawable: Drawable): Drawable {
        val wrapped = drawable.mutate()
        wrapped.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        return wrapped
    }

    /**
     * After confirmation, the order is: empty the store, rebuild the adapter, redraw the charts,
     * send sync to the device if one is present, and refresh the statistics. No device is needed
     * to clear.
     */
    private fun showClearDataDialog() {
        ConfirmDialogFragment.newInstance(
            getString(R.string.clear_data), object : ConfirmListener {

                override fun onPositive() {
                    bulletStore.clear()
                    clearRecords()
                    updateCharts2()
                    val listener = listener as FragmentInteractionListener?
                    listener!!.getDevice()?.sendSync()
                    updateMaxMinAvg()
                }

                override fun onNegative() {}

            }).show(parentFragmentManager, "")
    }

    /**
     * Shared styling for both charts: black dashed line with filled area and 3-pixel solid dots. A
     * gradient drawable is used on API 18 and above, and a solid black fill below that.
     */
    private fun createDataSet(dataSets: List<Entry?>, label: String): LineDataSet {
        val dataSet = LineDataSet(dataSets, label)
        if (Utils.getSDKInt() >= 18) {
            dataSet.setFillDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.fade_red))
        } else {
            dataSet.setFillColor(Color.BLACK)
        }

        dataSet.enableDashedLine(10f, 5f, .0f)
        dataSet.setColor(Color.BLACK)
        dataSet.setCircleColor(Color.BLACK)
        dataSet.setLineWidth(1f)
        dataSet.setCircleRadius(3f)
        dataSet.setDrawFilled(true)
        // fill down to the left axis minimum of the rps chart
        dataSet.setFillFormatter(object : IFillFormatter {
            override fun getFillLinePosition(dataSet: ILineDataSet, dataProvider: LineDataProvider): Float {
                // This formatter is used for the speed data set too, so both charts fill down to
                // the rps chart's left-axis minimum.
                val axisLeft = rpsChart.getAxisLeft()
                return axisLeft.getAxisMinimum()
            }

        })
        dataSet.setDrawCircleHole(false)
        dataSet.setFormLineWidth(1f)
        dataSet.setFormLineDashEffect(DashPathEffect(floatArrayOf(10f, 5f), 0f))
        dataSet.setFormSize(15f)
        dataSet.setDrawIcons(false)
        dataSet.setHighlightEnabled(true)
        return dataSet
    }

    /**
     * Mapping: 0 is joule, 1 is ft_lb, 2 is joule_cm2. Any stored value of 2 or more wraps to 0.
     * The adapter and the charts are refreshed; the statistics are not, because they show no
     * energy.
     */
    private fun cycleEnergyUnit() {
        // cycle 0 -> 1 -> 2 -> 0
        var newUnit = prefs.energyUnit

        newUnit = if (newUnit < 2) newUnit + 1 else 0


        prefs.setEnergyUnit(newUnit)
        energyUnitView.setText(if (newUnit == 1) R.string.ft_lb else (if (newUnit == 2) R.string.joule_cm2 else R.string.joule))
        adapter!!.notifyDataSetChanged()
        updateCharts2()
    }

    /**
     * 0 means rps and 1 means rpm; any non-zero stored value becomes 0. The label is re-read from
     * prefs after the write.
     */
    private fun toggleRpsUnit() {
        var newUnit = prefs.getReUnit()
        newUnit = if (newUnit == 0) 1 else 0
        prefs.setReUnit(newUnit)
        rpsUnitView.setText(if (prefs.getReUnit() == 0) R.string.rps else R.string.rpm)
        adapter!!.notifyDataSetChanged()

        updateMaxMinAvg()
        updateCharts2()
    }

    /**
     * 0 means metres and 1 means feet, toggled the same way as the rps unit. The rows, statistics
     * and charts are then redrawn in the new unit.
     */
    private fun toggleSpeedUnit() {
        var newUnit = prefs.getSpeedUnit()
        newUnit = if (newUnit == 0) 1 else 0
        prefs.setSpeedUnit(newUnit)
        speedUnitView.setText(if (prefs.getSpeedUnit() == 0) R.string.m else R.string.ft)
        adapter!!.notifyDataSetChanged()

        updateMaxMinAvg()
        updateCharts2()
    }

    /**
     * Rebuilds both charts from scratch. The data source is RecordHistory in saved mode and
     * RecordStore in live mode, and each shot's x value is its list index.
     */
    private fun updateCharts2() {
        Log.d(TAG, "updateCharts()")
        val rpsDataSets: MutableList<Entry?> = ArrayList()
        val speedDataSets: MutableList<Entry?> = ArrayList()
        if (isRecordMode2) {
            val bulletCount = recordBullets.size()
            for (i in 0 until bulletCount) {
                val bullet = recordBullets.get(i)

                var rps: Float


                rps =
                    if (prefs.getReUnit() == 1)
                        // Raw rps is scaled by 0.01, and by a further 60 in rpm mode. A raw 1250
                        // gives 12.5 rps or 750 rpm.
                        bullet.getRps() * 0.01f * 60
                    else
                        bullet.getRps() * 0.01f
                rpsDataSets.add(Entry(i.toFloat(), rps))

                var speed: Float
                if (prefs.getSpeedUnit() == 1)
                    // In feet mode the raw speed is scaled by 0.01 and then by 3.28, so a raw
                    // 10000 gives 328. In metre mode getSpeedValue is used as it is.
                    speed = bullet.getSpeed() * 0.01f * 328 / 100
                else speed = bullet.getSpeedValue().toFloat()

                speedDataSets.add(Entry(i.toFloat(), speed))
            }
        } else {
            val bulletCount = RecordStore.getInstance().size()
            for (i in 0 until bulletCount) {
                val bullet = RecordStore.getInstance().get(i)

                var rps: Float
                rps = if (prefs.getReUnit() == 1)
                    bullet.getRps() * 0.01f * 60
                else
                    bullet.getRps() * 0.01f

                rpsDataSets.add(Entry(i.toFloat(), rps))

                var speed: Float
                if (prefs.getSpeedUnit() == 1)
                    speed = bullet.getSpeed() * 0.01f * 328 / 100
                else speed = bullet.getSpeedValue().toFloat()
                speedDataSets.add(Entry(i.toFloat(), speed))
            }
        }
        // The data-set label follows the current rps unit.
        val description = requireContext().getString(
            if (prefs.getReUnit() == 0) R.string.rps else R.string.rpm
        )
        val rpsDataSet = createDataSet(rpsDataSets, description)
        val rpsData = LineData(rpsDataSet)


        // New marker views are created on every rebuild and attached to their own chart.
        val mv = CustomMarkerView(context, R.layout.custom_marker_view)
        // set the marker to the chart
        mv.setChartView(rpsChart)
        rpsChart.setMarker(mv)

        rpsChart.setData(rpsData)
        rpsChart.invalidate()

        // The speed data set's label follows the current speed unit.
        val description2 = requireContext().getString(
            if (prefs.getSpeedUnit() == 0) R.string.m else R.string.ft
        )
        val speedDataSet = createDataSet(speedDataSets, description2)
        val speedData = LineData(speedDataSet)


        val mv2 = CustomMarkerView(context, R.layout.custom_marker_view)
        // set the marker to the chart
        mv2.setChartView(speedChart)
        speedChart.setMarker(mv2)
        speedChart.setData(speedData)
        speedChart.invalidate()
    }

    /**
     * Fills the six statistic labels from the active source in the current units. The units come
     * from the AmmoSettings singleton.
     */
    private fun updateMaxMinAvg() {
        Log.d(TAG, "updateMaxMinAVG()")

        val rpsUnit = AmmoSettings.getInstance(context).getReUnit()
        val speedUnit = AmmoSettings.getInstance(context).getSpeedUnit()
        if (isRecordMode2) {
            maxRpsView.setText(recordBullets.formatMaxRps(rpsUnit))
            minRpsView.setText(recordBullets.formatMinRps(rpsUnit))
            avgRpsView.setText(recordBullets.formatAverageRps(rpsUnit))

            maxSpeedView.setText(recordBullets.formatMaxSpeed(speedUnit))
            minSpeedView.setText(recordBullets.formatMinSpeed(speedUnit))
            avgSpeedView.setText(recordBullets.formatAverageSpeed(speedUnit))
        } else {
            maxRpsView.setText(bulletStore.formatMaxRps(rpsUnit))
            minRpsView.setText(bulletStore.formatMinRps(rpsUnit))
            avgRpsView.setText(bulletStore.formatAverageRps(rpsUnit))

            maxSpeedView.setText(bulletStore.formatMaxSpeed(speedUnit))
            minSpeedView.setText(bulletStore.formatMinSpeed(speedUnit))
            avgSpeedView.setText(bulletStore.formatAverageSpeed(speedUnit))
      }

    }


    /**
     * Not shown for saved records, whose labels come from the record summary. With a matched
     * device, the labels show its ammo index, diameter and weight.
     */
    @SuppressLint("SetTextI18n")
    private fun updateAmmoInfo() {
        if (isRecordMode2) {
            return
        }
        val listener = listener as FragmentInteractionListener?
        val device = listener!!.getDevice()
        if (device != null && device.isDeviceMatch) {
            ammoNameView.text = String.format(getString(R.string.ammo_number), device.ammoIndex)
            // The product is cut after the first digit past the dot, not rounded. A bulletDim of
            // 600 shows as "6.0" followed by the mm suffix.
            val bulletDim = BigDecimal(0.01).multiply(
                BigDecimal(device.bulletDim)
            )
            var ammoDim = bulletDim.toString()
            val dot = ammoDim.indexOf('.')
            ammoDimView.text = ammoDim.subSequence(0, dot + 2).toString() + getString(R.string.mm)
            // A bulletWeight of 25 shows as 0.25 followed by the g suffix.
            val weight = device.bulletWeight / 100.0
            ammoMassView.text = weight.toString() + getString(R.string.g)
        } else {
            // selectedAmmo is 1-based, so the settings tables are read at index ammoNumber − 1.
            val ammoNumber = prefs.selectedAmmo
            val index = ammoNumber - 1
            val dim = prefs.getDiameter(index)
            val mass = prefs.getAmmoWeight(index)
            ammoNameView.text = String.format(getString(R.string.ammo_number), ammoNumber)
            ammoDimView.text = dim.toString() + getString(R.string.mm)
            ammoMassView.text = mass.toString() + getString(R.string.g)
        }
    }

    /**
     * Only logs, besides the base-class behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }


    /**
     * Evaluated on each access, so every mode check reflects recordType as set in onCreate.
     */
    private val isRecordMode2: Boolean
        get() = "REC_DETAIL" == recordType

    /**
     * Clearing the flag makes updateRecords ignore store updates while the fragment is not
     * visible.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        foreground = false
    }

    /**
     * Later updateRecords calls refresh again. Nothing is redrawn here.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        foreground = true
    }

    /**
     * Reads the arguments and initialises prefs and timeMode before any view exists. The
     * disposable container is bound to the lifecycle before subscribeToEvents adds to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            recordType = requireArguments().getString(ARG_RECORD_TYPE)
            recordId = requireArguments().getInt(ARG_RECORD_ID)
        }
        prefs = AmmoSettings.getInstance(context)
        timeMode = (prefs.firstColType == 1)

        disposables.bind(lifecycle)
        subscribeToEvents()
    }

    /**
     * Wires every control to onClick, styles the charts, and builds the adapter for the chosen
     * mode. It then draws the charts, the statistics and the ammo labels, in that order.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_record, container, false)

        // *** Initialize views ***
        recordList = rootView.findViewById(R.id.record_list)
        saveButton = rootView.findViewById(R.id.save)
        saveButton.setOnClickListener(this)

        clearButton = rootView.findViewById(R.id.clear)
        clearButton.setOnClickListener(this)
        backButton = rootView.findViewById(R.id.back)
        backButton.setOnClickListener(this)
        rootView.findViewById<View>(R.id.ammo_ll).setOnClickListener(this)
        ammoNameView = rootView.findViewById(R.id.ammo_name)
        ammoDimView = rootView.findViewById(R.id.ammo_dim)
        ammoMassView = rootView.findViewById(R.id.ammo_mass)


        menuButton = rootView.findViewById(R.id.menu)
        menuButton.setOnClickListener(this)

        numberLabel = rootView.findViewById(R.id.number)
        numberLabel.setOnClickListener(this)
        rpsUnitView = rootView.findViewById(R.id.rps_unit)
        rpsUnitView.setOnClickListener(this)
        speedUnitView = rootView.findViewById(R.id.speed_unit)
        speedUnitView.setOnClickListener(this)
        energyUnitView = rootView.findViewById(R.id.energy_unit)
        energyUnitView.setOnClickListener(this)

        rpsChart = rootView.findViewById(R.id.chart1)
        speedChart = rootView.findViewById(R.id.chart2)

        // background color
        rpsChart.setBackgroundColor(Color.WHITE)
        speedChart.setBackgroundColor(Color.WHITE)

        // disable description text
        rpsChart.getDescription().setEnabled(false)
        speedChart.getDescription().setEnabled(false)

        // enable touch gestures
        rpsChart.setTouchEnabled(true)
        speedChart.setTouchEnabled(true)

        // enable pinch zoom
        rpsChart.setPinchZoom(true)
        speedChart.setPinchZoom(true)

        val chartToggle = rootView.findViewById<View>(R.id.chart)
        chartToggle.visibility = View.VISIBLE
        // The same chart view is registered for clicks. onClick handles it as R.id.chart.
        rootView.findViewById<View>(R.id.chart).setOnClickListener(this)

        speedTestSwitch = rootView.findViewById(R.id.speed_test_sw)

        // The switch is shown only if the host reports the speed test as enabled.
        val listener = listener as FragmentInteractionListener?

        speedTestSwitch.visibility =
            if (listener!!.isSpeedTestEnabled) View.VISIBLE else View.GONE

        maxRpsView = rootView.findViewById(R.id.max_rps)
        maxSpeedView = rootView.findViewById(R.id.max_speed)
        minRpsView = rootView.findViewById(R.id.min_rps)
        minSpeedView = rootView.findViewById(R.id.min_speed)
        avgRpsView = rootView.findViewById(R.id.avg_rps)
        avgSpeedView = rootView.findViewById(R.id.avg_speed)

        // Unit labels show the stored choices, using the same mappings as the toggle methods.
        rpsUnitView.setText(if (prefs.getReUnit() == 0) R.string.rps else R.string.rpm)
        speedUnitView.setText(if (prefs.getSpeedUnit() == 0) R.string.m else R.string.ft)
        energyUnitView.text = if (prefs.getEnergyUnit() == 0)
            getString(R.string.joule)
        else if (prefs.getEnergyUnit() == 1) getString(R.string.ft_lb) else getString(R.string.joule_cm2)


        // The checked state is set before the change listener is attached below, so the initial
        // state is not sent back to the host.
        speedTestSwitch.isChecked = listener!!.getSwitchState() == 1
        Log.d(TAG, "isRecordMode:" + isRecordMode2)

        // Saved mode: refills RecordHistory from the record's parsed samples, which requires
        // record recordId to exist. It disables the clear, save and menu buttons, hides the
        // switch, and fills the ammo labels from the summary fields.
        if (isRecordMode2) {
            recordBullets.clear()
            val repo: RecordRepository = RecordRepository(context)
            val rec = repo[recordId]!!
            val bullets = rec.parseSamples()
            for (b in bullets) recordBullets.add(b)
            adapter = RecordAdapter(context, recordBullets,this)
            setButtonEnabled(requireContext(), false, clearButton, R.drawable.clear)
            setButtonEnabled(requireContext(), false, saveButton, R.drawable.save)
            setButtonEnabled(requireContext(), false, menuButton, R.drawable.menu)
            speedTestSwitch.isEnabled = false
            speedTestSwitch.visibility = View.GONE
            setButtonEnabled(requireContext(), false, clearButton, R.drawable.clear)
            ammoNameView.text = rec.splitSummary()[0]
            ammoDimView.text = rec.splitSummary()[1]
            ammoMassView.text = rec.splitSummary()[2]
        } else {
            // Live mode requires a connected device because of device!!. Time display follows
            // whether the device matches, and paging starts at the store's lapCount.
            adapter = RecordAdapter(context, bulletStore,this)

            val listener = listener as FragmentInteractionListener?
            val device = listener!!.getDevice()
            adapter!!.setShowTime(device!!.isDeviceMatch)
            adapter!!.setPageOffset(RecordStore.getInstance().lapCount)

        }

        recordList.adapter = adapter

        // Switch changes go straight to the host, which keeps the state that getSwitchState later
        // returns.
        speedTestSwitch.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val listener = this@RecordFragment.listener as FragmentInteractionListener?
                listener!!.setSpeedTestChecked(isChecked)
            }
        })
        updateCharts2()

        updateMaxMinAvg()

        updateAmmoInfo()

        return rootView
    }


    companion object {
        private val TAG: String = RecordFragment::class.java.name

        /**
         * Bundle keys for the two arguments that newInstance writes and onCreate reads.
         */
        private val ARG_RECORD_TYPE = "param1"
        private val ARG_RECORD_ID = "param2"


        /**
         * Pass "REC_DETAIL" with a repository id to open that saved record. Any other type opens
         * the live session, and the id is then not used.
         */
        fun newInstance(recordType: String, paramLevelPos: Int): RecordFragment {
            val fragment = RecordFragment()
            val args = Bundle()
            args.putString(ARG_RECORD_TYPE, recordType)
            args.putInt(ARG_RECORD_ID, paramLevelPos)
            fragment.setArguments(args)
            return fragment
        }
    }


}
