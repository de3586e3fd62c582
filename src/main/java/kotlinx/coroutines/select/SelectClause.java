package kotlinx.coroutines.select;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.selects.SelectInstance;

/**
 * @param <R> type of the result select returns.
 */
public interface SelectClause<R> {
    /**
     * Binds this clause to a select; R is the type select returns.
     */
    void attach(SelectInstance select);

    void cancel(Throwable cause);

    boolean isSelected();

    boolean isCancelled();

    /**
     * The callback's result type matches R, the value select returns.
     */
    Continuation<R> getCallback();
}
