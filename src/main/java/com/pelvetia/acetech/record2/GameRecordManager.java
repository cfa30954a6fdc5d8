/*
 * Keeps an in-memory list of GameRecords for one game mode, loaded from GameRecordDao and kept in
 * step with the database on add and remove. The constructor loads the list sorted by time, newest
 * first, but also sets needsReload, so the first getItems call reads the database again.
 * setSortOrder sets needsReload once more, so the next getItems rereads with the new order. get,
 * size and add call getItems only when items is null.
 */
package com.pelvetia.acetech.record2;

import android.content.Context;
import android.util.Log;

import com.pelvetia.acetech.db.GameRecordDao;
import com.pelvetia.acetech.itarget.GameMode;
import com.pelvetia.acetech.record.RecordList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GameRecordManager implements RecordList<GameRecord> {
    public static final Companion companion = new Companion(null);
    private final GameRecordDao database;
    private GameMode gameMode;
    private String sortOrder;
    /**
     * When true, the next getItems call replaces items with a fresh database read and clears the
     * flag.
     */
    private boolean needsReload;
    private List<GameRecord> items;

    public GameRecordManager(Context context, GameMode gameMode) {
        Intrinsics.checkNotNullParameter(gameMode, "gameMode");

        database = new GameRecordDao(context);
        this.gameMode = gameMode;
        sortOrder = "time DESC";
        needsReload = true;
        items = database.getGameRecords(gameMode, "time DESC");
    }

    /**
     * Appends to the list first, then inserts into the database and stores the returned row id on
     * the same record; a null item throws before anything changes.
     */
    public void add(GameRecord item) {
        if (items == null) {
            getItems();
        }
        List<GameRecord> list = items;
        Intrinsics.checkNotNull(item);
        list.add(item);
        item.setRowId(database.insertGameRecord(item));
    }

    /**
     * Scans from the end and removes only the last record with a matching row id, deleting it from
     * the database before the list; with no match, nothing changes.
     */
    public final void removeByRowId(long rowId) {
        int index = items.size();

        do {
            --index;
            if (index < 0) {
                return;
            }
        } while(items.get(index).getRowId() != rowId);

        database.deleteGameRecord(items.get(index).getRowId());
        items.remove(index);
    }

    @Override
    public GameRecord get(int index) {
        if (items == null) {
            getItems();
        }

        return items.get(index);
    }

    /**
     * Logs on every call, even when the cached list is returned as it is.
     */
    public List<GameRecord> getItems() {
        Log.d("GameRecordManager", "getItems: mode=" + gameMode.getValue() + " sortOrder=" + sortOrder);
        if (needsReload) {
            needsReload = false;
            items = database.getGameRecords(gameMode, sortOrder);
        }

        return items;
    }

    /**
     * The order string goes to the DAO as it is, in the same form as the default "time DESC";
     * returning this allows chaining before getItems.
     */
    public final GameRecordManager setSortOrder(String order) {
        Intrinsics.checkNotNullParameter(order, "order");
        sortOrder = order;

        needsReload = true;
        return this;
    }

    @Override
    public int size() {
        if (items == null) {
            getItems();
        }

        return items.size();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
