/*
 * Host stand-in (Robolectric shadow of android.app.ContextImpl): Robolectric records
 * startService/bindService but starts nothing. This does Android's part: one instance per service
 * class, built the way Robolectric builds services (buildService with the intent the app sent),
 * onStartCommand for each start, onBind and the ServiceConnection callback for each bind, all on
 * the main looper as Android posts them. The no-backup folder, where the app keeps its Unix
 * sockets, gets a short path as on a device: Robolectric's own folder names are longer than a
 * socket path may be.
 */
package host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Every bind calls onBind, and one counter numbers starts across all services; Android calls
 * onBind once per intent, reusing its binder, and numbers starts per service.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowServiceHost : ShadowContextImpl() {

    @Implementation
    override fun startService(intent: Intent): ComponentName? = start(intent)

    @Implementation
    override fun startForegroundService(intent: Intent): ComponentName? = start(intent)

    /**
     * Flags are ignored: the service is built even without BIND_AUTO_CREATE, which Android
     * requires for that.
     */
    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val component = intent.component ?: return false
        post {
            val binder = controller(component, intent).get().onBind(intent)
            if (binder != null) connection.onServiceConnected(component, binder)
        }
        return true
    }

    @Implementation
    override fun stopService(intent: Intent): Boolean {
        // This destroys even a bound service; Android keeps it alive until its clients unbind.
        val controller = running.remove(intent.component?.className) ?: return false
        post { controller.destroy() }
        return true
    }

    @Implementation
    fun getNoBackupFilesDir(): File = noBackup ?: Files.createTempDirectory("nb").toFile().also { noBackup = it }

    private fun start(intent: Intent): ComponentName? {
        val component = intent.component ?: return null
        post { controller(component, intent).withIntent(intent).startCommand(0, ++startId) }
        return component
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val running = HashMap<String, ServiceController<out Service>>()
        private var startId = 0
        private var noBackup: File? = null

        private fun controller(component: ComponentName, intent: Intent): ServiceController<out Service> =
            running[component.className] ?: run {
                // The app's native programs, as installed with the package (stand-ins in stubs/native).
                RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<Service>
                // Kept before onCreate, which is called without the controller's idling of the main
                // looper, so commands queued meanwhile reach this one instance, in their order.
                Robolectric.buildService(type, intent).also { running[component.className] = it; it.get().onCreate() }
            }

        /** The service instance the app started or bound, if any. */
        fun <T : Service> service(type: Class<T>): T? = type.cast(running[type.name]?.get())
    }
}
