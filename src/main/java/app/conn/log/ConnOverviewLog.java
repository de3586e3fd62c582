/*
 * Collects one connection attempt's metrics in ten fixed key/value slots. When every slot is
 * filled, it hands them as a flat JSON object to the callback given at construction. markStarted
 * binds the record to the session id reported by AnalysisHelper and starts the clock. Each record
 * method fills one slot through put, which finds a key's slot with indexOfKey, and finish checks
 * completeness before delivering the JSON or marking the record invalid. The record methods and
 * finish first call shouldSkip, so writes are dropped once the session id changes or the record is
 * invalid, and each write is echoed to DebugLog under tag.
 */
package app.conn.log;

import kotlin.Unit;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

import android.text.TextUtils;

import app.tunnel.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

public final class ConnOverviewLog {
    /**
     * Receives the JSON text from buildJson when finish finds every slot filled.
     */
    public final Function1<String, Unit> endAction;
    public long startTime;
    /**
     * Set by markStarted and cleared by finish; while it is true markStarted does nothing, and
     * invalidate acts only when it is true.
     */
    public boolean started;
    /**
     * Retry number written by recordRetry; it starts at 1 and grows by one after each recorded
     * retry.
     */
    public int count;
    /**
     * Session id captured by markStarted; shouldSkip compares it with the current one, and while
     * it is empty every guarded call does nothing.
     */
    public String sessionId;
    /**
     * Within this class only the constructor sets it true; an incomplete finish or invalidate sets
     * it false, after which shouldSkip always returns true.
     */
    public boolean valid;
    /**
     * One slot per key at the index given by indexOfKey, with null meaning unfilled; clearEntries
     * replaces the whole array with null, after which put stores nothing.
     */
    public ConnOverviewEntry<String, Object>[] entries;
    /**
     * Number of filled slots finish requires, equal to the ten keys indexOfKey maps.
     */
    public int capacity;
    public String tag;

    public ConnOverviewLog(final Function1<? super String, Unit> end) {
        Intrinsics.checkNotNullParameter(end, "end");
        this.endAction = (Function1<String, Unit>) end;
        this.capacity = 10;
        this.sessionId = "";
        this.count = 1;
        this.entries = new ConnOverviewLog.ConnOverviewEntry[10];
        this.valid = true;
        this.tag = "ConnOverview";
    }

    /**
     * Static accessors through which the local log-message classes read this instance's state.
     */
    public static final ConnOverviewLog.ConnOverviewEntry[] getEntries(final ConnOverviewLog connOverviewLog) {
        return connOverviewLog.entries;
    }

    public static final int getCount(final ConnOverviewLog connOverviewLog) {
        return connOverviewLog.count;
    }

    public static final String jsonOf(final ConnOverviewLog connOverviewLog) {
        return connOverviewLog.buildJson();
    }

    public static final long getStartTime(final ConnOverviewLog connOverviewLog) {
        return connOverviewLog.startTime;
    }

    public static final String getSessionId(final ConnOverviewLog connOverviewLog) {
        return connOverviewLog.sessionId;
    }

    public final boolean isValid() {
        return this.valid;
    }

