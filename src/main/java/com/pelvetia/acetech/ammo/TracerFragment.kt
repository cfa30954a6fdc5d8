/*
 * Shows the tracer counts read from the host (TracerListener) when the view is created, and lets
 * the host push new user and total counts later through setUserCount and setTotalCount. The bullet
 * count is shown only once; the start button calls the host's onStartMeasure.
 */
package com.pelvetia.acetech.ammo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment

/**
 * Tracer counts of the connected device: the user's count, the total count and the bullets of
 * this session. The host updates the counts as status reports arrive.
 */
class TracerFragment : BaseFragment() {

    interface TracerListener {
        fun getUserCount(): Int
        fun getTotalCount(): Int
        fun getBulletCount(): Int
        fun onStartMeasure()
    }

    /**
     * Null until onCreateView runs, so setter calls made before that do nothing.
     */
    private var userCountView: TextView? = null
    private var totalCountView: TextView? = null

    init {
        titleResId = R.string.tracer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tracer, container, false)
        val host = listener as TracerListener
        userCountView = view.findViewById(R.id.user_count)
        totalCountView = view.findViewById(R.id.total_count)
        // Uses the same setters the host calls later, so initial and updated values are formatted
        // alike.
        setUserCount(host.getUserCount())
        setTotalCount(host.getTotalCount())
        view.findViewById<TextView>(R.id.bullet_count).text = host.getBulletCount().toString()
        view.findViewById<View>(R.id.start_measure).setOnClickListener { host.onStartMeasure() }
        return view
    }

    fun setUserCount(count: Int) {
        userCountView?.text = count.toString()
    }

    fun setTotalCount(count: Int) {
        totalCountView?.text = count.toString()
    }
}
