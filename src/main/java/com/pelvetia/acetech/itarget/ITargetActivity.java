/*
 * Runs one game on the currently connected device. It reads the game mode from the launching
 * intent, loads that mode's settings from the device, shows an ItargetRunningFragment built from
 * them, and starts the game. Status reports from the device are forwarded to the fragment, which
 * also gets fresh settings whenever a report carries a mode other than STOP. The game is stopped
 * in onDestroy, and onTick sends a no-op to whatever device is current.
 */
package com.pelvetia.acetech.itarget;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvetia.acesoft.R;
import com.pelvetia.acetech.base.FragmentListener;
import com.pelvetia.acetech.device2.DeviceConnection;
import com.pelvetia.acetech.device2.DeviceManager;
import com.pelvetia.acetech.device2.GameStatusListener;
import com.pelvetia.acetech.device2.GameStatusReport;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

public final class ITargetActivity extends RxAppCompatActivity implements ItargetRunningFragment.OnFragmentInteractionListener, FragmentListener
{
    public static final Companion companion = new Companion();
    private ItargetRunningFragment runningFragment;
    private DeviceConnection device;
    private int gameMode;

    /**
     * Static accessors used by the anonymous GameStatusListener in onCreate to read the activity's
     * fields.
     */
    public static final DeviceConnection getDevice(ITargetActivity act)
    {
        DeviceConnection dev = act.device;
        return dev;
    }

    public static final ItargetRunningFragment getRunningFragment(ITargetActivity act)
    {
        ItargetRunningFragment localItargetRunningFragment = act.runningFragment;
        return localItargetRunningFragment;
    }

    @Override
    public void onStopRequested()
    {
        // Finishing runs onDestroy, which stops the game on the device.
        finish();
    }

    @Override
    public void onFragmentAttached(Fragment fragment)
    {
    }

    @Override
    public void onFragmentDetached()
    {
    }

    @Override
    public void onTick()
    {
        // Asks DeviceManager for the current device on each tick instead of using the stored one,
        // and sends nothing when none is current.
        DeviceConnection connection = DeviceManager.getInstance(this).getCurrentDevice();
        if (connection != null)
            connection.sendNoop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 0, which fromNumVal maps to SHOT_TIMER; unknown codes map to
        // STOP.
        gameMode = getIntent().getIntExtra("game_mode", 0);

        // A connected device is a precondition here. getGameMode, startGame and stopGame are
        // called on it with no null check.
        DeviceConnection deviceConnection = DeviceManager.getInstance(this).getCurrentDevice();
        device = deviceConnection;
        DeviceConnection dev =  deviceConnection;

        // The device's settings for the launched mode supply the fragment's initial round, level,
        // timeout, hostage and uptime.
        TargetConfig gameModeSetting = dev.getGameMode(gameMode);
        int round = gameModeSetting.getRound();
        int level = gameModeSetting.getLevel();
        int timeout = gameModeSetting.getTimeout();
        int hostage = gameModeSetting.getHostage();
        int totalTime = gameModeSetting.getTotalTime();
        int uptime = gameModeSetting.getUptime();

        setContentView(R.layout.itarget_activity_main);
        // keep the screen on
        getWindow().addFlags(128);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(GameMode.fromNumVal(gameMode).getLabel(this));
        ((ImageButton)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View param1View)
            {
                finish();
            }
        });

        ItargetRunningFragment.Factory factory = ItargetRunningFragment.Factory;
        GameMode mode = GameMode.fromNumVal(gameMode);
        // Arguments go in newInstance's order: round, level, timeout, hostage, uptime.
        runningFragment = factory.newInstance(mode, round, level, timeout, hostage, uptime);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ItargetRunningFragment fragment = runningFragment;
        transaction.add(R.id.frameLayout, fragment, "itarget").commit();
        deviceConnection = device;

        dev = deviceConnection;
        // The device gets the enum ordinal, which equals the code for the first five modes; STOP's
        // ordinal is 5, not 88.
        dev.startGame(GameMode.fromNumVal(this.gameMode).ordinal(), new GameStatusListener()
        {
            @Override
            public void onMessage(String message)
            {
                Log.e("ITargetActivity", "onError:" + message);
            }

            @Override
            public void onGameStatus(GameStatusReport gsr)
            {
                // A STOP report skips the settings refresh but is still passed to applyGameResult.
                if (gsr.getGameMode() != GameMode.STOP)
                {
                    ItargetRunningFragment fragment = getRunningFragment(ITargetActivity.this);
                    DeviceConnection connectedDevice = getDevice(ITargetActivity.this);
                    // Settings are looked up by the mode in the report, so the fragment follows
                    // what the device reports rather than the launch mode.
                    TargetConfig gameModeSetting = connectedDevice.getGameMode(gsr.getGameMode().getValue());
                    fragment.applyGameModeSetting(gameModeSetting);
                }
                getRunningFragment(ITargetActivity.this).applyGameResult(gsr);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        DeviceConnection d = device;
        // Stops the game on the stored device before the activity is torn down.
        d.stopGame();
        super.onDestroy();
    }

    public static final class Companion
    {
        private Companion()
        {
        }
    }
}
