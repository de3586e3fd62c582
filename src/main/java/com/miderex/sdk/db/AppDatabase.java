/*
 * A Room database with one entity, created lazily as a process-wide singleton by double-checked
 * locking on the volatile instance field. It is built from the application context, so no Activity
 * is held, and it is stored as analysis.db. Room rejects main-thread queries by default, so
 * callers use logDao off the main thread.
 */
package com.miderex.sdk.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.miderex.sdk.db.entity.LogEntity;

/** The analytics store: rows of the Log table wait here until the upload loop sends them. */
@Database(entities = {LogEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract LogDao logDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "analysis.db")
                            .build();
                }
            }
        }
        return instance;
    }
}
