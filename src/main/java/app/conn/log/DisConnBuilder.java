/*
 * Collects one disconnect's metrics as key/value pairs in insertion order. When all eleven
 * expected keys are present, it passes them as a flat JSON object to the callback given at
 * construction. markStarted captures the current session id from AnalysisHelper into the u key and
 * starts the clock, the record methods add or overwrite one key each through put, and finish
 * checks the count. Every record method except recordPending first calls shouldSkip, which drops
 * writes once the session changes or the record is invalid.
 */
package app.conn.log;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.text.TextUtils;

import app.tunnel.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;

public final class DisConnBuilder {
    /**
     * Pairs kept in first-insertion order, which is the order buildJson writes them; put updates
     * an existing key rather than adding a second one.
     */
    public final ArrayList<DisConnEntry<String, Object>> entries;
    public final Function1<String, Unit> endAction;
    public long startTime;
    /**
     * Number of distinct keys finish requires: u, a, c, d, s, v, p, mt, mr, rt and tt.
     */
    public int capacity;
    /**
     * Set false by an incomplete finish; in this class only the constructor sets it true.
     */
    public boolean valid;
    public String tag;
    public String sessionId;

    public DisConnBuilder(final Function1<? super String, Unit> end) {
        Intrinsics.checkNotNullParameter(end, "end");
        this.endAction = (Function1<String, Unit>) end;
        this.capacity = 11;
        this.sessionId = "";
        this.entries = new ArrayList<DisConnEntry<String, Object>>(this.capacity);
        this.valid = true;
        this.tag = "DisConnBuilder";
    }

    public static final ArrayList getEntries(final DisConnBuilder disConnBuilder) {
        return disConnBuilder.entries;
    }

    public static final String jsonOf(final DisConnBuilder disConnBuilder) {
        return disConnBuilder.buildJson();
    }

    public final boolean isValid() {
        return this.valid;
    }

