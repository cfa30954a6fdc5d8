/*
 * Shows a running target game: a 3-second countdown, a local 10 ms clock, and the hit, miss, score
 * and bad counters for the selected mode. Arguments from the Factory set the game parameters in
 * onCreate, and onCreateView builds the layout for that mode. After that, the host drives the
 * screen by pushing device reports through updateGameState or applyGameResult. That method notices
 * STOP/running transitions through lastGameMode: a change to running starts the local clock, and a
 * change to STOP freezes the time and asks for a player name to save the record. The stop button
 * and the once-per-second ticks are passed back through OnFragmentInteractionListener.
 */
package com.pelvetia.acetech.itarget

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialog.PromptDialog
import app.dialog.PromptDialogBuilder
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment
import com.pelvetia.acetech.device2.DeviceConnection
import com.pelvetia.acetech.device2.DeviceManager
import com.pelvetia.acetech.device2.GameStatusReport
import com.pelvetia.acetech.itarget.GameMode.COMPETE
import com.pelvetia.acetech.itarget.GameMode.DEMO
import com.pelvetia.acetech.itarget.GameMode.RESCUE
import com.pelvetia.acetech.itarget.GameMode.SHOT_TIMER
import com.pelvetia.acetech.itarget.GameMode.STOP
import com.pelvetia.acetech.itarget.GameMode.WHACK_A_MOLE
import com.pelvetia.acetech.record2.GameRecord
import com.pelvetia.acetech.record2.GameRecordManager
import com.trello.rxlifecycle3.android.FragmentEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class ItargetRunningFragment : BaseFragment(), View.OnClickListener {

    // - game running view -

    private var timeValueView: TextView? = null
    private var hitValueView: TextView? = null
    private var missValueView: TextView? = null
    private var scoreValueView: TextView? = null
    private var badValueView: TextView? = null
    private var countDownView: TextView? = null
    private var gameModeValueView: TextView? = null
    private var timeoutSettingView: View? = null
    private var timeoutValueView: TextView? = null
    private var roundSettingView: View? = null
    private var roundValueView: TextView? = null
    private var levelSettingView: View? = null
    private var levelValueView: TextView? = null
    private var hostageSettingView: View? = null
    private var hostageValueView: TextView? = null
    private var uptimeSettingView: View? = null
    private var uptimeValueView: TextView? = null
    private var stopButton: Button? = null
    private var bulletView: View? = null
    private var bulletValueView: TextView? = null

    // - game parameter -

    private var gameMode: GameMode? = null
    private var round: Int = 0
    /**
     * Held in milliseconds, while arguments and TargetConfig supply seconds.
     */
    private var timeoutMillis: Int = 0
    private var hostageCount: Int = 0
    private var level: Int = 0
    private var showBullets: Boolean = false
    private var uptime: Int = 0

    // - game states -

    private var remainingMillis: Int = 0
    private var bulletCount: Int = 0
    private var scoreValue: Int   = 0
    private var badCountValue: Int = 0
    private var missCountValue: Int = 0
    private var hitCountValue: Int = 0
    private var elapsedMillis: Int = 0
    /**
     * Previous reported mode, starting at STOP, so the first running report starts the clock and
     * later reports in the same state change nothing.
     */
    private var lastGameMode = STOP
    private var scoreView: View? = null
    private var badView: View? = null
    private var missView: View? = null
    private var hitView: View? = null
    private var timeView: View? = null
    private var timerDisposable: Disposable? = null
    private var countDownDisposable: Disposable? = null

    private var deviceInfo: DeviceConnection? = null




    /**
     * Host callbacks: onTick fires once per elapsed second of the local clock, and onStopRequested
     * fires when the stop button is pressed.
     */
    interface OnFragmentInteractionListener {
        fun onTick()
        fun onStopRequested()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here so requestStop skips the call once the host is gone.
        listener = null
    }

    /**
     * Counts down from seconds to 0 on the main thread, and the subscription is disposed when the
     * fragment pauses.
     */
    private fun startCountDown(seconds: Int) {
        countDownView!!.visibility = View.VISIBLE
        // ticks once per second and shows the seconds left until 0
        countDownDisposable = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .subscribe { t ->
                    val count = seconds - t
                    // With seconds = 3, ticks t = 0..3 show 3, 2, 1; at t = 3 the count is 0, the
                    // subscription ends and the view is hidden, so the final "0" is written to a
                    // hidden view.
                    if (count == 0L) {
                        countDownDisposable!!.dispose()
                        countDownView!!.visibility = View.GONE
                    }
                    countDownView!!.text = count.toString()
                }
    }

    private fun startShotTimer() {
        elapsedMillis = 0
        // ticks every 10 ms
        timerDisposable = Observable.interval(0L, 10L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .subscribe {
                    // Advances the clock by one tick and does not read the system clock, so the
                    // time can drift from real time.
                    elapsedMillis += 10

                    // Only SHOT_TIMER stops at the timeout and is clamped to it (30 s gives 30000
                    // ms after 3000 ticks); other modes keep counting until a STOP report.
                    if (elapsedMillis >= timeoutMillis) {
                        if (gameMode == SHOT_TIMER) {
                            elapsedMillis = timeoutMillis
                            timerDisposable?.dispose()
                        }
                    }

                    timeValueView!!.text = TimeFormatter.formatTime(elapsedMillis)

                    // Fires every 100 ticks, at 1000, 2000 ms and so on.
                    if (elapsedMillis % 1000 == 0) // every 1 second
                        (listener as OnFragmentInteractionListener).onTick()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            gameMode = GameMode.fromNumVal(requireArguments().getInt("game_mode"))
            // Timeout arrives in seconds and is stored in ms, so 30 becomes 30000.
            timeoutMillis = requireArguments().getInt("timeout") * 1000
            level = requireArguments().getInt("level")
            round = requireArguments().getInt("round")
            hostageCount = requireArguments().getInt("hostage")
            uptime = requireArguments().getInt("uptime")
        }

        // Read before onCreateView, which uses it to pick the banner image.
        deviceInfo = DeviceManager.getInstance(context).currentDevice
    }


    private fun requestStop() {
        if (listener != null) {
            (listener as OnFragmentInteractionListener).onStopRequested()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_itarget_running, container, false)

        var icon = view.findViewById<ImageView>(R.id.itarget_icon)
        icon?.let {
            val iconRes = if(deviceInfo?.isAceTarget == true) R.drawable.acetarget else R.drawable.itarget_banner
            it.setImageResource(iconRes)
        }

        gameModeValueView = view.findViewById(R.id.game_mode_value)
        timeView = view.findViewById(R.id.game_time)
        hitView = view.findViewById(R.id.game_hit)
        missView = view.findViewById(R.id.game_miss)
        scoreView = view.findViewById(R.id.game_score)
        badView = view.findViewById(R.id.game_bad)
        stopButton = view.findViewById(R.id.game_stop)
        // Bullet row visibility follows showBullets at inflate time only.
        bulletView = view.findViewById<View>(R.id.game_bullet)?.also { v ->
            v.visibility = if (showBullets) View.VISIBLE else View.GONE
        }


        timeValueView = view.findViewById(R.id.time_value)
        hitValueView = view.findViewById(R.id.hit_value)
        missValueView = view.findViewById(R.id.miss_value)
        scoreValueView = view.findViewById(R.id.score_value)
        badValueView = view.findViewById(R.id.bad_value)
        bulletValueView = view.findViewById(R.id.bullet_value)
        countDownView = view.findViewById(R.id.count_down)

        roundSettingView = view.findViewById(R.id.game_setting_round)
        roundValueView = view.findViewById(R.id.game_round_value)

        timeoutSettingView = view.findViewById(R.id.game_setting_timeout)
        timeoutValueView = view.findViewById(R.id.game_timeout_value)

        levelSettingView = view.findViewById(R.id.game_setting_level)
        levelValueView = view.findViewById(R.id.game_level_value)

        hostageSettingView = view.findViewById(R.id.game_setting_hostage)
        hostageValueView = view.findViewById(R.id.game_hostage_value)

        uptimeSettingView = view.findViewById(R.id.game_setting_uptime)
        uptimeValueView = view.findViewById(R.id.game_uptime_value)


        stopButton?.setOnClickListener(this)

        // DEMO starts with no countdown.
        if(gameMode != GameMode.DEMO)
            startCountDown(3)

        // Throws if onCreate found no arguments, because gameMode is then null.
        updateForGameMode(gameMode!!)

        return view
    }

    /**
     * Modes outside the four listed keep whatever counter visibility they already had; this is how
     * STOP leaves the last running layout on screen.
     */
    private fun updateForGameMode(gameMode: GameMode) {
        when (gameMode) {
            SHOT_TIMER -> {
                gameModeValueView?.text = getString(R.string.shot_timer)
                timeView?.visibility = View.VISIBLE
                missView?.visibility = View.GONE
                hitView?.visibility = View.GONE
                scoreView?.visibility = View.GONE
                badView?.visibility = View.GONE
            }
            WHACK_A_MOLE -> {
                gameModeValueView?.text = getString(R.string.whack_a_mole)
                timeView?.visibility = View.VISIBLE
                missView?.visibility = View.VISIBLE
                hitView?.visibility = View.VISIBLE
                scoreView?.visibility = View.VISIBLE
                badView?.visibility = View.GONE
            }
            RESCUE -> {
                gameModeValueView?.text = getString(R.string.rescue)
                timeView?.visibility = View.VISIBLE
                missView?.visibility = View.VISIBLE
                hitView?.visibility = View.VISIBLE
                scoreView?.visibility = View.VISIBLE
                badView?.visibility = View.VISIBLE
            }
            COMPETE -> {
                gameModeValueView?.text = getString(R.string.complete)
                timeView?.visibility = View.VISIBLE
                missView?.visibility = View.VISIBLE
                hitView?.visibility = View.VISIBLE
                scoreView?.visibility = View.VISIBLE
                badView?.visibility = View.GONE
            }
            else -> {
            }
        }

        // Setting rows are only re-evaluated while running, so a STOP report does not hide them.
        if(gameMode != STOP) {
            roundSettingView?.visibility =if(TargetConfig.isSettingVisible(gameMode, TargetConfig.SettingKey.ROUND)) View.VISIBLE else View.GONE
            timeoutSettingView?.visibility =if(TargetConfig.isSettingVisible(gameMode, TargetConfig.SettingKey.TIMEOUT)) View.VISIBLE else View.GONE
            levelSettingView?.visibility =if(TargetConfig.isSettingVisible(gameMode, TargetConfig.SettingKey.LEVEL)) View.VISIBLE else View.GONE
            hostageSettingView?.visibility =if(TargetConfig.isSettingVisible(gameMode, TargetConfig.SettingKey.HOSTAGE)) View.VISIBLE else View.GONE
            uptimeSettingView?.visibility =if(TargetConfig.isSettingVisible(gameMode, TargetConfig.SettingKey.UPTIME)) View.VISIBLE else View.GONE
        }

        // Also redraws values changed by applyGameModeSetting, which updates only fields.
        roundValueView?.text = round.toString()
        levelValueView?.text = level.toString()
        hostageValueView?.text = hostageCount.toString()
        timeoutValueView?.text = TimeFormatter.formatTime(timeoutMillis)

        // 0 shows the default text; codes 1 to 5 are shown as 4, 5, 8, 10 or 12 seconds (3 shows
        // "8"), and any other code returns early and leaves the old text.
        if(uptime == 0)
            uptimeValueView?.text = getString(R.string.up_time_default)
        else  {


            val upTimeSec = when(uptime) {
                1-> 4
                2 -> 5
                3 -> 8
                4 -> 10
                5 -> 12
                else -> return
            }
            uptimeValueView?.text = String.format(getString(R.string.second_sufix), upTimeSec)
        }
    }


    /**
     * Reports carry no bullet count, so the bullet display drops to 0.
     */
    fun applyGameResult(report: GameStatusReport) {
        updateGameState(
                report.gameMode,
                report.hit,
                report.miss,
                report.bad,
                report.score,
                report.time,
                0
        )
    }


    /**
     * Called for every device report: it refreshes the mode layout, stores the counters and acts
     * only on a change between STOP and running.
     */
    fun updateGameState(gameMode: GameMode,
                        hit: Int,
                        miss: Int,
                        bad: Int,
                        score: Int,
                        remaining: Int,
                        bulletCount: Int) {

        updateForGameMode(gameMode)

        scoreValue = score
        hitCountValue = hit
        badCountValue = bad
        missCountValue = miss
        // remaining counts tens of milliseconds, so 1234 becomes 12340 ms and is shown and saved
        // as 12.34 s worth of ms.
        remainingMillis = remaining * 10
        this.bulletCount = bulletCount


        // Running to STOP: stop the local clock and replace its value with the device's final
        // time.
        if (gameMode == STOP && lastGameMode != STOP) {
            lastGameMode = gameMode

            timerDisposable?.dispose()
            timeValueView?.text = TimeFormatter.formatTime(remainingMillis)

            // Checks the configured mode from the arguments, not the reported one, so a DEMO game
            // never prompts to save.
            if(this.gameMode != DEMO)
                showNameDialog()

            // The button stays disabled for this instance; nothing here enables it again.
            stopButton?.isEnabled = false
            stopButton?.setTextColor( ContextCompat.getColor(requireContext(), R.color.colorLightGreen))

        } else if (gameMode != STOP && lastGameMode == STOP) {
            lastGameMode = gameMode
            startShotTimer()
        }


        hitValueView?.text = hitCountValue.toString()
        scoreValueView?.text = scoreValue.toString()
        missValueView?.text = missCountValue.toString()
        badValueView?.text = badCountValue.toString()

        bulletValueView?.text = this.bulletCount.toString()
    }


    /**
     * Changes only fields; the views show the new values at the next updateForGameMode, for
     * example through updateGameState.
     */
    fun applyGameModeSetting(setting: TargetConfig) {
        Log.d("dev_test", setting.toString())

        round = setting.round
        uptime = setting.uptime
        level = setting.level
        hostageCount = setting.hostage
        // timeout is in seconds and is stored in ms, matching onCreate.
        timeoutMillis = setting.timeout * 1000

        Log.d("dev_test", "mTimeout=${timeoutMillis}")
    }


    override fun onClick(v: View) {
        if (v == stopButton) {
            requestStop()
        }
    }

    /**
     * Builds the record from the configured parameters, the last score and the frozen device time.
     * The record stores the configured mode's ordinal, but it is added through a manager created
     * for SHOT_TIMER.
     */
    private fun saveGame(name: String) {
        Log.d("dev_test", "save game: $name")
        GameRecordManager(context, SHOT_TIMER).add(
                GameRecord(
                        name,
                        gameMode!!.ordinal,
                        System.currentTimeMillis(),
                        level,
                        remainingMillis,
                        round,
                        scoreValue,
                        hostageCount
                )
        )
    }

    // asks for the player name in an input dialog and saves the game under it
    private fun showNameDialog() {
        // Auto-dismiss is off, so the confirm handler saves and then dismisses the dialog itself;
        // cancelling only closes it and saves nothing.
        PromptDialogBuilder(context)
                .setTitle(getString(R.string.user_name))
                .setType(PromptDialog.Type.INPUT)
                .setAutoDismiss(false)
                .setConfirmButton(getString(R.string.yes)) { dialog ->
                    val inputText = dialog.getInputText()
                    saveGame(inputText)
                    dialog.dismiss()
                }
                .setCancelButton(getString(R.string.cancel), CancelClickListener)
                .build()
                .show()
    }

    companion object Factory {
        /**
         * The bundle keys must match those read in onCreate; the mode is stored as its ordinal for
         * GameMode.fromNumVal, and timeOut is in seconds.
         */
        fun newInstance(gameMode: GameMode, round: Int, level: Int, timeOut: Int, hostage: Int, uptime: Int):
                ItargetRunningFragment {
            val fragment = ItargetRunningFragment()
            val bundle = Bundle()
            bundle.putInt("game_mode", gameMode.ordinal)
            bundle.putInt("timeout", timeOut)
            bundle.putInt("level", level)
            bundle.putInt("round", round)
            bundle.putInt("hostage", hostage)
            bundle.putInt("uptime", uptime)

            fragment.arguments = bundle
            return fragment
        }
    }
}
