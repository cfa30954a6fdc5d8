/*
 * Shows a list of status rows for the current device and rebuilds it each time the fragment
 * resumes. onCreate takes the current device from DeviceManager, onCreateView wires a ListView to
 * RowAdapter over the shared rows list, and onResume asks the device for its power status. The
 * listener callback refills rows in one of two layouts, chosen by whether the connection is Wifi,
 * then notifies the adapter. On a Wifi connection, clicking the first two rows opens a
 * CallIDFragment for fixed or moving targets.
 */
package com.pelvetia.acetech.itarget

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
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.ConnectionType
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.TargetStatusListener
import com.pelvetia.acetech.device2.TargetSystemStatus

/**
 * A simple [Fragment] subclass.
 * Use the [SystemStatusFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SystemStatusFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Chooses how getView draws a row. Detail shows the number and the enter arrow, Status shows a
     * check or cross icon in place of the number, and None shows the number with no arrow.
     */
    enum class RowType{
        None,
        Detail,
        Status
    }
    /**
     * One list entry. For Detail and None rows, value is shown as text; for Status rows it is only
     * tested against zero.
     */
    inner class Row(
            val title: String,
            val value: Int,
            val type: RowType,
            val iconRes: Int
    )
    /**
     * Filled from the fragment arguments in onCreate.
     */
    private var firstArg: String? = null
    private var secondArg: String? = null
    private var listView: ListView? = null
    private var adapter: RowAdapter? = null
    /**
     * Taken once in onCreate. If it is null, onResume queries nothing and clicks do nothing, so
     * the list stays empty.
     */
    private var device: DeviceConnection? = null
    /**
     * Written by the status callback and read by RowAdapter. It is cleared and refilled on every
     * status reply, so the adapter must be notified after each refill.
     */
    private val rows: MutableList<Row> = ArrayList()

    init {
        // Set at construction, so it is in place before any lifecycle method runs.
        titleResId = R.string.system_status
    }

    /**
     * Uses add rather than replace, so this fragment stays under the new one in frameLayout, and
     * addToBackStack lets Back pop it again.
     */
    private fun showFixTarget() {

        val fragment = CallIDFragment.newInstance(CallIDFragment.TargetType.FIX_TARGET)
        parentFragmentManager
                .beginTransaction()
                .add(R.id.frameLayout, fragment, "CallIDFragment")
                .addToBackStack(null)
                .commit()
    }

    private fun showMovingTarget() {

        val fragment = CallIDFragment.newInstance(CallIDFragment.TargetType.MOVING_TARGET)
        parentFragmentManager
                .beginTransaction()
                .add(R.id.frameLayout, fragment, "CallIDFragment")
                .addToBackStack(null)
                .commit()
    }

    /**
     * The status is queried again on every resume, so the rows follow the latest reply.
     */
    override fun onResume() {
        super.onResume()
        device?.queryPowerStatus(object : TargetStatusListener {
            override fun onMessage(err: String) {
                Log.e(TAG, "getOnlineStatus: $err")
            }

            override fun onTargetStatus(onLineStatus: TargetSystemStatus) {
                Log.d(TAG, onLineStatus.toString())
                // Clearing first keeps repeated replies from piling up duplicate rows.
                rows.clear()
                // Wifi always puts the two Detail rows at positions 0 and 1, which onItemClick
                // depends on. A coin slot row is added third only when the count is above zero, so
                // a count of 0 leaves two rows.
                if (device?.connectionType == ConnectionType.Wifi) {
                    rows.add(
                            Row(
                                    "${getString(R.string.target_number)}:",
                                    onLineStatus.targetNumber,
                                    RowType.Detail,
                                    R.drawable.itarget2
                            )
                    )
                    rows.add(Row(
                            "${getString(R.string.moving_target_number)}:",
                            onLineStatus.movingTargetNumber,
                            RowType.Detail,
                            R.drawable.moving_target
                    )
                    )
                    if(onLineStatus.coinDeviceNumber>0){
                        rows.add(
                                Row(
                                        "${getString(R.string.coin_slot_machine_number)}",
                                        onLineStatus.coinDeviceNumber,
                                        RowType.None,
                                        R.drawable.coin_slot
                                )
                        )
                    }
                } else {
                    // Any other connection gives five rows. Four are Status rows drawn as a check
                    // when the value is above zero, so a scoreBoard of 0 shows a cross. The total
                    // target count is a None row showing its number.
                    rows.add(
                            Row(
                                    "${getString(R.string.score_board)}:",
                                    onLineStatus.scoreBoard,
                                    RowType.Status,
                                    R.drawable.score_board
                            )
                    )
                    rows.add(
                            Row(
                                    "${getString(R.string.target_number)}:",
                                    onLineStatus.totalTargetNumber,
                                    RowType.None,
                                    R.drawable.target_number
                            )
                    )

                    rows.add(Row(
                            "${getString(R.string.moving_target)}:",
                            onLineStatus.movingTargetNumber,
                            RowType.Status,
                            R.drawable.moving_target_itarget
                    )
                    )
                    rows.add(Row(
                            "${getString(R.string.itracer_unit)}:",
                            onLineStatus.itracerUnit,
                            RowType.Status,
                            R.drawable.itracer_unit
                    )
                    )
                    rows.add(Row(
                            "${getString(R.string.itracer_suc)}:",
                            onLineStatus.itracerScu,
                            RowType.Status,
                            R.drawable.itracer_suc
                    )
                    )
                }
                // Makes the ListView read rows again. If the view has not been created yet,
                // adapter is null and nothing is redrawn.
                adapter?.notifyDataSetChanged()
            }

        })

    }


    /**
     * Only Wifi connections react. Position 0 opens the fixed-target screen and 1 the
     * moving-target screen; the coin row and every non-Wifi row ignore clicks.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (device?.connectionType == ConnectionType.Wifi) {
            if (position == 0) showFixTarget() else if (position == 1) showMovingTarget()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate")
        // requireArguments is called only after this null check, so it does not throw here.
        if (arguments != null) {
            firstArg = requireArguments().getString(ARG_PARAM1)
            secondArg = requireArguments().getString(ARG_PARAM2)
        }
        val manager = DeviceManager.getInstance(context)
        device = manager.currentDevice

    }

    /**
     * The view must exist before onResume's callback can refresh the list, since that callback
     * reaches the list only through adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        listView = view.findViewById(R.id.menu_listview)
        adapter = RowAdapter()
        listView?.adapter = adapter
        listView?.onItemClickListener = this
        return view
    }

    /**
     * Caches the five child views of system_setup_item so getView finds them once per inflated
     * view. Each cast throws if a view with that id is absent.
     */
    private class ListRowHolder(view: View?) {
        val icon: ImageView = view?.findViewById<ImageView>(R.id.img) as ImageView
        val name: TextView = view?.findViewById<TextView>(R.id.name) as TextView
        val number: TextView = view?.findViewById<TextView>(R.id.number) as TextView
        val enter: ImageView = view?.findViewById<ImageView>(R.id.enter) as ImageView
        var status: ImageView = view?.findViewById<ImageView>(R.id.status) as ImageView

    }

    private inner class RowAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return rows.size
        }

        override fun getItem(position: Int): Any {
            return rows[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Row views are reused through the tag holder, so every branch must set the visibility of
         * number, enter and status itself, or a recycled view keeps the state of its previous row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ListRowHolder
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.system_setup_item, parent, false)
                holder = ListRowHolder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ListRowHolder
            }
            holder.icon.setImageResource(rows[position].iconRes)
            holder.name.text = rows[position].title
            holder.number.visibility = View.VISIBLE
            when(rows[position].type){
                RowType.Detail->{
                    if (rows.size > 0) {
                        holder.number.text = rows[position].value.toString()
                    } else {
                        holder.number.text = 0.toString()
                    }
                    holder.enter.visibility = View.VISIBLE
                }
                RowType.Status->{
                    // INVISIBLE keeps the space of the number and arrow so status rows stay
                    // aligned. A value of 3 gives the checkmark and 0 the cross.
                    holder.number.visibility=View.INVISIBLE
                    holder.enter.visibility = View.INVISIBLE
                    holder.status.visibility=View.VISIBLE
                    holder.status.setImageResource(
                            if(rows[position].value>0)R.drawable.checkmark
                            else R.drawable.cross
                    )
                    // Returning here skips the later line that hides the status icon.
                    return convertView

                }
                else->{
                    if (rows.size > 0) {
                        holder.number.text = rows[position].value.toString()
                    } else {
                        holder.number.text = 0.toString()
                    }
                    // None rows drop the arrow entirely with GONE.
                    holder.enter.visibility = View.GONE
                }
            }
            // Only Detail and None rows reach this line. It hides a status icon that a recycled
            // Status view may have left visible.
            holder.status.visibility=View.GONE
            return convertView
        }
    }

    companion object {
        /**
         * The simple class name, used as the log tag and returned by getTag.
         */
        private val TAG: String = SystemStatusFragment::class.java.simpleName
        fun getTag(): String {
            return TAG
        }

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SystemStatusFragment.
         */
        fun newInstance(param1: String?, param2: String?): SystemStatusFragment {
            // Either parameter may be null. Both are stored in the arguments Bundle and read back
            // in onCreate.
            val fragment = SystemStatusFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