    /**
     * Number values are written bare and all others between quotes via toString; u=abc followed by
     * a=3 gives {"u":"abc","a":3}, and no entries gives {}.
     */
    public final String buildJson() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        final Iterator<DisConnEntry<String, Object>> iterator = this.entries.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            final int n = index + 1;
            // Guard from Kotlin's indexed iteration; the index turns negative only after int
            // overflow.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            final DisConnEntry<String, Object> disConnEntry = (DisConnEntry<String, Object>)next;
            final boolean isNumber = disConnEntry.getValue() instanceof Number;
            sb.append((index != 0) ? "," : "");
            sb.append("\"");
            sb.append(disConnEntry.getKey());
            sb.append("\"");
            sb.append(":");
            sb.append(isNumber ? "" : "\"");
            sb.append(disConnEntry.getValue());
            sb.append(isNumber ? "" : "\"");
            index = n;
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
                return "log disconnect overview " + String.valueOf(sb);
            }
        }
        DebugLog.logMessage(this.tag, new JsonMessage());
        return string;
    }

    /**
     * Has no guard, so each call re-reads the session id, overwrites u and restarts the duration
     * clock; it neither resets valid nor removes earlier keys.
     */
    public final DisConnBuilder markStarted() {
        final String currentSessionId = AnalysisHelper.instance.currentSessionId();
        this.put("u", this.sessionId = currentSessionId);
        this.startTime = System.currentTimeMillis();
        return this;
    }

    public final DisConnBuilder recordAttempt(final int attempt) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("a", attempt);
        return this;
    }

    public final DisConnBuilder recordCityId(final int cityId) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("c", cityId);
        return this;
    }

    /**
     * Milliseconds since the last markStarted; a start at 2000 and a call at 2600 store d=600.
     */
    public final DisConnBuilder recordDuration() {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("d", System.currentTimeMillis() - this.startTime);
        return this;
    }

    /**
     * Delivers the JSON only when exactly capacity distinct keys are present; otherwise it marks
     * the builder invalid, after which every guarded call including finish returns early. Success
     * leaves entries and valid unchanged, so a second finish in the same session delivers again.
     */
    public final DisConnBuilder finish() {
        if (this.shouldSkip()) {
            return this;
        }
        if (this.entries.size() == this.capacity) {
            this.endAction.invoke(this.buildJson());
        }
        else {
            this.valid = false;
            final class IncompleteMessage extends Lambda<String> implements Function0<String> {
                IncompleteMessage() {
                    super(0);
                }

                @Override
                public final String invoke() {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("map key size is ");
                    sb.append(DisConnBuilder.getEntries(DisConnBuilder.this).size());
                    sb.append(" not in a correct state ");
                    sb.append(DisConnBuilder.jsonOf(DisConnBuilder.this));
                    return sb.toString();
                }
            }
            DebugLog.logMessage(this.tag, new IncompleteMessage());
        }
        return this;
    }

    public final DisConnBuilder recordSize(final int n) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("s", n);
        return this;
    }

    public final DisConnBuilder recordVpsId(final int vpsId) {
        if (this.shouldSkip()) {
            return this;
        }
        this.put("v", vpsId);
        return this;
    }

    /**
     * Has no shouldSkip check, so it writes even before markStarted or after invalidation. The
     * flag is stored inverted: pending false becomes p=1 and true becomes p=0.
     */
    public final DisConnBuilder recordPending(final boolean pending) {
        this.put("p", !pending ? 1 : 0);
        return this;
    }

    /**
     * A null value is stored as the Integer -1, which buildJson writes unquoted, so
     * recordMaxTx(null) yields "mt":-1.
     */
    public final DisConnBuilder recordMaxTx(final Long value) {
        if (this.shouldSkip()) {
            return this;
        }
        final DisConnBuilder disConnBuilder = this;
        String s = "mt";
        Object stored;
        if (value != null) {
            stored = value;
        }
        else {
            stored = -1;
        }
        disConnBuilder.put(s, stored);
        return this;
    }

    /**
     * Same null-to-minus-one rule as recordMaxTx, under key mr.
     */
    public final DisConnBuilder recordMaxRx(final Long value) {
        if (this.shouldSkip()) {
            return this;
        }
        final DisConnBuilder disConnBuilder = this;
        String s = "mr";
        Object stored;
        if (value != null) {
            stored = value;
        }
        else {
            stored = -1;
        }
        disConnBuilder.put(s, stored);
        return this;
    }

    /**
     * Same null-to-minus-one rule, under key rt.
     */
    public final DisConnBuilder recordRxTotal(final Long value) {
        if (this.shouldSkip()) {
            return this;
        }
        final DisConnBuilder disConnBuilder = this;
        String s = "rt";
        Object stored;
        if (value != null) {
            stored = value;
        }
        else {
            stored = -1;
        }
        disConnBuilder.put(s, stored);
        return this;
    }

    /**
     * Same null-to-minus-one rule, under key tt.
     */
    public final DisConnBuilder recordTxTotal(final Long value) {
        if (this.shouldSkip()) {
            return this;
        }
        final DisConnBuilder disConnBuilder = this;
        String s = "tt";
        Object stored;
        if (value != null) {
            stored = value;
        }
        else {
            stored = -1;
        }
        disConnBuilder.put(s, stored);
        return this;
    }

    /**
     * Empty captured id, a changed current session id or valid false each make it true, exactly as
     * in the connection log.
     */
    public final boolean shouldSkip() {
        return TextUtils.isEmpty((CharSequence)this.sessionId) || !Intrinsics.areEqual(this.sessionId, AnalysisHelper.instance.currentSessionId()) || !this.valid;
    }

    /**
     * Linear search for a pair with key s; if the loop ends without a match, next is null and a
     * new pair is appended, so an existing key keeps its position. Any key string is accepted.
     */
    public final void put(final String s, final Object o) {
        final Iterator<DisConnEntry<String, Object>> iterator = this.entries.iterator();
        Object next;
        do {
            next = null;
            if (!iterator.hasNext()) {
                break;
            }
            next = iterator.next();
        } while (!Intrinsics.areEqual((String)((DisConnEntry<String, ?>)next).getKey(), s));
        final DisConnEntry<String, Object> disConnEntry = (DisConnEntry<String, Object>)next;
        if (disConnEntry != null) {
            disConnEntry.setValue(o);
        }
        if (disConnEntry == null) {
            this.entries.add(new DisConnEntry<String, Object>(s, o));
        }
    }

    /**
     * Key/value pair whose value put can overwrite.
     */
    public static final class DisConnEntry<First, Second>
    {
        public final First key;
        public Second value;

        public DisConnEntry(final First key, final Second value) {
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