    /**
     * Writes slots in array order, so keys always appear as u, a, v, c, p, t, r, s, d, n whatever
     * order they were recorded in. Number values are written bare and all others between quotes
     * via toString. An empty slot prints as "null":"null" because StringBuilder appends null as
     * the text null; e.g. with only u=abc and a=2 set, output begins
     * {"u":"abc","a":2,"null":"null". A null array gives {}.
     */
    public final String buildJson() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        final ConnOverviewLog.ConnOverviewEntry<String, Object>[] entries = this.entries;
        if (entries != null) {
            int i = 0;
            for (final ConnOverviewLog.ConnOverviewEntry<String, Object> connOverviewEntry : entries) {
                final int n = i + 1;
                final boolean isNumber = (connOverviewEntry != null) && connOverviewEntry.getValue() instanceof Number;
                sb.append((i != 0) ? "," : "");
                sb.append("\"");
                sb.append((connOverviewEntry != null) ? connOverviewEntry.getKey() : null);
                sb.append("\"");
                sb.append(":");
                sb.append(isNumber ? "" : "\"");
                sb.append((connOverviewEntry != null) ? connOverviewEntry.getValue() : null);
                sb.append(isNumber ? "" : "\"");
                i = n;
            }
        }
        sb.append("}");
        final String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "builder.toString().also \u2026iew $builder\" }\n        }");
        final class JsonMessage extends Lambda<String> implements Function0<String> {
            JsonMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview " + String.valueOf(sb);
            }
        }
        DebugLog.logMessage(this.tag, new JsonMessage());
        return string;
    }

    /**
     * Starts a record once: while started is true it returns at once; otherwise it captures the
     * session id, resets startTime and sets started.
     */
    public final ConnOverviewLog markStarted() {
        if (this.started && this.shouldSkip()) {
            return this;
        }
        if (this.started) {
            return this;
        }
        final String currentSessionId = AnalysisHelper.instance.currentSessionId();
        // Setting sessionId and the u slot together means the u slot holds the same id that
        // shouldSkip later checks against.
        this.put("u", this.sessionId = currentSessionId);
        this.started = true;
        this.startTime = System.currentTimeMillis();
        final class StartedMessage extends Lambda<String> implements Function0<String> {
            StartedMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                final StringBuilder sb = new StringBuilder();
                sb.append("log connection overview u=");
                sb.append(ConnOverviewLog.getSessionId(ConnOverviewLog.this));
                return sb.toString();
            }
        }
        DebugLog.logMessage(this.tag, new StartedMessage());
        return this;
    }

    /**
     * Writes the current count to r and then increments it, so a first call records r=1 and a
     * second call records r=2.
     */
    public final ConnOverviewLog recordRetry() {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("r", this.count);
        final class RetryMessage extends Lambda<String> implements Function0<String> {
            RetryMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                final StringBuilder sb = new StringBuilder();
                sb.append("log connection overview r=");
                sb.append(ConnOverviewLog.getCount(ConnOverviewLog.this));
                return sb.toString();
            }
        }
        DebugLog.logMessage(this.tag, new RetryMessage());
        ++this.count;
        return this;
    }

    /**
     * Repeated calls overwrite the same n slot, so only the last step is delivered; the same holds
     * for every record method.
     */
    public final ConnOverviewLog recordStep(final int step) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("n", step);
        final class StepMessage extends Lambda<String> implements Function0<String> {
            StepMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview n=" + step;
            }
        }
        DebugLog.logMessage(this.tag, new StepMessage());
        return this;
    }

    public final ConnOverviewLog recordDelay(final long delay) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("d", delay);
        final class DelayMessage extends Lambda<String> implements Function0<String> {
            DelayMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview d=" + delay;
            }
        }
        DebugLog.logMessage(this.tag, new DelayMessage());
        return this;
    }

    /**
     * Stores the flag inverted as a number: pending false writes p=1 and pending true writes p=0.
     */
    public final ConnOverviewLog recordPending(final boolean pending) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("p", !pending ? 1 : 0);
        final class PendingMessage extends Lambda<String> implements Function0<String> {
            PendingMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                final StringBuilder sb = new StringBuilder();
                sb.append("log connection overview p=");
                sb.append(!pending ? 1 : 0);
                return sb.toString();
            }
        }
        DebugLog.logMessage(this.tag, new PendingMessage());
        return this;
    }

    public final ConnOverviewLog recordAttempt(final int attempt) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("a", attempt);
        final class AttemptMessage extends Lambda<String> implements Function0<String> {
            AttemptMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview a=" + attempt;
            }
        }
        DebugLog.logMessage(this.tag, new AttemptMessage());
        return this;
    }

    public final ConnOverviewLog recordCityId(final int cityId) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("c", cityId);
        final class CityIdMessage extends Lambda<String> implements Function0<String> {
            CityIdMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview c=" + cityId;
            }
        }
        DebugLog.logMessage(this.tag, new CityIdMessage());
        return this;
    }

    /**
     * Stores milliseconds since markStarted set startTime; a start at 1000 and a call at 1750
     * write t=750. The log message reads the clock again, so it may show a later figure.
     */
    public final ConnOverviewLog recordTime() {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("t", System.currentTimeMillis() - this.startTime);
        final class TimeMessage extends Lambda<String> implements Function0<String> {
            TimeMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                final StringBuilder sb = new StringBuilder();
                sb.append("log connection overview t=");
                sb.append(System.currentTimeMillis() - ConnOverviewLog.getStartTime(ConnOverviewLog.this));
                return sb.toString();
            }
        }
        DebugLog.logMessage(this.tag, new TimeMessage());
        return this;
    }

    /**
     * Success is stored as 1 and failure as 0, while the log message prints the boolean itself.
     */
    public final ConnOverviewLog recordStatus(final boolean success) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("s", success ? 1 : 0);
        final class StatusMessage extends Lambda<String> implements Function0<String> {
            StatusMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview s=" + success;
            }
        }
        DebugLog.logMessage(this.tag, new StatusMessage());
        return this;
    }

    public final ConnOverviewLog recordVpsId(final int vpsId) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("v", vpsId);
        final class VpsIdMessage extends Lambda<String> implements Function0<String> {
            VpsIdMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                return "log connection overview v=" + vpsId;
            }
        }
        DebugLog.logMessage(this.tag, new VpsIdMessage());
        return this;
    }

    /**
     * Counts slots holding a non-null key. When all ten are filled it delivers buildJson to
     * endAction and clears started, so the next markStarted can begin a new record, with old
     * values left to be overwritten. Otherwise, including when entries is null, it logs the state,
     * marks the record invalid and clears started.
     */
    public final ConnOverviewLog finish() {
        if (this.shouldSkip()) {
            return this;
        }
        final ConnOverviewLog.ConnOverviewEntry<String, Object>[] entries = this.entries;
        if (entries != null) {
            final ArrayList<ConnOverviewLog.ConnOverviewEntry<String, Object>> list = new ArrayList<ConnOverviewLog.ConnOverviewEntry<String, Object>>();
            for (final ConnOverviewLog.ConnOverviewEntry<String, Object> connOverviewEntry : entries) {
                if (((connOverviewEntry != null) ? connOverviewEntry.getKey() : null) != null) {
                    list.add(connOverviewEntry);
                }
            }
            if (list.size() == this.capacity) {
                this.endAction.invoke(this.buildJson());
                this.started = false;
                return this;
            }
        }
        final class IncompleteMessage extends Lambda<String> implements Function0<String> {
            IncompleteMessage() {
                super(0);
            }

            @Override
            public final String invoke() {
                final StringBuilder sb = new StringBuilder();
                sb.append("log connection overview map key size is ");
                final ConnOverviewEntry[] entryArray = ConnOverviewLog.getEntries(ConnOverviewLog.this);
                sb.append((entryArray != null) ? Integer.valueOf(entryArray.length) : null);
                sb.append(" not in a correct state ");
                sb.append(ConnOverviewLog.jsonOf(ConnOverviewLog.this));
                return sb.toString();
            }
        }
        DebugLog.logMessage(this.tag, new IncompleteMessage());
        this.valid = false;
        this.started = false;
        return this;
    }

    /**
     * Acts only on a started record: it marks it invalid and drops all slots, so later puts store
     * nothing and buildJson returns {}. started stays true, so markStarted stays a no-op
     * afterward.
     */
    public final void invalidate() {
        if (!this.started) {
            return;
        }
        this.valid = false;
        this.clearEntries();
    }

    /**
     * Nulls slots 0 to capacity-1, since until excludes its upper bound, and then drops the array
     * itself.
     */
    public final void clearEntries() {
        final Iterator<Integer> iterator = RangesKt.until(0, this.capacity).iterator();
        while (iterator.hasNext()) {
            final int nextInt = ((IntIterator) iterator).nextInt();
            final ConnOverviewEntry<String, Object>[] entries = this.entries;
            if (entries != null) {
                entries[nextInt] = null;
            }
        }
        this.entries = null;
    }

    /**
     * Updates the value in place if some slot already holds key s; otherwise it creates an entry
     * in the slot indexOfKey picks for s. Nothing is stored when entries is null, and a new key
     * outside the ten known ones makes indexOfKey throw IllegalArgumentException.
     */
    public final void put(final String s, final Object o) {
        final ConnOverviewLog.ConnOverviewEntry<String, Object>[] entries = this.entries;
        ConnOverviewLog.ConnOverviewEntry<String, Object> connOverviewEntry = null;
        search:
        {
            if (entries != null) {
                for (final ConnOverviewLog.ConnOverviewEntry<String, Object> candidate : entries) {
                    if (Intrinsics.areEqual((candidate != null) ? candidate.getKey() : null, s)) {
                        connOverviewEntry = candidate;
                        break search;
                    }
                }
                connOverviewEntry = null;
            }
        }
        if (connOverviewEntry != null) {
            connOverviewEntry.setValue(o);
        }
        if (connOverviewEntry == null && this.entries != null) {
            this.entries[this.indexOfKey(s)] = new ConnOverviewEntry(s, o);
            Unit instance = Unit.INSTANCE;
        }
    }

    /**
     * True when no session was captured, when AnalysisHelper now reports a different id from the
     * one markStarted captured, or when the record is invalid; a record started under session A
     * ignores every later write once the current id becomes B.
     */
    public final boolean shouldSkip() {
        return TextUtils.isEmpty((CharSequence)this.sessionId) || !Intrinsics.areEqual(this.sessionId, AnalysisHelper.instance.currentSessionId()) || !this.valid;
    }

    // Each key has a fixed slot in the entries array.
    public final int indexOfKey(final String s) {
        // Each case value is String.hashCode of the one-letter key it tests, which for a single
        // character is its char code; equals rules out other strings with the same hash, and
        // unmatched keys fall through to the exception.
        switch (s.hashCode()) {
            default: {
                break;
            }
            case 118: {
                if (s.equals("v")) {
                    return 2;
                }
                break;
            }
            case 116: {
                if (s.equals("t")) {
                    return 5;
                }
                break;
            }
            case 115: {
                if (s.equals("s")) {
                    return 7;
                }
                break;
            }
            case 114: {
                if (s.equals("r")) {
                    return 6;
                }
                break;
            }
            case 112: {
                if (s.equals("p")) {
                    return 4;
                }
                break;
            }
            case 110: {
                if (s.equals("n")) {
                    return 9;
                }
                break;
            }
            case 100: {
                if (s.equals("d")) {
                    return 8;
                }
                break;
            }
            case 99: {
                if (s.equals("c")) {
                    return 3;
                }
                break;
            }
            case 97: {
                if (s.equals("a")) {
                    return 1;
                }
                break;
            }
            case 117: {
                if (s.equals("u")) {
                    return 0;
                }
                break;
            }
        }
        throw new IllegalArgumentException("log connection can not find the mapping index of the key exception!");
    }

    /**
     * Key/value pair with a fixed key and a value that put can overwrite.
     */
    public static final class ConnOverviewEntry<First, Second>
    {
        public final First key;
        public Second value;

        public ConnOverviewEntry(final First key, final Second value) {
            this.key = key;
            this.value = value;
        }

        public final First getKey() {
            return this.key;
        }

        public final Second getValue() {
            return this.value;
        }

        public final void setValue(final Second value) {
            this.value = value;
        }
    }
}
