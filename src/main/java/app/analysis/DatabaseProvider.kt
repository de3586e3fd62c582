/*
 * Opens AppDatabase with the device context for AnalysisRepository's lazily initialized database.
 */
package app.analysis

import app.memory.data.DeviceInfo
import com.miderex.sdk.db.AppDatabase

object DatabaseProvider : () -> AppDatabase {
    override fun invoke(): AppDatabase {
        return AppDatabase.getInstance(DeviceInfo.getInstance().context)
    }
}
