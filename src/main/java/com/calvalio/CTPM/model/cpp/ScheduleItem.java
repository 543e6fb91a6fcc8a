package com.calvalio.CTPM.model.cpp;

import com.calvalio.CTPM.util.FinalizeDispatcher;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * One departure of a route schedule, or one frequency-based service window. Times are held in
 * milliseconds, though the native constructor takes seconds.
 */
public class ScheduleItem implements Serializable {
    private static final long serialVersionUID = 1953416780142857356L;

    /**
     * Handle of the c++ object; transient, so a deserialized copy carries 0 and releases nothing.
     */
    private final transient long _ref;

    private long startTime;
    private long endTime;
    private long departure;
    private long frequencyHeadwaySec;
    /**
     * Id of the alarm set on this departure, -1 when there is none.
     */
    private int alarmId = -1;
    /**
     * How long before the departure the alarm rings, in seconds.
     */
    private int alarmDelta;
    private String headsign;
    private String additionalInfo;
    private boolean frequency;
    private boolean pickupCancelled;
    private boolean realTime;

    /**
     * This is the device default, taken when the item is built, until a caller sets another zone.
     * It is not transient, so serialized copies carry it.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean displayDetailedLine;

    /**
     * Constructor for a ScheduleItem, called by the native side.
     *
     * @param _ref the reference of the c++ object
     * @param startTime departure (or window start for a frequency) in seconds; for a real-time
     *                  departure, the predicted time
     * @param endTime the scheduled time of a real-time departure, or the end of a frequency window,
     *                in seconds
     * @param departure the time the vehicle leaves the stop, in seconds
     * @param frequencyHeadwaySec the headway of a frequency window in seconds
     * @param alarmId id of the alarm on this departure, -1 for none
     * @param alarmDelta alarm offset before the departure in seconds
     */
    public ScheduleItem(long _ref, long startTime, long endTime, long departure, long frequencyHeadwaySec,
            int alarmId, int alarmDelta, String headsign, String additionalInfo, boolean frequency,
            boolean pickupCancelled, boolean realTime) {
        this._ref = _ref;
        // The three times become milliseconds here. For example, 90 s is stored as 90000. All
        // comparisons in this class assume milliseconds.
        this.startTime = startTime * 1000L;
        this.endTime = endTime * 1000L;
        this.departure = departure * 1000L;
        // Unlike the other times, the headway stays in seconds, as its name says.
        this.frequencyHeadwaySec = frequencyHeadwaySec;
        this.alarmId = alarmId;
        // The alarm offset also stays in seconds.
        this.alarmDelta = alarmDelta;
        this.headsign = headsign;
        this.additionalInfo = additionalInfo;
        this.frequency = frequency;
        this.pickupCancelled = pickupCancelled;
        this.realTime = realTime;
    }

    public long get_ref() {
        return _ref;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDeparture() {
        return departure;
    }

    public long getFrequencyHeadwaySec() {
        return frequencyHeadwaySec;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public int getAlarmDelta() {
        return alarmDelta;
    }

    public boolean hasAlarm() {
        // Only -1 means no alarm; 0 or any other negative counts as an alarm.
        return alarmId != -1;
    }

    public String getHeadsign() {
        return headsign;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public boolean isFrequency() {
        return frequency;
    }

    public boolean isPickupCancelled() {
        return pickupCancelled;
    }

    public boolean isRealTime() {
        return realTime;
    }

    /**
     * A departure is past once its time has gone by; a frequency window once it has ended.
     */
    public boolean isPast() {
        long now = System.currentTimeMillis();
        // A departure is judged by departure, not startTime, so a real-time prediction does not
        // move this test. A time equal to now is not yet past.
        return frequency ? endTime < now : departure < now;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isDisplayDetailedLine() {
        return displayDetailedLine;
    }

    public void setDisplayDetailedLine(boolean displayDetailedLine) {
        this.displayDetailedLine = displayDetailedLine;
    }

    /**
     * Two items are equal when they read the same in a list: same kind, start, headsign and
     * additional info.
     */
    public boolean equals(ScheduleItem other) {
        // Callers holding a ScheduleItem reach this overload directly; equals(Object) delegates to
        // it.
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Alarm, realTime, endTime and departure are ignored, so an item whose alarm was added or
        // removed still equals its earlier copy.
        return frequency == other.frequency && startTime == other.startTime
                && (headsign == null ? other.headsign == null : headsign.equals(other.headsign))
                && (additionalInfo == null ? other.additionalInfo == null : additionalInfo.equals(other.additionalInfo));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScheduleItem && equals((ScheduleItem) o);
    }

    @Override
    public int hashCode() {
        // The hash uses exactly the fields equals compares, so equal items always hash alike.
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (frequency ? 1 : 0);
        result = 31 * result + (headsign != null ? headsign.hashCode() : 0);
        return 31 * result + (additionalInfo != null ? additionalInfo.hashCode() : 0);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // As in NearbyService, only an instance holding a handle releases it, and copies with
            // 0 never do.
            if (_ref != 0) FinalizeDispatcher.dispatchFinalize(_ref);
        } finally {
            // This runs even if the dispatch throws.
            super.finalize();
        }
    }
}
