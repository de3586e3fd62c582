package kotlinx.coroutines.select;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Associates a select clause with the block that handles its result.
 *
 * @param <Q> the type of the value passed to the block.
 */
public interface SelectRegistry<Q> {
    <R> void invoke(SelectClause<? super R> clause, Function2<? super Q, ? super Continuation<? super R>, ? extends Object> block);
}
