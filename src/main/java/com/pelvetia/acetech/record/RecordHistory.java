/*
 * Keeps an in-memory list of records, newest first, with a running maximum and minimum that are
 * updated on each add. The format methods turn these into strings with one decimal and return ---
 * when there is nothing to show. When unit is 1 they apply a factor of 60 for rps and 328/100 for
 * speed. A single lazily created instance is shared through getInstance.
 */
package com.pelvetia.acetech.record;

import com.pelvetia.acetech.util.StatsUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordHistory implements RecordList<RecordItem> {
    private static RecordHistory instance;
    /**
     * The MIN_VALUE and MAX_VALUE starting values mean that no value has been seen yet, and the
     * format methods test for them.
     */
    private int maxRps = Integer.MIN_VALUE;
    private int maxSpeed = Integer.MIN_VALUE;
    private int minRps = Integer.MAX_VALUE;
    private int minSpeed = Integer.MAX_VALUE;
    private List<RecordItem> records = new ArrayList<>();

    public static RecordHistory getInstance() {
        if (instance == null) {
            instance = new RecordHistory();
        }
        return instance;
    }

    public void add(RecordItem recordItem) {
        // Inserting at index 0 keeps the list newest first.
        this.records.add(0, recordItem);
        if (this.maxRps < recordItem.getRps()) {
            this.maxRps = recordItem.getRps();
        }
        if (this.maxSpeed < recordItem.getSpeed()) {
            this.maxSpeed = recordItem.getSpeed();
        }
        // A zero rps is ignored for the minimum, so minRps stays MAX_VALUE when every record has
        // rps 0.
        if (recordItem.getRps() != 0 && this.minRps > recordItem.getRps()) {
            this.minRps = recordItem.getRps();
        }
        if (this.minSpeed > recordItem.getSpeed()) {
            this.minSpeed = recordItem.getSpeed();
        }
    }

    public void clear() {
        this.records.clear();
        this.maxSpeed = 0;
        this.maxRps = 0;
        this.minRps = Integer.MAX_VALUE;
        this.minSpeed = Integer.MAX_VALUE;
    }

    @Override
    public RecordItem get(int index) {
        return this.records.get(index);
    }

    public String formatAverageRps(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        int sum = 0;
        for (RecordItem recordItem : this.records) {
            sum += recordItem.getRps();
        }
        // Math.rint rounds half to even: an average of 12.25 becomes 122.5, then 122, then 12.2.
        double average = StatsUtils.average(sum, this.records.size());
        if (unit == 1) {
            average *= 60.0d;
        }
        return String.valueOf(Math.rint(average * 10.0d) / 10.0d);
    }

    public String formatAverageSpeed(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        int sum = 0;
        for (RecordItem recordItem : this.records) {
            sum += recordItem.getSpeed();
        }
        double average = StatsUtils.average(sum, this.records.size());
        if (unit == 1) {
            average = (average * 328.0d) / 100.0d;
        }
        return String.valueOf(Math.rint(average * 10.0d) / 10.0d);
    }

    public String formatMaxRps(int unit) {
        if (this.maxRps == Integer.MIN_VALUE) {
            return "---";
        }
        // Example: a maxRps of 1234 gives 12.3, or 740.4 when unit is 1.
        float rps = ((float) this.maxRps) * 0.01f;
        if (unit == 1) {
            rps *= 60.0f;
        }
        return String.valueOf(((double) Math.rint((double) (rps * 10.0f))) / 10.0d);
    }

    public String formatMaxSpeed(int unit) {
        if (this.minSpeed == Integer.MAX_VALUE) {
            return "---";
        }
        float speed = ((float) this.maxSpeed) * 0.01f;
        if (unit == 1) {
            speed = speed * 328.0f / 100.0f;
        }
        return String.valueOf(((double) Math.rint((double) (speed * 10.0f))) / 10.0d);
    }

    public String formatMinRps(int unit) {
        if (this.records.size() == 0) {
            return "---";
        }
        // Reached when records exist but every one has rps 0, because add leaves zero out of the
        // minimum.
        if (this.minRps == Integer.MAX_VALUE) {
            return "0.0";
        }
        float rps = ((float) this.minRps) * 0.01f;
        if (unit == 1) {
            rps *= 60.0f;
        }
        return String.valueOf(((double) Math.rint((double) (rps * 10.0f))) / 10.0d);
    }

    public String formatMinSpeed(int unit) {
        // Returns --- until a record is added after construction or clear.
        if (this.minSpeed == Integer.MAX_VALUE) {
            return "---";
        }
        float speed = ((float) this.minSpeed) * 0.01f;
        if (unit == 1) {
            speed = speed * 328.0f / 100.0f;
        }
        // Example: a minSpeed of 2500 gives 25.0, or 82.0 when unit is 1.
        return String.valueOf(((double) Math.rint((double) (speed * 10.0f))) / 10.0d);
    }

    @Override
    public int size() {
        return this.records.size();
    }
}
