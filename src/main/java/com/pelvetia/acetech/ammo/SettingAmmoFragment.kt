/*
 * Shows six ammunition rows, each with a diameter and a weight, plus a gram/grain unit spinner,
 * and saves every edit either to a connected device or to local AmmoSettings. onCreate fetches the
 * AmmoSettings instance and the host's DeviceConnection. When that connection is non-null and
 * reports isDeviceMatch, onCreateView fills five rows from the device's unit table and hides the
 * sixth; otherwise it fills all six from AmmoSettings. Each EditText has its own AmmoTextWatcher,
 * which writes the parsed value back to the same store the screen was filled from. Code that fills
 * fields keeps the watchers detached while it writes, so text set by code is not saved as if the
 * user had typed it.
 */
package com.pelvetia.acetech.ammo

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.input.DecimalInputFilter
import com.pelvetia.acetech.input.RangeFocusListener
import com.pelvetia.acetech.device2.DeviceConnection
import java.math.BigDecimal
import java.util.HashMap

/**
 * Also acts as the unit spinner's selection listener, so a unit pick goes straight to
 * onItemSelected.
 */
class SettingAmmoFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    /**
     * Contract for the host; onCreate casts the fragment's listener to it to obtain the connection
     * once.
     */
    interface DeviceProvider {
        fun getDevice(): DeviceConnection?
    }

    companion object {

        /**
         * Bundle keys read in onCreate into mParam1 and mParam2.
         */
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
    }
    private var mParam1: String? = null
    private var mParam2: String? = null

    /**
     * Assigned in onCreate; every preferences!! below relies on onCreate having run before the
     * view is built or edited.
     */
    private var preferences: AmmoSettings? = null

    /**
     * Diameter fields for rows 1 to 6. Their watchers write the typed text as it stands, with no
     * unit conversion.
     */
    private lateinit var ammo1DimEt: EditText
    private lateinit var ammo2DimEt: EditText
    private lateinit var ammo3DimEt: EditText
    private lateinit var ammo4DimEt: EditText
    private lateinit var ammo5DimEt: EditText
    private lateinit var ammo6DimEt: EditText
    /**
     * Weight fields for rows 1 to 6. In local mode they show the value in the spinner's unit,
     * while AmmoSettings keeps grams.
     */
    private lateinit var ammo1GramEt: EditText
    private lateinit var ammo2GramEt: EditText
    private lateinit var ammo3GramEt: EditText
    private lateinit var ammo4GramEt: EditText
    private lateinit var ammo5GramEt: EditText
    private lateinit var ammo6GramEt: EditText

    private lateinit var ammo1MassUnit: TextView
    private lateinit var ammo2MassUnit: TextView
    private lateinit var ammo3MassUnit: TextView
    private lateinit var ammo4MassUnit: TextView
    private lateinit var ammo5MassUnit: TextView
    private lateinit var ammo6MassUnit: TextView

    /**
     * One watcher per field. Each one holds its field, and afterTextChanged picks the row, and
     * diameter or weight, from that field's id.
     */
    private lateinit var ammo1DimWatcher: AmmoTextWatcher
    private lateinit var ammo2DimWatcher: AmmoTextWatcher
    private lateinit var ammo3DimWatcher: AmmoTextWatcher
    private lateinit var ammo4DimWatcher: AmmoTextWatcher
    private lateinit var ammo5DimWatcher: AmmoTextWatcher
    private lateinit var ammo6DimWatcher: AmmoTextWatcher
    private lateinit var ammo1GramWatcher: AmmoTextWatcher
    private lateinit var ammo2GramWatcher: AmmoTextWatcher
    private lateinit var ammo3GramWatcher: AmmoTextWatcher
    private lateinit var ammo4GramWatcher: AmmoTextWatcher
    private lateinit var ammo5GramWatcher: AmmoTextWatcher
    private lateinit var ammo6GramWatcher: AmmoTextWatcher

    /**
     * Container of the sixth row, hidden in device mode because only five rows of the device table
     * are shown.
     */
    private lateinit var ammo6Layout: View

    /**
     * Read once in onCreate and never replaced. A null or non-matching connection sends every read
     * and write to AmmoSettings.
     */
    private var device: DeviceConnection? = null
    private var viewCache: HashMap<Any, Any>? = null

    init {
        // Set in the initializer so the base fragment already has the title before any lifecycle
        // callback runs.
        super.titleResId = R.string.ammo_setting
    }

    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val activity = requireActivity()
        // Falls back to a new View when nothing has focus, so windowToken is read from a non-null
        // view.
        val focusedView = activity.currentFocus ?: View(requireContext())
        val token = focusedView.windowToken

        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Redisplays all six stored weights in the current mass unit and rebuilds each weight field's
     * range filter for that unit. Gram watchers are detached first and reattached after, so the
     * converted text is not stored back. Callers are onCreateView's local branch and
     * onItemSelected's local branch.
     */
    private fun updateAmmoFields() {
        val massUnit = preferences!!.massUnit
        ammo1GramEt.removeTextChangedListener(ammo1GramWatcher)
        ammo2GramEt.removeTextChangedListener(ammo2GramWatcher)
        ammo3GramEt.removeTextChangedListener(ammo3GramWatcher)
        ammo4GramEt.removeTextChangedListener(ammo4GramWatcher)
        ammo5GramEt.removeTextChangedListener(ammo5GramWatcher)
        ammo6GramEt.removeTextChangedListener(ammo6GramWatcher)

        // EditText filters also run on setText, so they are cleared here; otherwise the converted
        // value would be checked against the previous unit's range.
        ammo1GramEt.filters = arrayOf()
        ammo2GramEt.filters = arrayOf()
        ammo3GramEt.filters = arrayOf()
        ammo4GramEt.filters = arrayOf()
        ammo5GramEt.filters = arrayOf()
        ammo6GramEt.filters = arrayOf()

        // The grain limits match the gram limits after conversion: 0.1 g × 15.432 ≈ 1.5 gr and 99
        // g × 15.432 ≈ 1527.77 gr.
        val minWeight = if (massUnit == 1) 1.5 else 0.1
        val maxWeight = if (massUnit == 1) 1527.77 else 99.00
        // stored weights are in grams; 15.432 converts them to grains for display
        val ammoWeightMassUnitConverted = if (massUnit == 1) 15.432 else 1.00
        val ammoWeightDecimalPlaces = 2

        // Parses the stored gram string as a float, converts it and rounds to two places. For
        // example, 6.479891 g × 15.432 = 99.9977, then × 100 = 9999.77, which rint makes 10000, so
        // the field shows 100.0.
        ammo1GramEt.setText((Math.rint((preferences!!.getAmmoWeight(0).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())
        ammo2GramEt.setText((Math.rint((preferences!!.getAmmoWeight(1).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())
        ammo3GramEt.setText((Math.rint((preferences!!.getAmmoWeight(2).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())
        ammo4GramEt.setText((Math.rint((preferences!!.getAmmoWeight(3).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())
        ammo5GramEt.setText((Math.rint((preferences!!.getAmmoWeight(4).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())
        ammo6GramEt.setText((Math.rint((preferences!!.getAmmoWeight(5).toFloat() * ammoWeightMassUnitConverted * 100.0)) / 100.0).toString())

        // Only massUnit 0 shows the gram label; any other value shows grain, just as every non-1
        // value converts as grams above.
        ammo1MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)
        ammo2MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)
        ammo3MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)
        ammo4MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)
        ammo5MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)
        ammo6MassUnit.setText(if (massUnit == 0) R.string.gram else R.string.grain)

        // Reattached only after every setText above, so later edits by the user are saved again.
        ammo1GramEt.addTextChangedListener(ammo1GramWatcher)
        ammo2GramEt.addTextChangedListener(ammo2GramWatcher)
        ammo3GramEt.addTextChangedListener(ammo3GramWatcher)
        ammo4GramEt.addTextChangedListener(ammo4GramWatcher)
        ammo5GramEt.addTextChangedListener(ammo5GramWatcher)
        ammo6GramEt.addTextChangedListener(ammo6GramWatcher)

        // New filters and focus listeners go on last, after the text is in place, and use the
        // current unit's limits.
        ammo1GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo1GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
        ammo2GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo2GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
        ammo3GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo3GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
        ammo4GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo4GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
        ammo5GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo5GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
        ammo6GramEt.filters = arrayOf(DecimalInputFilter(minWeight, maxWeight, ammoWeightDecimalPlaces))
        ammo6GramEt.onFocusChangeListener = RangeFocusListener(minWeight)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    override fun onPause() {
        super.onPause()

        // Closes the soft keyboard when the screen loses the foreground, so it does not stay open
        // over the next screen.
        hideKeyboard()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun getDevice(): DeviceConnection? {
        return device
    }

    fun getPreferences(): AmmoSettings? {
        return preferences
    }

    /**
     * Spinner position 0 is gram and 1 is grain, following the item order in onCreateView. This
     * runs only for the user's picks: the listener is set after onCreateView's own selection.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val device = device

        // Device mode: the unit choice is sent to the device, and the device's table for that unit
        // is shown instead of converting local values.
        if (device != null && device.isDeviceMatch) {
            // Watchers are detached so the table values written below are not sent back to the
            // device. The sixth row is hidden in this mode and is left alone.
            ammo1DimEt.removeTextChangedListener(ammo1DimWatcher)
            ammo2DimEt.removeTextChangedListener(ammo2DimWatcher)
            ammo3DimEt.removeTextChangedListener(ammo3DimWatcher)
            ammo4DimEt.removeTextChangedListener(ammo4DimWatcher)
            ammo5DimEt.removeTextChangedListener(ammo5DimWatcher)
            ammo1GramEt.removeTextChangedListener(ammo1GramWatcher)
            ammo2GramEt.removeTextChangedListener(ammo2GramWatcher)
            ammo3GramEt.removeTextChangedListener(ammo3GramWatcher)
            ammo4GramEt.removeTextChangedListener(ammo4GramWatcher)
            ammo5GramEt.removeTextChangedListener(ammo5GramWatcher)
            // Spinner position 0 (gram) maps to device unit 1 and position 1 (grain) to device
            // unit 0, the inverse of the mapping onCreateView uses to pick the initial position.
            device.setUnit(if (position == 0) 1 else 0)
            // the device keeps values multiplied by 100
            val ammoTableEE93 = device.unitAmmoTable

            // Column 0 of each row is the diameter and column 1 the weight; for example, a stored
            // 556 is shown as 5.56.
            ammo1DimEt.setText((ammoTableEE93[0][0] / 100.0).toString())
            ammo2DimEt.setText((ammoTableEE93[1][0] / 100.0).toString())
            ammo3DimEt.setText((ammoTableEE93[2][0] / 100.0).toString())
            ammo4DimEt.setText((ammoTableEE93[3][0] / 100.0).toString())
            ammo5DimEt.setText((ammoTableEE93[4][0] / 100.0).toString())
            ammo1GramEt.setText((ammoTableEE93[0][1] / 100.0).toString())
            ammo2GramEt.setText((ammoTableEE93[1][1] / 100.0).toString())
            ammo3GramEt.setText((ammoTableEE93[2][1] / 100.0).toString())
            ammo4GramEt.setText((ammoTableEE93[3][1] / 100.0).toString())
            ammo5GramEt.setText((ammoTableEE93[4][1] / 100.0).toString())
            ammo1DimEt.addTextChangedListener(ammo1DimWatcher)
            ammo2DimEt.addTextChangedListener(ammo2DimWatcher)
            ammo3DimEt.addTextChangedListener(ammo3DimWatcher)
            ammo4DimEt.addTextChangedListener(ammo4DimWatcher)
            ammo5DimEt.addTextChangedListener(ammo5DimWatcher)
            ammo1GramEt.addTextChangedListener(ammo1GramWatcher)
            ammo2GramEt.addTextChangedListener(ammo2GramWatcher)
            ammo3GramEt.addTextChangedListener(ammo3GramWatcher)
            ammo4GramEt.addTextChangedListener(ammo4GramWatcher)
            ammo5GramEt.addTextChangedListener(ammo5GramWatcher)
        } else {
            // Local mode: the position is stored directly as massUnit (0 gram, 1 grain), then the
            // weights are redisplayed converted.
            preferences!!.massUnit = position
            updateAmmoFields()
        }

    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (this.arguments != null) {
            // Read only when arguments were supplied; otherwise both stay null.
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }

        preferences = AmmoSettings.getInstance(requireContext())
        // The host must implement DeviceProvider, or this cast throws.
        device = (listener as DeviceProvider).getDevice()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.settings_ammo_fg, container, false)
        val unitSpinner = view.findViewById<Spinner>(R.id.weight_unit)
        // Item order sets the position meaning used by onItemSelected and both setSelection calls:
        // 0 is gram and 1 is grain.
        val ammoWeightUnitListItems = arrayOf(getString(R.string.gram), getString(R.string.grain))
        val ammoWeightUnitArrayAdapter = ArrayAdapter(requireContext(), R.layout.spinner_text, ammoWeightUnitListItems)

        ammoWeightUnitArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown)
        unitSpinner.setAdapter(ammoWeightUnitArrayAdapter)
        ammo1DimEt = view.findViewById(R.id.ammo1_dim_et)
        ammo2DimEt = view.findViewById(R.id.ammo2_dim_et)
        ammo3DimEt = view.findViewById(R.id.ammo3_dim_et)
        ammo4DimEt = view.findViewById(R.id.ammo4_dim_et)
        ammo5DimEt = view.findViewById(R.id.ammo5_dim_et)
        ammo6DimEt = view.findViewById(R.id.ammo6_dim_et)
        ammo1GramEt = view.findViewById(R.id.ammo1_gram_et)
        ammo2GramEt = view.findViewById(R.id.ammo2_gram_et)
        ammo3GramEt = view.findViewById(R.id.ammo3_gram_et)
        ammo4GramEt = view.findViewById(R.id.ammo4_gram_et)
        ammo5GramEt = view.findViewById(R.id.ammo5_gram_et)
        ammo6GramEt = view.findViewById(R.id.ammo6_gram_et)
        ammo1MassUnit = view.findViewById(R.id.ammo1_mass_unit)
        ammo2MassUnit = view.findViewById(R.id.ammo2_mass_unit)
        ammo3MassUnit = view.findViewById(R.id.ammo3_mass_unit)
        ammo4MassUnit = view.findViewById(R.id.ammo4_mass_unit)
        ammo5MassUnit = view.findViewById(R.id.ammo5_mass_unit)
        ammo6MassUnit = view.findViewById(R.id.ammo6_mass_unit)
        ammo6Layout = view.findViewById(R.id.ammo6)
        // Watchers are created here but attached only after each branch below has written its
        // initial text.
        ammo1DimWatcher = AmmoTextWatcher(ammo1DimEt!!)
        ammo2DimWatcher = AmmoTextWatcher(ammo2DimEt!!)
        ammo3DimWatcher = AmmoTextWatcher(ammo3DimEt!!)
        ammo4DimWatcher = AmmoTextWatcher(ammo4DimEt!!)
        ammo5DimWatcher = AmmoTextWatcher(ammo5DimEt!!)
        ammo6DimWatcher = AmmoTextWatcher(ammo6DimEt!!)
        ammo1GramWatcher = AmmoTextWatcher(ammo1GramEt!!)
        ammo2GramWatcher = AmmoTextWatcher(ammo2GramEt!!)
        ammo3GramWatcher = AmmoTextWatcher(ammo3GramEt!!)
        ammo4GramWatcher = AmmoTextWatcher(ammo4GramEt!!)
        ammo5GramWatcher = AmmoTextWatcher(ammo5GramEt!!)
        ammo6GramWatcher = AmmoTextWatcher(ammo6GramEt!!)
        // Diameters are limited to 3.0–8.0 with one decimal place. The focus listener receives
        // only the lower bound, 3.0.
        ammo1DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo2DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo3DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo4DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo5DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo6DimEt!!.filters = arrayOf(DecimalInputFilter(3.0, 8.0, 1))
        ammo1DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        ammo2DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        ammo3DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        ammo4DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        ammo5DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        ammo6DimEt!!.onFocusChangeListener = RangeFocusListener(3.0)
        val device = device
        if (device != null && device.isDeviceMatch) {
            // Device unit 0 selects grain (position 1) and any other unit selects gram (position
            // 0).
            unitSpinner.setSelection(if (device.getUnit() == 0) 1 else 0)
            val ammoTableEE93 = device.unitAmmoTable

            // Written before any watcher is attached, so nothing is sent to the device while the
            // fields are filled.
            ammo1DimEt!!.setText((ammoTableEE93[0][0] / 100.0).toString())
            ammo2DimEt!!.setText((ammoTableEE93[1][0] / 100.0).toString())
            ammo3DimEt!!.setText((ammoTableEE93[2][0] / 100.0).toString())
            ammo4DimEt!!.setText((ammoTableEE93[3][0] / 100.0).toString())
            ammo5DimEt!!.setText((ammoTableEE93[4][0] / 100.0).toString())
            ammo1GramEt!!.setText((ammoTableEE93[0][1] / 100.0).toString())
            ammo2GramEt!!.setText((ammoTableEE93[1][1] / 100.0).toString())
            ammo3GramEt!!.setText((ammoTableEE93[2][1] / 100.0).toString())
            ammo4GramEt!!.setText((ammoTableEE93[3][1] / 100.0).toString())
            ammo5GramEt!!.setText((ammoTableEE93[4][1] / 100.0).toString())
            // Five rows get watchers; the sixth stays unattached because its row is hidden next.
            ammo1DimEt!!.addTextChangedListener(ammo1DimWatcher)
            ammo2DimEt!!.addTextChangedListener(ammo2DimWatcher)
            ammo3DimEt!!.addTextChangedListener(ammo3DimWatcher)
            ammo4DimEt!!.addTextChangedListener(ammo4DimWatcher)
            ammo5DimEt!!.addTextChangedListener(ammo5DimWatcher)
            ammo1GramEt!!.addTextChangedListener(ammo1GramWatcher)
            ammo2GramEt!!.addTextChangedListener(ammo2GramWatcher)
            ammo3GramEt!!.addTextChangedListener(ammo3GramWatcher)
            ammo4GramEt!!.addTextChangedListener(ammo4GramWatcher)
            ammo5GramEt!!.addTextChangedListener(ammo5GramWatcher)
            ammo6Layout.visibility = View.GONE
        } else {
            // Local mode: massUnit 0 selects gram, and any other value selects grain.
            unitSpinner.setSelection(if (this.preferences!!.massUnit == 0) 0 else 1)
            ammo1DimEt!!.setText(preferences!!.getDiameter(0))
            ammo2DimEt!!.setText(preferences!!.getDiameter(1))
            ammo3DimEt!!.setText(preferences!!.getDiameter(2))
            ammo4DimEt!!.setText(preferences!!.getDiameter(3))
            ammo5DimEt!!.setText(preferences!!.getDiameter(4))
            ammo6DimEt!!.setText(preferences!!.getDiameter(5))
            // Raw gram text goes in first. updateAmmoFields below replaces it with the converted
            // value and attaches the weight watchers, so only the diameter watchers are attached
            // here.
            ammo1GramEt!!.setText(preferences!!.getAmmoWeight(0))
            ammo2GramEt!!.setText(preferences!!.getAmmoWeight(1))
            ammo3GramEt!!.setText(preferences!!.getAmmoWeight(2))
            ammo4GramEt!!.setText(preferences!!.getAmmoWeight(3))
            ammo5GramEt!!.setText(preferences!!.getAmmoWeight(4))
            ammo6GramEt!!.setText(preferences!!.getAmmoWeight(5))
            ammo1DimEt!!.addTextChangedListener(ammo1DimWatcher)
            ammo2DimEt!!.addTextChangedListener(ammo2DimWatcher)
            ammo3DimEt!!.addTextChangedListener(ammo3DimWatcher)
            ammo4DimEt!!.addTextChangedListener(ammo4DimWatcher)
            ammo5DimEt!!.addTextChangedListener(ammo5DimWatcher)
            ammo6DimEt!!.addTextChangedListener(ammo6DimWatcher)
            updateAmmoFields()
        }
        // Set last: setSelection above reports at once to a listener already set, whose writes
        // would reach the watchers as if the user had typed them.
        unitSpinner.onItemSelectedListener = this

        return view
    }

    /**
     * Saves each edit of its field as soon as the text changes. In device mode the value is scaled
     * to an integer and sent through the DeviceConnection in the device's current unit; in local
     * mode it is stored in AmmoSettings.
     */
    inner class AmmoTextWatcher(private var editText: EditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            // A cleared field is not saved, so the last stored value stays until a new number is
            // typed.
            if (s.toString().length == 0) return

            val device = device
            if (device != null && device.isDeviceMatch) {
                try {
                    // the device takes values multiplied by 100
                    val value = BigDecimal(s.toString()).multiply(BigDecimal.valueOf(100)).toInt()

                    // The field id alone selects the row index (0–5), and whether the value is a
                    // diameter or a weight.
                    when (editText.id) {
                        R.id.ammo1_dim_et -> device.setAmmoDim(device.getUnit(), 0, value)
                        R.id.ammo2_dim_et -> device.setAmmoDim(device.getUnit(), 1, value)
                        R.id.ammo3_dim_et -> device.setAmmoDim(device.getUnit(), 2, value)
                        R.id.ammo4_dim_et -> device.setAmmoDim(device.getUnit(), 3, value)
                        R.id.ammo5_dim_et -> device.setAmmoDim(device.getUnit(), 4, value)
                        R.id.ammo6_dim_et -> device.setAmmoDim(device.getUnit(), 5, value)
                        R.id.ammo1_gram_et -> device.setAmmoWeight(device.getUnit(), 0, value)
                        R.id.ammo2_gram_et -> device.setAmmoWeight(device.getUnit(), 1, value)
                        R.id.ammo3_gram_et -> device.setAmmoWeight(device.getUnit(), 2, value)
                        R.id.ammo4_gram_et -> device.setAmmoWeight(device.getUnit(), 3, value)
                        R.id.ammo5_gram_et -> device.setAmmoWeight(device.getUnit(), 4, value)
                        R.id.ammo6_gram_et -> device.setAmmoWeight(device.getUnit(), 5, value)
                    }
                } catch (e: NumberFormatException) {
                    // Text that cannot be parsed, such as a lone ".", is logged and nothing is
                    // sent to the device.
                    e.printStackTrace()
                }

            } else {
                // grains entered are stored as grams
                val ammoWeightMassUnitConverted = if (preferences!!.massUnit == 1) 0.06479891 else 1.0

                when (editText.id) {
                    // Diameters are stored as the typed text, without parsing or conversion.
                    R.id.ammo1_dim_et -> preferences!!.setDiameter(0, s.toString())

                    R.id.ammo1_gram_et -> {
                        // A leading "0" lets a value typed as ".5" parse as "0.5"; "1.5" becomes
                        // "01.5", which still parses as 1.5.
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        // With massUnit 1, typing 100 stores 100 × 0.06479891 = 6.479891 g; with
                        // gram selected the typed value is stored unchanged.
                        preferences!!.setGrain(0, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }

                    R.id.ammo2_dim_et -> preferences!!.setDiameter(1, s.toString())

                    R.id.ammo2_gram_et -> {
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        preferences!!.setGrain(1, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }

                    R.id.ammo3_dim_et -> preferences!!.setDiameter(2, s.toString())

                    R.id.ammo3_gram_et -> {
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        preferences!!.setGrain(2, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }

                    R.id.ammo4_dim_et -> preferences!!.setDiameter(3, s.toString())

                    R.id.ammo4_gram_et -> {
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        preferences!!.setGrain(3, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }

                    R.id.ammo5_dim_et -> preferences!!.setDiameter(4, s.toString())

                    R.id.ammo5_gram_et -> {
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        preferences!!.setGrain(4, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }

                    R.id.ammo6_dim_et -> preferences!!.setDiameter(5, s.toString())

                    R.id.ammo6_gram_et -> {
                        val str = if (s.toString().contains(".")) "0$s" else s.toString()

                        preferences!!.setGrain(5, (str.toDouble() * ammoWeightMassUnitConverted).toString())
                    }
                }
            }
        }
    }
}
