/*
 * Hosts two separate calculators on one screen: the first reads caliber, weight and speed fields
 * and writes energy_result and energy_density_result, and the second reads weight2 and energy
 * fields and writes speed_result. Each group has its own unit mode, switched by its pair of
 * m_sec/ft_sec buttons, and a switch repaints the buttons through updateUnitButtons and then
 * recalculates that group silently. onResume repaints the buttons and writes "0" into every field,
 * so typed inputs do not survive a pause. The fragment is its own click, focus and view-tree
 * scroll listener, and it remembers the last focused input so that any click or scroll can hide
 * the soft keyboard for it.
 */
package com.pelvetia.acetech.calculator

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.ViewIds
import com.pelvetia.acetech.base.BaseFragment
import kotlin.math.sqrt

/**
 * Acts as the single listener for every button, for the focus changes of the five inputs and for
 * scrolls of its own view tree, so all of that routing is decided in onClick and onFocusChange.
 */
class CalculatorFragment : BaseFragment(), View.OnClickListener,
    ViewTreeObserver.OnScrollChangedListener, View.OnFocusChangeListener {
    /**
     * Filled from the arguments bundle in onCreate.
     */
    private var firstParam: String? = null
    private var secondParam: String? = null
    /**
     * Chooses the scaling for the first group; it starts at Mode.M and keeps its value across
     * onResume, which only repaints the buttons to match it.
     */
    private var primaryUnit: Mode = Mode.M
    /**
     * Same role as primaryUnit, but for the second group's speed result.
     */
    private var secondaryUnit: Mode = Mode.M
    /**
     * Last input that reported a focus change; once set it is only ever replaced by another input
     * and never goes back to null.
     */
    private var focusedEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment built without newInstance has no arguments, so both params stay null.
        arguments?.let {
            firstParam = it.getString(ARG_PARAM1)
            secondParam = it.getString(ARG_PARAM2)
        }
    }

    override fun onResume() {
        super.onResume()
        // requireView is safe to call here because onResume runs after onCreateView has returned
        // the root view.
        updateUnitButtons()
        resetFirstGroup()
        resetSecondGroup()
    }

    protected fun hideKeyboard(input: EditText) {
        Log.d("lai_cal", "hideSoftKeyboard")
        // The input's window token is used so the keyboard opened for that field is the one
        // dismissed; flags 0 request no special hide behavior.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)
    }

    // silent: true suppresses the input error toast (used when recalculating after a unit switch)
    private fun calculateFirstGroup(silent: Boolean) {
        // Empty fields are checked in the order weight, speed, caliber, and any empty one clears
        // the two results rather than leaving stale numbers.
        val caliberStr = requireView().findViewById<EditText>(ViewIds.caliber_et).text.toString()
        val weightStr = requireView().findViewById<EditText>(ViewIds.weight_et).text.toString()
        val speedStr = requireView().findViewById<EditText>(ViewIds.speed_et).text.toString()
        if (weightStr.isEmpty()) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearFirstResults()
            return
        }
        if (speedStr.isEmpty()) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearFirstResults()
            return
        }
        if (caliberStr.isEmpty()) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearFirstResults()
            return
        }

        try {
            val caliber = caliberStr.toDouble()
            val weight = weightStr.toDouble()
            val speed = speedStr.toDouble()

            // For example, weight 0.2 and speed 100 give 0.2*0.5*0.001*10000 = 1.0, shown as
            // "1.000"; in FT mode the value is scaled by 0.09290304 before formatting.
            var energy = weight * 0.5 * 0.001 * speed * speed
            if (primaryUnit == Mode.FT) {
                energy *= 0.09290304
            }
            var energyResult = String.format("%.3f", energy)
            energyResult = formatResult(energyResult)
            requireView().findViewById<EditText>(ViewIds.energy_result).setText(energyResult)

            // Continuing the example, caliber 6 gives r = 0.3, so the density is 1.0/(3.14*0.09) ≈
            // 3.539.
            val r = caliber * 0.5 * 0.1
            var pressure = weight * 0.001 * 0.5 * speed * speed / (3.14 * r * r)
            if (primaryUnit == Mode.FT) {
                pressure *= 0.09290304
            }
            var pressureResult = String.format("%.3f", pressure)
            pressureResult = formatResult(pressureResult)
            requireView().findViewById<EditText>(ViewIds.energy_density_result).setText(pressureResult)
        } catch (e: Exception) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearFirstResults()
        }
    }

    // silent: true suppresses the input error toast (used when recalculating after a unit switch)
    private fun calculateSecondGroup(silent: Boolean) {
        val weightStr = requireView().findViewById<EditText>(ViewIds.weight2_et).text.toString()
        val energyStr = requireView().findViewById<EditText>(ViewIds.energy_et).text.toString()
        if (weightStr.isEmpty()) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearSecondResult()
            return
        }
        if (energyStr.isEmpty()) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearSecondResult()
            return
        }

        try {
            val weight = weightStr.toDouble()
            val energy = energyStr.toDouble()

            // For example, weight 0.2 and energy 1.0 give sqrt(1.0/0.0001) = 100, or 328.084 in FT
            // mode; a negative energy yields NaN, which formatResult turns into "0".
            val speedMps = sqrt((energy / (weight * 0.001 * 0.5)))
            var speed = speedMps
            if (secondaryUnit == Mode.FT) {
                speed *= 3.28084
            }
            var speedResult = String.format("%.3f", speed)
            speedResult = formatResult(speedResult)
            requireView().findViewById<EditText>(ViewIds.speed_result).setText(speedResult)
        } catch (e: Exception) {
            if (!silent) Toast.makeText(context, R.string.input_err, Toast.LENGTH_SHORT).show()
            clearSecondResult()
        }
    }


    /**
     * Used by the clear button and by onResume, and it resets the inputs as well as the results,
     * unlike clearFirstResults.
     */
    private fun resetFirstGroup() {
        requireView().findViewById<EditText>(ViewIds.caliber_et).setText("0")
        requireView().findViewById<EditText>(ViewIds.weight_et).setText("0")
        requireView().findViewById<EditText>(ViewIds.speed_et).setText("0")
        requireView().findViewById<EditText>(ViewIds.energy_result).setText("0")
        requireView().findViewById<EditText>(ViewIds.energy_density_result).setText("0")
    }

    private fun resetSecondGroup() {
        requireView().findViewById<EditText>(ViewIds.weight2_et).setText("0")
        requireView().findViewById<EditText>(ViewIds.energy_et).setText("0")
        requireView().findViewById<EditText>(ViewIds.speed_result).setText("0")
    }

    /**
     * Resets only the outputs, so the user's inputs stay in place after a failed calculation.
     */
    private fun clearFirstResults() {
        requireView().findViewById<EditText>(ViewIds.energy_result).setText("0")
        requireView().findViewById<EditText>(ViewIds.energy_density_result).setText("0")
    }

    private fun clearSecondResult() {
        requireView().findViewById<EditText>(ViewIds.speed_result).setText("0")
    }

    /**
     * Works on the already formatted "%.3f" text: NaN (for example 0/0 when weight and energy are
     * both 0) and an exact "0.000" both come back as "0", and anything else is returned unchanged.
     */
    private fun formatResult(result: String): String {
        if (result == "NaN") return "0"
        if ("0.000" == result) return "0"
        return result
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_calculator, container, false)
        // Registered on the root's view tree, so any scroll inside the layout reaches
        // onScrollChanged and closes the keyboard.
        rootView.viewTreeObserver.addOnScrollChangedListener(this)
        rootView.findViewById<TextView>(ViewIds.m_sec).setOnClickListener(this)
        rootView.findViewById<TextView>(ViewIds.m_sec_2).setOnClickListener(this)
        rootView.findViewById<TextView>(ViewIds.ft_sec).setOnClickListener(this)
        rootView.findViewById<TextView>(ViewIds.ft_sec_2).setOnClickListener(this)
        rootView.findViewById<Button>(ViewIds.calculation).setOnClickListener(this)
        rootView.findViewById<Button>(ViewIds.clear).setOnClickListener(this)
        rootView.findViewById<Button>(ViewIds.calculation2).setOnClickListener(this)
        rootView.findViewById<Button>(ViewIds.clear2).setOnClickListener(this)

        val caliberView = rootView.findViewById<EditText>(ViewIds.caliber_et)
        // Only these five inputs get focus tracking; the result fields never become
        // focusedEditText.
        caliberView.onFocusChangeListener = this
        val weightView = rootView.findViewById<EditText>(ViewIds.weight_et)
        weightView.onFocusChangeListener = this
        val speedView = rootView.findViewById<EditText>(ViewIds.speed_et)
        speedView.onFocusChangeListener = this

        val energyView = rootView.findViewById<EditText>(ViewIds.energy_et)
        energyView.onFocusChangeListener = this
        val weight2View = rootView.findViewById<EditText>(ViewIds.weight2_et)
        weight2View.onFocusChangeListener = this

        return rootView
    }

    /**
     * Every branch first hides the keyboard for the remembered input, if there is one, before it
     * does its own work.
     */
    override fun onClick(v: View?) {


        when (v?.id) {
            R.id.clear -> {
                // 清空
                focusedEditText?.let { hideKeyboard(it) }

                resetFirstGroup()
            }

            R.id.calculation -> {
                // 彈道計算和威力計算
                focusedEditText?.let { hideKeyboard(it) }

                calculateFirstGroup(false)
            }

            R.id.calculation2 -> {
                // 彈道威力計算
                focusedEditText?.let { hideKeyboard(it) }

                calculateSecondGroup(false)

            }

            R.id.clear2 -> {
                // 清空
                focusedEditText?.let { hideKeyboard(it) }

                resetSecondGroup()
            }

            R.id.scrollView -> {
                focusedEditText?.let { hideKeyboard(it) }

            }

            R.id.m_sec -> {
                focusedEditText?.let { hideKeyboard(it) }
                // Pressing the unit that is already selected returns early, so nothing is
                // repainted or recalculated.
                if (primaryUnit == Mode.M) return
                toggleFirstUnit()
            }

            R.id.ft_sec -> {
                // FT
                focusedEditText?.let { hideKeyboard(it) }
                if (primaryUnit == Mode.FT) return
                toggleFirstUnit()
            }

            R.id.m_sec_2 -> {
                focusedEditText?.let { hideKeyboard(it) }
                if (secondaryUnit == Mode.M) return
                toggleSecondUnit()
            }

            R.id.ft_sec_2 -> {
                // FT
                focusedEditText?.let { hideKeyboard(it) }
                if (secondaryUnit == Mode.FT) return
                toggleSecondUnit()
            }

            else -> {
                focusedEditText?.let { hideKeyboard(it) }
            }
        }
    }


    private fun setFocusedField(editText: EditText) {
        Log.d("lai_cal", "onFocusChanged")
        focusedEditText = editText
    }


    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // When the tracked input loses focus it stays tracked, so a later click can still hide the
        // keyboard opened for it.
        if (focusedEditText == v) {
            if (!hasFocus) {
                Log.d("lai_cal", "onFocusChange remove")
                return
            }

        }
        // An input that is not the tracked one becomes tracked on either a gain or a loss of
        // focus, because hasFocus is only checked in the block above.
        when (v?.id) {
            R.id.caliber_et -> {
                setFocusedField(v as EditText)
            }

            R.id.weight_et -> {
                setFocusedField(v as EditText)
            }

            R.id.speed_et -> {
                setFocusedField(v as EditText)
            }

            R.id.weight2_et -> {
                setFocusedField(v as EditText)
            }

            R.id.energy_et -> {
                setFocusedField(v as EditText)
            }

            else -> {
            }
        }

    }

    /**
     * Fires for every scroll of the view tree, so the keyboard closes as soon as the user scrolls.
     */
    override fun onScrollChanged() {
        Log.d("lai_cal", "onScrollChanged")
        focusedEditText?.let { hideKeyboard(it) }

    }

    /**
     * The m and ft buttons flip the unit only when it is not already theirs. The recalculation is
     * silent, so empty fields only clear
     * the results.
     */
    private fun toggleFirstUnit() {
        primaryUnit = if (primaryUnit == Mode.FT) Mode.M else Mode.FT
        updateUnitButtons()
        calculateFirstGroup(true)
    }

    /**
     * Flips the second group's mode, repaints the buttons, then recalculates silently, the same
     * order toggleFirstUnit uses.
     */
    private fun toggleSecondUnit() {
        secondaryUnit = if (secondaryUnit == Mode.FT) Mode.M else Mode.FT
        updateUnitButtons()
        calculateSecondGroup(true)
    }

    /**
     * The selected button of each pair gets white text on round_bg_selected and the other gets
     * black text on round_bg_unselected; both pairs are repainted on every call.
     */
    private fun updateUnitButtons() {
        if (primaryUnit == Mode.M) {
            requireView().findViewById<TextView>(ViewIds.m_sec).setTextColor(Color.parseColor("#ffffff"))
            requireView().findViewById<TextView>(ViewIds.m_sec).setBackgroundResource(R.drawable.round_bg_selected)
            requireView().findViewById<TextView>(ViewIds.ft_sec).setTextColor(Color.parseColor("#000000"))
            requireView().findViewById<TextView>(ViewIds.ft_sec).setBackgroundResource(R.drawable.round_bg_unselected)
        } else {
            requireView().findViewById<TextView>(ViewIds.m_sec).setTextColor(Color.parseColor("#000000"))
            requireView().findViewById<TextView>(ViewIds.m_sec).setBackgroundResource(R.drawable.round_bg_unselected)
            requireView().findViewById<TextView>(ViewIds.ft_sec).setTextColor(Color.parseColor("#ffffff"))
            requireView().findViewById<TextView>(ViewIds.ft_sec).setBackgroundResource(R.drawable.round_bg_selected)
        }
        if (secondaryUnit == Mode.M) {
            requireView().findViewById<TextView>(ViewIds.m_sec_2).setTextColor(Color.parseColor("#ffffff"))
            requireView().findViewById<TextView>(ViewIds.m_sec_2).setBackgroundResource(R.drawable.round_bg_selected)
            requireView().findViewById<TextView>(ViewIds.ft_sec_2).setTextColor(Color.parseColor("#000000"))
            requireView().findViewById<TextView>(ViewIds.ft_sec_2).setBackgroundResource(R.drawable.round_bg_unselected)
        } else {
            requireView().findViewById<TextView>(ViewIds.m_sec_2).setTextColor(Color.parseColor("#000000"))
            requireView().findViewById<TextView>(ViewIds.m_sec_2).setBackgroundResource(R.drawable.round_bg_unselected)
            requireView().findViewById<TextView>(ViewIds.ft_sec_2).setTextColor(Color.parseColor("#ffffff"))
            requireView().findViewById<TextView>(ViewIds.ft_sec_2).setBackgroundResource(R.drawable.round_bg_selected)
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CalculatorFragment.
         */
        fun newInstance(param1: String, param2: String) =
            CalculatorFragment().apply {
                // The two strings travel in the arguments bundle so that onCreate can read them
                // back under the same keys.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
