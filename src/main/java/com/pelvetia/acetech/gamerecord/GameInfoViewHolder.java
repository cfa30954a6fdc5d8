/*
 * Looks up the six text views and the check box of one list row by id once, so a list adapter can
 * keep this holder with the row and fill its text views through the getters without searching the
 * view tree again.
 */
package com.pelvetia.acetech.gamerecord;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvetia.acesoft.R;

/**
 * Holds the views of one list row.
 */
public final class GameInfoViewHolder {

    private TextView timeView, nameView, scoreView, roundView, gameTimeView, levelView;
    private CheckBox checkBox;

    /**
     * Each field is null if the given row view has no child with that id.
     */
    public GameInfoViewHolder(View view) {
        timeView = view.findViewById(R.id.time);
        nameView = view.findViewById(R.id.name);
        roundView = view.findViewById(R.id.round);
        gameTimeView = view.findViewById(R.id.game_time);
        levelView = view.findViewById(R.id.level);
        scoreView = view.findViewById(R.id.score);
        checkBox = view.findViewById(R.id.checkbox);
    }

    public TextView getGameTimeView() {
        return gameTimeView;
    }

    public TextView getLevelView() {
        return levelView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getRoundView() {
        return roundView;
    }

    public TextView getScoreView() {
        return scoreView;
    }

    public TextView getTimeView() {
        return timeView;
    }
}
