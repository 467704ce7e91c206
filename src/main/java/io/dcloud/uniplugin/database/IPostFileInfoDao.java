/*
 * Declares the Room operations on PostFileInfo: replacing inserts of one or many rows, clearing
 * the table, and an observable listing ordered newest time first.
 */
package io.dcloud.uniplugin.database;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface IPostFileInfoDao {
    //插入单个
    @Insert(onConflict = REPLACE)
    void insert(PostFileInfo fileInfo);

    //插入多个
    @Insert(onConflict = REPLACE)
    void insertBatch(List<PostFileInfo> batch);

    /**
     * Has no WHERE clause, so it removes every row.
     */
    @Query("DELETE FROM PostFileInfo")
    void cleanData();

    //查询
    @Query("SELECT * FROM PostFileInfo ORDER BY time DESC")
    LiveData<List<PostFileInfo>> queryInfo();

}
