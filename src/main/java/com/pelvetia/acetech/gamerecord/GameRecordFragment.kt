/*
 * Shows a full-screen dialog listing stored game records for one game mode. Users can re-sort the
 * list by tapping column headers and delete a row with a long press. onCreate reads the mode from
 * the arguments, opens a GameRecordManager for it and loads the records. onCreateView wires the
 * list, headers and close button. Header taps and confirmed deletions go through the manager and
 * then notify RecordAdapter, which reads the fragment's records and mode on every call. In
 * shot-timer mode, headers and rows show a game-time column and hide level and score.
 */
package com.pelvetia.acetech.gamerecord

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dialog.PromptCallback
import app.dialog.PromptDialog
import app.dialog.PromptDialogBuilder
import com.pelvetia.acesoft.R
import com.pelvetia.acetech.itarget.GameMode
import com.pelvetia.acetech.record2.GameRecord
import com.pelvetia.acetech.record2.GameRecordManager

class GameRecordFragment : DialogFragment(), View.OnClickListener {
    /**
     * Shared cancel handler that only closes the prompt.
     */
    private object DismissOnClick : PromptCallback {
        override fun onClick(promptDialog: PromptDialog) {
            promptDialog.dismiss()
        }
    }

    /**
     * Declared inner so it reads the fragment's current records and mode; after onClick replaces
     * records, notifyDataSetChanged makes the list show the new one.
     */
    inner class RecordAdapter
    constructor(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return records.size
        }

        override fun getItem(i: Int): Any {
            return records[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        // Reuses rows through the holder stored in each row's tag; a new row is inflated only when
        // none is offered for reuse.
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var rowView = view
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.list_view_item_game_record, parent, false)

                holder = GameInfoViewHolder(rowView)
                rowView.tag = holder
            } else {
                holder = rowView.tag as GameInfoViewHolder
            }
            // Every field is bound on each call because a reused row still shows the previous
            // record's values.
            holder!!.levelView.text = records[i].level
            holder!!.nameView.text = records[i].name
            holder!!.timeView.text = records[i].dateTime
            holder!!.gameTimeView.text = records[i].getDisplayGameTime()
            holder!!.roundView.text = records[i].round
            holder!!.scoreView.text = records[i].score

            // Visibilities are reset to the default column set before the mode check, so a reused
            // row cannot keep a column hidden from earlier.
            holder!!.timeView.visibility = View.VISIBLE
            holder!!.nameView.visibility = View.VISIBLE
            holder!!.roundView.visibility = View.VISIBLE
            holder!!.gameTimeView.visibility = View.GONE
            holder!!.levelView.visibility = View.VISIBLE
            holder!!.scoreView.visibility = View.VISIBLE

