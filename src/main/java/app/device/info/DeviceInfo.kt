/*
 * Collects device and environment facts as strings: locale, country, network and SIM operator
 * codes, package name, phone type, screen size and a lasting unique id. Android services are
 * reached through the SystemServices singleton. The network operator and the unique id are cached
 * in this object's fields after the first read, so later calls skip the system lookups. The unique
 * id is also saved through SettingsStore, so it survives restarts. Lookups that find nothing
 * return fixed placeholder strings, except getMcc, which returns null.
 */
package app.device.info

import android.annotation.SuppressLint
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.connection.servers.SettingsStore
import app.memory.data.DeviceInfo as SystemServices
import app.tunnel.util.AppDirectories
import app.tunnel.util.DebugLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import java.util.UUID

object DeviceInfo {

    /**
     * Cached result of getUniqueId; it stays null until the id is computed or loaded from
     * SettingsStore.
     */
    private var uuid: String? = null

    // "100000" stands for an unknown operator
    private var operator: String? = null


    fun getLocale(): String{
        return Locale.getDefault().toString()
    }

    /**
     * The network operator code is MCC followed by MNC, so the first three digits are the MCC; for
     * example "310260" gives "310". An unknown or empty operator gives null.
     */
    fun getMcc(): String? {

        val operator = getNetworkOperator()

        if (operator == "100000") {
          return null
        }

        if (TextUtils.isEmpty(operator)){
            return null
        }else{
            return operator.substring(0, 3)
        }

    }

    fun getNetworkOperator(): String {
        // A null manager or null operator leaves the field null, so the placeholder is stored
        // below and TelephonyManager is never queried again.
        if (this.operator == null) {
            val telephonyManager = SystemServices.getInstance().telephonyManager
            operator = telephonyManager?.networkOperator
        }
        val operator = operator
        if (operator == null){
            this.operator = "100000"
        }
        DebugLog.logMessage("operator", {this.operator ?: "100000"})
        return this.operator ?: "100000"
    }


    fun  getPackageName(): String {

        val context = SystemServices.getInstance().context
        val pkg = context?.getApplicationContext()?.getPackageName()

        if (pkg == null){
            return "unknown package"
        }else{
            return pkg
        }

    }

    fun  getPhoneTypeName(): String {
        val telephonyManager = SystemServices.getInstance().telephonyManager

        // A null manager gives a null phoneType, which falls to the else branch and returns
        // "unknown".
        when (telephonyManager?.phoneType){
            TelephonyManager.PHONE_TYPE_SIP ->   {
                return "sip"
            }
            TelephonyManager.PHONE_TYPE_NONE -> {
                return "none"
            }
            TelephonyManager.PHONE_TYPE_CDMA -> {
                return "cdma"
            }
            TelephonyManager.PHONE_TYPE_GSM -> {
                return "gsm"
            }
            else -> {
                return "unknown"
            }
        }
    }

    fun  getSimOperator() : String{

        // Unlike getNetworkOperator, nothing is cached here: each call queries the SIM again, and
        // any exception or null result becomes the unknown-operator placeholder.
        return runCatching {
            val telephonyManager = SystemServices.getInstance().telephonyManager
            telephonyManager?.simOperator
        }.getOrNull() ?: "100000"

    }

    // The prefix tells the source of the id: 0 - advertising id, 1 - android id, 2 - random
    // The first requests run on several threads at once; one at a time, they all get the one id saved.
    @SuppressLint("HardwareIds")
    @Synchronized
    fun getUniqueId(): String{

        // Sources are tried in order: memory cache, stored value, advertising id, android id, then
        // a random UUID. Each new id is saved, so later calls stop at one of the first two checks.
        if (uuid != null){
            return uuid!!
        }


        val context = SystemServices.getInstance().context
        uuid = SettingsStore.INSTANCE.uuid

        if (uuid != null){
            return uuid!!
        }


        DebugLog.logMessage("uuid", {"thread id=" + Thread.currentThread().id})

        var adId: String? = null
        // Failures here, including the advertising library being absent at runtime, are only
        // logged and move on to the next source.
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(SystemServices.getInstance().context)?.id
        } catch (e : NoClassDefFoundError){
            DebugLog.logError("params", e)
        } catch (e : ClassNotFoundException){
            DebugLog.logError("params", e)

        }catch (e : Exception) {
            DebugLog.logError("params", e)
        }

        if (adId != null){
            uuid = "0" + AppDirectories.hash(adId)
            SettingsStore.INSTANCE.uuid = uuid!!
            DebugLog.logMessage("uuid", {this.uuid ?: "no advertise id"})
            return uuid!!
        }


        val androidId = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId != null){
            uuid = "1" + AppDirectories.hash(androidId)

            SettingsStore.INSTANCE.uuid = uuid!!
            DebugLog.logMessage("uuid", {this.uuid ?: "no advertise id"})
            return uuid!!
        }

        // A random id differs on every run, so it stays stable only through the saved copy.
        uuid = "2" + AppDirectories.hash(UUID.randomUUID().toString())

        SettingsStore.INSTANCE.uuid = uuid!!

        DebugLog.logMessage("uuid", {this.uuid ?: "no advertise id"})
        return uuid!!

    }

    fun getScreenInfo(): String{
        val context = SystemServices.getInstance().context
        val width = context?.resources?.displayMetrics?.widthPixels
        val height = context?.resources?.displayMetrics?.heightPixels
        val dpi = context?.resources?.displayMetrics?.densityDpi
        // Joins width, height and density with dashes, for example "1080-2400-440"; without a
        // context each part prints as "null".
        return "$width-$height-$dpi"
    }

    fun getCountry(): String {
        return Locale.getDefault().country
    }


}
