/*
 * Runnable singleton that logs and then starts app activation through ActivationManager;
 * InitHelper.initSdk posts it to WorkerPool's main tasks.
 */
package app.sdkinit;

public final class ActivationInitTask implements Runnable {

    public static final ActivationInitTask INSTANCE = new ActivationInitTask();

    @Override
    public final void run() {
        InitHelper.INSTANCE.info("init startAppActivation");
        ActivationManager.instance.startAppActivation();
    }
}
