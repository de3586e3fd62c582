/*
 * Zero-argument function object that InitHelper.initSdk runs 1000 ms into startup; it logs, has
 * InitHelper point the feedback network manager at its host, paths and log directory, and records
 * a feedback trace section.
 */
package app.sdkinit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FeedbackInitTask extends Lambda implements Function0 {

    public static final FeedbackInitTask INSTANCE = new FeedbackInitTask();

    public FeedbackInitTask() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        InitHelper.INSTANCE.debug("init initFeedback");
        InitHelper.INSTANCE.initFeedback();
        InitHelper.INSTANCE.traceSection("feedback");
    }
}
