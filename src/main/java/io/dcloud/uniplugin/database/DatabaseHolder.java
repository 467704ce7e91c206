/*
 * Lazily builds one AppDatabase from ModuleIniter's application context and caches it, so every
 * caller shares the same Room instance.
 */
package io.dcloud.uniplugin.database;

import androidx.room.Room;

import io.dcloud.uniplugin.ModuleIniter;

public class DatabaseHolder {
    private static AppDatabase mAppDatabase;

    public static AppDatabase getDatabase() {
        if (mAppDatabase == null) {
            synchronized (DatabaseHolder.class) {
                // The second null check runs under the class lock, so two threads that both saw
                // null cannot each build an instance.
                if (mAppDatabase == null) {
                    mAppDatabase = Room.databaseBuilder(
                            ModuleIniter.getApplication(),
                            AppDatabase.class,
                            "pedo_sport"
                    ).allowMainThreadQueries().build();
                }
            }
        }
        return mAppDatabase;
    }

}
