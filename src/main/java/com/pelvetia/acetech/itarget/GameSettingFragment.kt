package com.pelvetia.acetech.itarget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.base.BaseFragment

/**
 * Screen of one game's settings under the title bar (back button and title shown by the host).
 */
class GameSettingFragment : BaseFragment() {
    init {
        titleResId = R.string.game_setting
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_game_setting, container, false)
}
