/*
 * Builds the chronograph settings screen from the host's answers and forwards every control change
 * or button press to that host through OnFragmentInteractionListener. onCreateView reads the
 * current unit and auto-shutdown state, shows the device-side switches and the cancel-connection
 * button only when the host says the model has them, and wires each id in BUTTONS to onClick.
 * onClick maps an id either to a host call or to a child screen (language, ammo settings, tracer)
 * added over R.id.frameLayout on the back stack.
 */
package com.pelvetia.acetech.ammo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.language.LanguageListFragment

/**
 * Settings of a connected chronograph: unit, auto shutdown, speed-test mode, self test, restore,
 * reset, shot history, firmware check, language. Every action goes to the host.
 */
class SettingFragment : BaseFragment(), View.OnClickListener {

    /**
     * Implemented by the host; the cast in host fails at first use if BaseFragment's listener is
     * not of this type.
     */
    interface OnFragmentInteractionListener {
        fun getUnit(): Int
        fun onUnitSelected(option: Int)
        fun isAutoShutdownEnabled(): Boolean
        fun onAutoShutdownChanged(autoShutdown: Boolean)
        fun onSpeedTestModeChanged(saveRecord: Boolean)
        fun onSelfTest()
        fun onRestoreDevice()
        fun onResetDevice()
        fun onShowShotHistory()
        fun onCheckFirmware(silent: Boolean)
        fun isBindSupported(): Boolean
        fun isSettingVisible(): Boolean
        fun onCancelConnection()
        fun onExitGame()
    }

    /**
     * Cast again on each access, so it always reflects the listener held at that moment.
     */
    private val host: OnFragmentInteractionListener
        get() = listener as OnFragmentInteractionListener

    init {
        titleResId = R.string.setting
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ammo_setting, container, false)
        val unitGroup = view.findViewById<RadioGroup>(R.id.unit_group)
        // Unit 0 checks metric and any other value checks imperial; the listener maps back to 0 or
        // 1. Checking before the listener is attached keeps the initial state from being sent back
        // to the host.
        unitGroup.check(if (host.getUnit() == 0) R.id.unit_metric else R.id.unit_imperial)
        unitGroup.setOnCheckedChangeListener { _, checkedId -> host.onUnitSelected(if (checkedId == R.id.unit_metric) 0 else 1) }

        val autoShutdown = view.findViewById<CompoundButton>(R.id.auto_shutdown)
        // Set before attaching the listener, so the host's own value is not echoed back to
        // onAutoShutdownChanged.
        autoShutdown.isChecked = host.isAutoShutdownEnabled()
        autoShutdown.setOnCheckedChangeListener { _, checked -> host.onAutoShutdownChanged(checked) }
        val speedTestMode = view.findViewById<CompoundButton>(R.id.speed_test_mode)
        speedTestMode.setOnCheckedChangeListener { _, checked -> host.onSpeedTestModeChanged(checked) }
        // Device-side settings only for the models that have them
        val deviceSettings = if (host.isSettingVisible()) View.VISIBLE else View.GONE
        autoShutdown.visibility = deviceSettings
        speedTestMode.visibility = deviceSettings
        view.findViewById<View>(R.id.cancel_connection).visibility = if (host.isBindSupported()) View.VISIBLE else View.GONE

        // Each id in BUTTONS must exist in the layout, since the findViewById result is used
        // without a null check.
        for (id in BUTTONS) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.self_test -> host.onSelfTest()
            R.id.restore -> host.onRestoreDevice()
            R.id.reset -> host.onResetDevice()
            R.id.shot_history -> host.onShowShotHistory()
            R.id.check_firmware -> host.onCheckFirmware(false)
            R.id.cancel_connection -> host.onCancelConnection()
            R.id.exit -> host.onExitGame()
            // add rather than replace keeps this screen underneath; addToBackStack lets Back
            // remove the child and return here.
            R.id.language -> parentFragmentManager.beginTransaction()
                .add(R.id.frameLayout, LanguageListFragment(), "LanguageListFragment").addToBackStack(null).commit()
            R.id.ammo_setting -> parentFragmentManager.beginTransaction()
                .add(R.id.frameLayout, SettingAmmoFragment(), "SettingAmmoFragment").addToBackStack(null).commit()
            R.id.tracer -> parentFragmentManager.beginTransaction()
                .add(R.id.frameLayout, TracerFragment(), "TracerFragment").addToBackStack(null).commit()
        }
    }

    companion object {
        private val BUTTONS = intArrayOf(R.id.self_test, R.id.restore, R.id.reset, R.id.shot_history,
            R.id.check_firmware, R.id.cancel_connection, R.id.exit, R.id.language, R.id.ammo_setting, R.id.tracer)

        @JvmStatic
        fun newInstance(param1: String, param2: String) = SettingFragment().apply {
            arguments = Bundle().apply {
                putString("param1", param1)
                putString("param2", param2)
            }
        }
    }
}
