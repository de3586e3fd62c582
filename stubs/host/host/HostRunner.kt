/*
 * Host stand-in: Robolectric's runner with the app's outside servers started before the app boots,
 * so the start-up calls reach them. The backend's classes are shared between the runner and
 * the app's sandbox, so a run sees the same backend the app talks to. Each test gets a sandbox of
 * its own, as each start of the app gets a process of its own on Android (no singletons carried
 * over from another test's application).
 */
package host

import host.backend.Backend
import host.backend.DnsAnswerer
import host.backend.Shadowsocks
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        Backend.start()
        Shadowsocks.start()
        DnsAnswerer.start()
    }

    /** The app's process ends with its test, and the programs its services started go with it. */
    override fun finallyAfterTest(method: FrameworkMethod) {
        super.finallyAfterTest(method)
        ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("stubs/native") }
            .forEach { program -> program.descendants().forEach { it.destroy() }; program.destroy() }
    }

    /**
     * Unlike the plain RobolectricTestRunner, which loads each class inside the sandbox, this
     * leaves host.backend and the per-test host.process class to the outer class loader.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("host.backend")
            .doNotAcquireClass("host.process." + method.declaringClass.name + "." + method.name)
            .build()
}
