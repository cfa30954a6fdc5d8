/*
 * Shows the accessory settings of the current device as heading rows and slider rows for
 * scoreboard brightness, target brightness and target sound. onCreate reads the current device and
 * builds the rows: five for an ace target device and four otherwise, with no target brightness
 * slider in the second case. onCreateView attaches SystemSetupAdapter. Each onResume queries the
 * device status, copies it into three level fields and redraws the list, so the sliders take those
 * levels. When the user releases a slider, onStopTrackingTouch stores its value and sends it to
 * the device through the setter that matches the slider's tag.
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
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.AccessoriesListener
import com.pelvetia.acetech.device2.AccessoriesStatus
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager

/**
 * A simple [Fragment] subclass.
 */
class SystemSetupFragment : BaseFragment(), AdapterView.OnItemClickListener,
    SeekBar.OnSeekBarChangeListener {
    private var param1: String? = null
    private var param2: String? = null
    private var menuListView: ListView? = null

    private var adapter: SystemSetupAdapter? = null

    /**
     * Slider positions shared by getView and onStopTrackingTouch; the brightness ones span 0..8
     * and the sound one 0..5, matching the slider max values.
     */
    private var brightnessScoreboard = 0
    private var brightnessTarget = 0
    private var soundTargetLevel = 0

    private var device: DeviceConnection? = null
    /**
     * Per-row flags for the ace target layout: true marks a heading row with an icon, false a
     * slider row. Indices line up with titleResArray and iconResArray.
     */
    private val switch =
        arrayOf(true, false, false, true, false)
    /**
     * The two target entries are different rows: index 2 is the target brightness slider and index
     * 4 the target sound slider, as getView decides by position.
     */
    private val titleResArray = arrayOf(
        R.string.brightness, R.string.score_board,
        R.string.target, R.string.sound,
        R.string.target
    )
    private val iconResArray = arrayOf(
        R.drawable.brightness_icon, R.drawable.brightness_icon,
        R.drawable.brightness_icon, R.drawable.sound_icon,
        R.drawable.sound_icon
    )

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        getAccessoriesStatus()
    }

    /**
     * Does nothing without a device. Brightness values from the status are lowered by one to
     * become slider positions, so a targetBrightness of 5 gives progress 4; sound is used as is.
     */
    private fun getAccessoriesStatus() {
        device?.queryStatus(object : AccessoriesListener {
            override fun onMessage(err: String) {
                Log.e(TAG, "getAccessoriesStatus error:$err")
            }

            override fun onAccessoriesStatus(status: AccessoriesStatus) {
                brightnessScoreboard = status.scoreboardBrightness - 1
                brightnessTarget = status.targetBrightness - 1
                soundTargetLevel = status.targetSound
                // Redraws so getView applies the new levels to the sliders; adapter is created in
                // onCreateView.
                adapter!!.notifyDataSetChanged()
            }
        })
    }

    private val listItems: MutableList<ListItem> = ArrayList()

    /**
     * Common view of a row; getView casts heading rows to ItemModel to read the icon, so every
     * entry added is an ItemModel.
     */
    internal interface ListItem {
        val isOn: Boolean
        val name: String
    }

    internal inner class ItemModel(
        val iconRes: Int,
        override val isOn: Boolean,
        override val name: String
    ) : ListItem

    /**
     * Needs device set first, as onCreate does; with no device the four-row layout is used. Rows
     * are appended to listItems.
     */
    private fun buildItems() {
        val aceTarget = device?.isAceTarget == true
        if (aceTarget) {
            for (i in titleResArray.indices) {
                listItems.add(
                    ItemModel(
                        iconResArray[i],
                        switch[i],
                        getString(titleResArray[i])
                    )
                )
            }
        } else {
            // Four-row layout: brightness heading, scoreboard slider, sound heading, then the
            // target sound slider at index 3, which getView matches by position.
            listItems.add(
                ItemModel(
                    R.drawable.brightness_icon,
                    true,
                    getString(R.string.brightness)
                )
            )
            listItems.add(
                ItemModel(
                    R.drawable.brightness_icon,
                    false,
                    getString(R.string.score_board)
                )
            )
            listItems.add(
                ItemModel(
                    R.drawable.sound_icon,
                    true,
                    getString(R.string.sound)
                )
            )
            listItems.add(
                ItemModel(
                    R.drawable.sound_icon,
                    false,
                    getString(R.string.target)
                )
            )
        }
    }

    private inner class SystemSetupAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return listItems.size
        }

        override fun getItem(position: Int): Any {
            return listItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a fresh row on every call; heading rows show their icon and hide the slider
         * group, and the other rows show a slider set up by position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = LayoutInflater.from(context)
            val view: View =
                inflater.inflate(R.layout.system_setup_item_list, parent, false)
            val img = view.findViewById<ImageView>(R.id.img)
            val nameTextView = view.findViewById<TextView>(R.id.name)
            val sw = view.findViewById<ToggleButton>(R.id.sw)
            val seekBarGroup = view.findViewById<View>(R.id.seekBarGroup)
            val seekBar = view.findViewById<SeekBar>(R.id.seekBar)
            val imgStart = view.findViewById<ImageView>(R.id.imgStart)
            val imgEnd = view.findViewById<ImageView>(R.id.imgEnd)
            img.visibility = View.INVISIBLE
            sw.visibility = View.GONE
            nameTextView.text = listItems[position].name
            if (listItems[position].isOn) {
                val item = listItems[position] as ItemModel
                img.setImageResource(item.iconRes)
                img.visibility = View.VISIBLE
                seekBarGroup.visibility = View.GONE
            } else {
                seekBarGroup.visibility = View.VISIBLE
                // Starts with no listener, so only rows matched below get this fragment as
                // listener and a tag; unmatched rows return with a bare slider.
                seekBar.setOnSeekBarChangeListener(null)
                val aceTarget = device?.isAceTarget == true
                // Assigned on every path that reaches the sound block; positions that return early
                // never read it.
                val sound: Boolean
                if (aceTarget) {
                    when (position) {
                        1 -> { // Brightness Score Board
                            // Range 0..8 gives nine brightness steps.
                            seekBar.max = 8
                            seekBar.progress = brightnessScoreboard
                            imgStart.setImageResource(R.drawable.brightness_1)
                            imgEnd.setImageResource(R.drawable.brightness_2)
                            seekBar.setOnSeekBarChangeListener(this@SystemSetupFragment)
                            // The tag tells onStopTrackingTouch which accessory setter to call.
                            seekBar.tag = "brightness-scoreboard"
                            return view
                        }
                        2 -> {
                            // The brightness target is set up in this branch; false skips the
                            // sound block, so the row falls through to the final return.
                            sound = false
                            // Brightness Target
                            seekBar.max = 8
                            seekBar.progress = brightnessTarget
                            imgStart.setImageResource(R.drawable.brightness_1)
                            imgEnd.setImageResource(R.drawable.brightness_2)
                            seekBar.setOnSeekBarChangeListener(this@SystemSetupFragment)
                            seekBar.tag = "brightness-target"
                        }
                        // In the ace layout the sound slider sits at 4, after the sound heading at
                        // 3.
                        4 -> { // Sound Target
                            sound = true
                        }
                        else -> {
                            return view
                        }
                    }
                } else {
                    if (position == 1) { // Brightness Score Board
                        seekBar.max = 8
                        seekBar.progress = brightnessScoreboard
                        imgStart.setImageResource(R.drawable.brightness_1)
                        imgEnd.setImageResource(R.drawable.brightness_2)
                        seekBar.setOnSeekBarChangeListener(this@SystemSetupFragment)
                        seekBar.tag = "brightness-scoreboard"
                        return view
                    }
                    // This layout has no target brightness slider, so position 3 is the sound
                    // slider.
                    if (position == 3) {
                        sound = true
                        // Sound Target
                    } else {
                        return view
                    }
                }
                if (sound) {
                    // Six sound steps, 0..5.
                    seekBar.max = 5
                    seekBar.progress = soundTargetLevel
                    imgStart.setImageResource(R.drawable.sound_1)
                    imgEnd.setImageResource(R.drawable.sound_2)
                    seekBar.setOnSeekBarChangeListener(this@SystemSetupFragment)
                    seekBar.tag = "sound-target"
                }
            }
            return view
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {}
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * Values are sent only when the user releases a slider, not on each progress change. Only
     * tagged sliders get this listener, so the cast finds a string; releasing the sound slider at
     * 3 stores 3 and calls setAccessoryThree(3).
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val tag = seekBar.tag as String
        if (tag == "brightness-scoreboard") {
            brightnessScoreboard = seekBar.progress
            device?.setAccessoryOne(brightnessScoreboard)
        } else if (tag == "brightness-target") {
            brightnessTarget = seekBar.progress
            device?.setAccessoryTwo(brightnessTarget)
        } else if (tag == "sound-target") {
            soundTargetLevel = seekBar.progress
            device?.setAccessoryThree(soundTargetLevel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = requireArguments().getString(ARG_PARAM1)
            param2 = requireArguments().getString(ARG_PARAM2)
        }
        // Must run before buildItems, which picks the row layout from isAceTarget.
        device = DeviceManager.getInstance(
            context
        ).currentDevice
        buildItems()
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
        adapter = SystemSetupAdapter(context)
        menuListView!!.adapter = adapter
        menuListView!!.onItemClickListener = this
        return view
    }

    companion object {
        private val TAG: String = SystemSetupFragment::class.java.simpleName
        /**
         * Returns the class's simple name held in TAG.
         */
        fun getTag(): String {
            return TAG
        }

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }

    init {
        titleResId = R.string.system_setup
    }
}
