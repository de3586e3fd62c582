/*
 * Adapts a Kotlin Function0 to Runnable so InitHelper.postDelayed can hand it to an Android
 * Handler; the value from invoke is discarded.
 */
package app.sdkinit;

import kotlin.jvm.functions.Function0;

public final class RunnableAdapter implements Runnable {

    public final Function0 function;

    public RunnableAdapter(Function0 function) {
        this.function = function;
    }

    @Override
    public final void run() {
        function.invoke();
    }

}
