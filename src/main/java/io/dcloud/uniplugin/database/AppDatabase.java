/*
 * Declares the Room database at schema version 1, holding the PostFileInfo table and handing out
 * its DAO.
 */
package io.dcloud.uniplugin.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Description : 发送的文件存储数据库
 */
@Database(entities = {PostFileInfo.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase{
    public abstract IPostFileInfoDao postFileInfoDao();
}