            when (mode) {
                // In shot-timer mode a row shows only time, name, round and game time.
                GameMode.SHOT_TIMER.value -> {
                    holder!!.gameTimeView.visibility = View.VISIBLE
                    holder!!.levelView.visibility = View.GONE
                    holder!!.scoreView.visibility = View.GONE
                }
                else -> {
                }
            }
            return rowView
        }

        // Scratch holder shared across getView calls; it is meaningful only within the current
        // call.
        private var holder: GameInfoViewHolder? = null

    }

    private var listView: ListView? = null
    var adapter: RecordAdapter? = null
    var records: MutableList<GameRecord> = mutableListOf<GameRecord>()
    /**
     * Replaced in onCreate by the int taken from the arguments.
     */
    var mode: Int = GameMode.SHOT_TIMER.value
    private var timeHeader: TextView? = null
    private var nameHeader: TextView? = null
    private var levelHeader: TextView? = null
    private var scoreHeader: TextView? = null
    private var roundHeader: TextView? = null
    private var gameTimeHeader: TextView? = null
    private var closeButton: TextView? = null
    /**
     * Each sort flag starts true and is flipped before use, so the first tap on a column sorts it
     * descending.
     */
    private var timeAscending = true
    private var nameAscending = true
    private var roundAscending = true
    private var gameTimeAscending = true
    private var levelAscending = true
    private var scoreAscending = true
    /**
     * Set only in onCreate when arguments exist; sorting and deletion dereference it with !!, so
     * the fragment must be made through newInstance.
     */
    var recordStore: GameRecordManager? = null
    private var longClickListener: AdapterView.OnItemLongClickListener? = null

    // region Public Constants & Classes
    companion object {
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        // region Methods
        fun newInstance(mode: GameMode, listener: RowItem?): GameRecordFragment {
            val a = GameRecordFragment()
            a.setListener(listener)

            val b = Bundle()
            b.putInt(ARG_MESSAGE, mode.value)
            android.util.Log.d("GameRecordFragment", "newInstance:" + mode.value)
            a.arguments = b
            return a
        }
        // endregion
    }
    // endregion

    fun setListener(b: RowItem?) {
        this.listener = b
    }

    private var listener: RowItem? = null

    /**
     * index comes from the long-click position, which indexes records, the same list the adapter
     * shows.
     */
    private fun showDeleteConfirm(index:Int) {
        PromptDialogBuilder(context)
                .setTitle(getString(R.string.delete_this_row))
                .setType(PromptDialog.Type.NORMAL)
                .setConfirmButton(getString(R.string.yes), object : PromptCallback {

                    override fun onClick(promptDialog: PromptDialog) {
                        // The row id is read when Yes is tapped, and the row is removed through
                        // the store by that id.
                        val rowId = records[index].rowId;

                        recordStore!!.removeByRowId(rowId)
                        adapter!!.notifyDataSetChanged()

                        promptDialog.dismiss();
                    }
                })
                .setCancelButton(getString(R.string.cancel), DismissOnClick)
                .build()
                .show()
    }

    // region DialogFragment methods
    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog, then stretches its window to fill the
        // screen both ways.
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params
    }

    // Header clicks toggle the sort direction of their column and reload the records
    override fun onClick(view: View?) {
        // Each header branch builds "column direction". For example, a first tap on the time
        // header flips timeAscending to false and gives "time DESC", and a second tap gives "time
        // ASC". Each column keeps its own flag.
        val orderBy:String
        if (view == closeButton) {
            // Close returns at once and skips the reload below.
            dismiss()
            return
        } else if (view == timeHeader) {
            var field = "";
            var order = "";
            field = "${field}time";
            timeAscending = !timeAscending;
            order = "${field}${if (timeAscending) (" ASC") else (" DESC")}";
            orderBy = order  ;
        } else if (view == nameHeader) {
            var field = "";
            var order = "";
            field = "${field}name";
            nameAscending = !nameAscending;
            order = "${field}${if (nameAscending) (" ASC") else (" DESC")}";
            orderBy = order  ;
        } else if (view == levelHeader) {
            var field = "";
            var order = "";
            field = "${field}level";
            levelAscending = !levelAscending;
            order = "${field}${if (levelAscending) (" ASC") else (" DESC")}";
            orderBy = order;
        } else if (view == scoreHeader) {
            var field = "";
            var order = "";
            field = "${field}score";
            scoreAscending = !scoreAscending;
            order = "${field}${if (scoreAscending) (" ASC") else (" DESC")}";
            orderBy = order;
        } else if (view == roundHeader) {
            var field = "";
            var order = "";
            field = "${field}round";
            roundAscending = !roundAscending;
            order = "${field}${if (roundAscending) (" ASC") else (" DESC")}";
            orderBy = order;
        } else if (view == gameTimeHeader) {
            var field = "";
            var order = "";
            field = "${field}game_time";
            gameTimeAscending = !gameTimeAscending;
            order = "${field}${if (gameTimeAscending) (" ASC") else (" DESC")}"

            orderBy = order            ;
        } else {
            // Any other view passes an empty order string to the store.
            orderBy = ""
        }
        // Replaces the list the adapter reads with the store's re-sorted items, then redraws.
        records = recordStore!!.setSortOrder(orderBy).getItems()
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mode = requireArguments().getInt(ARG_MESSAGE);
            android.util.Log.d("GameRecordFragment", "mode=" + mode);

            // The initial records come from the store before any sort order has been set here.
            recordStore = GameRecordManager(context, GameMode.fromNumVal(mode));
            records = recordStore!!.getItems();
        }

        // Returning true consumes the long press, so no ordinary item click follows it; the
        // handler is built here and attached in onCreateView.
        this.longClickListener = object  : AdapterView.OnItemLongClickListener {

            override fun onItemLongClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long): Boolean {
                showDeleteConfirm(position)
                return true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature must run before content is added, so it comes before inflation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.game_record_dialog, container)

        listView = view.findViewById(R.id.list_view);
        adapter = RecordAdapter(requireContext());
        listView!!.setAdapter(adapter);

        listView!!.setOnItemLongClickListener(this.longClickListener);

        timeHeader = view.findViewById(R.id.time);
        nameHeader = view.findViewById(R.id.name);
        roundHeader = view.findViewById(R.id.round);
        levelHeader = view.findViewById(R.id.level);
        gameTimeHeader = view.findViewById(R.id.game_time);
        scoreHeader = view.findViewById(R.id.score);
        closeButton = view.findViewById(R.id.close);

        timeHeader!!.setOnClickListener(this);
        nameHeader!!.setOnClickListener(this);
        roundHeader!!.setOnClickListener(this);
        levelHeader!!.setOnClickListener(this);
        gameTimeHeader!!.setOnClickListener(this);
        scoreHeader!!.setOnClickListener(this);

        closeButton!!.setOnClickListener(this)

        // Headers follow the same default and shot-timer visibility rules as
        // RecordAdapter.getView, so header and row columns line up.
        timeHeader!!.setVisibility(View.VISIBLE);
        nameHeader!!.setVisibility(View.VISIBLE);
        roundHeader!!.setVisibility(View.VISIBLE);
        gameTimeHeader!!.setVisibility(View.GONE);
        levelHeader!!.setVisibility(View.VISIBLE);
        scoreHeader!!.setVisibility(View.VISIBLE);

        when (mode) {
            GameMode.SHOT_TIMER.value -> {
                gameTimeHeader!!.setVisibility(View.VISIBLE);
                levelHeader!!.setVisibility(View.GONE);
                scoreHeader!!.setVisibility(View.GONE);
            }
            else -> {
            }
        }
        return view
    }

    // endregion
}
