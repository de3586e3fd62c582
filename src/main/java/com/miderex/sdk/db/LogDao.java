/*
 * Room DAO for the Log table: it reads a batch, inserts a row, and deletes a row matched by its
 * primary key.
 */
package com.miderex.sdk.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.miderex.sdk.db.entity.LogEntity;

import java.util.List;

@Dao
public interface LogDao {
    /** The oldest rows first. */
    @Query("SELECT * FROM Log ORDER BY id LIMIT :limit")
    List<LogEntity> getLogs(int limit);

    @Insert
    void insert(LogEntity log);

    @Delete
    void delete(LogEntity log);
}
