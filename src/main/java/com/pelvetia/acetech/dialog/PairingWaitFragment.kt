/*
 * Shows a pairing-wait dialog with a caller-supplied image and fixed header and footer texts. It
 * animates its layout into a second set of constraints when started, and closes itself when a
 * timer runs out. newInstance puts the image resource in the arguments and onCreate reads it back.
 * onCreateView builds the views, keeps the root layout for onStart's animation, and starts the
 * timer. onDestroyView disposes the timer's subscription.
 */
package com.pelvetia.acetech.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import com.pelvetia.acesoft.R
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class PairingWaitFragment : DialogFragment() {
    /**
     * Kept so onDestroyView can stop the timer; null until onCreateView has run.
     */
    private var timerSubscription: Disposable? = null

    // region Instance Variables
    private var picResId: Int = 0
    private var listener: CountdownListener? = null
    private var rootLayout: ConstraintLayout? = null
    private var headerText: TextView? = null
    private var footerText: TextView? = null
    // endregion

    interface CountdownListener {
        fun onCountdownFinished()
    }

    companion object {

        private val TAG = PairingWaitFragment::class.java.simpleName

        /**
         * Argument key shared by newInstance and onCreate.
         */
        private val picResKey = "picRes"

        fun newInstance(resId:Int): PairingWaitFragment {
            val f = PairingWaitFragment()

            val b = Bundle()
            b.putInt(picResKey, resId)

            f.arguments = b
            return f
        }
    }

    /**
     * Tick value that ends the countdown; tick values count up from 0.
     */
    private var countdownSeconds = 10

    // Ticks once per second until the activity pauses; dismisses after countdownSeconds ticks
    private fun startCountdown() {

        // The cast requires the host activity to be an RxAppCompatActivity, or it throws. If the
        // activity pauses before the final tick, the stream ends without notifying the listener or
        // dismissing.
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .compose((activity as RxAppCompatActivity).bindUntilEvent<Long>(ActivityEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { aLong ->
                    Log.d(TAG, "timer count:$aLong")
                    // interval emits 0 after the first second, so with countdownSeconds 10 this
                    // matches on the eleventh tick, about 11 seconds after start. The listener is
                    // told before the dialog is dismissed.
                    if (aLong.toInt() == countdownSeconds) {

                        listener?.onCountdownFinished()
                        dismiss()
                    }
                }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the timer if the view goes away first, so its callback no longer runs.
        this.timerSubscription?.dispose()
    }

    override fun onStart() {
        super.onStart()

        // Animate the layout into the constraints of the second layout
        val set2 = ConstraintSet()
        // The target constraints come from a second layout file and are matched to rootLayout's
        // children by view id.
        set2.clone(context, R.layout.wait4connectdialog2)

        val transition = ChangeBounds()
        transition.interpolator = AnticipateOvershootInterpolator(1.0f)
        transition.duration = 1000L

        // beginDelayedTransition must come before applyTo so the change animates instead of
        // jumping.
        TransitionManager.beginDelayedTransition(rootLayout, transition)
        set2.applyTo(rootLayout)
    }

    // region Getters & Setters
    fun setListener(b: CountdownListener?): PairingWaitFragment {
        // Returns this so the call can be chained onto newInstance.
        this.listener = b
        return this
    }
    // endregion

    // region DialogFragment methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // getInt gives 0 when the key is absent.
            picResId = arguments!!.getInt(picResKey)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window setup comes before inflation because requestFeature must run before content is
        // added.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.wait4connectdialog, container)

        headerText = view.findViewById(R.id.header_text)
        headerText?.setText(R.string.paring)

        footerText = view.findViewById(R.id.footer_text)
        footerText?.setText(R.string.press_to_pair)

        rootLayout = view.findViewById(R.id.constraintLayout)

        (view.findViewById<View>(R.id.image) as ImageView).setImageResource(picResId)

        startCountdown()
        return view
    }
    // endregion
}
