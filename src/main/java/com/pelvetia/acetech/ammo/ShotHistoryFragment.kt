package com.pelvetia.acetech.ammo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.replay.RecordHeader

/**
 * The shot history stored on the device: one row per record (index, date, bullet count). Asks the
 * host for the history when shown; the host hands it over with setShotHistory.
 */
class ShotHistoryFragment : BaseFragment() {

    interface OnShotHistoryListener {
        fun onRequestShotHistory()
    }

    private var adapter: ArrayAdapter<String>? = null

    init {
        titleResId = R.string.shot_history
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_shot_history, container, false)
        adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1)
        view.findViewById<ListView>(R.id.history_list).adapter = adapter
        (listener as OnShotHistoryListener).onRequestShotHistory()
        return view
    }

    fun setShotHistory(history: List<RecordHeader>) {
        adapter?.clear()
        for (record in history) {
            adapter?.add("${record.index}  ${record.formatDate()}  ${record.bulletCount}")
        }
    }
}
