package com.miui.guardprovider.sdk.android.db

import androidx.room.RoomDatabase

/**
 * Guard provider engine database
 */
abstract class EngineDatabase : RoomDatabase() {

    /**
     * black gray list dao
     */
    abstract fun getBlackGrayDao(): BlackGrayDao

    /**
     * black gray trait list dao
     */
    abstract fun getTraitDao(): CharacteristicDao

    /**
     * application info dao
     */
    abstract fun getAppInfoDao(): AppInfoDao

    /**
     * android app dao
     */
    abstract fun getAndroidAppDao(): AndroidAppDao

    /**
     * innocent package dao
     */
    abstract fun getInnocentPackageDao(): InnocentPackageDao

    /**
     * guilty package dao
     */
    abstract fun getGuiltyPackageDao(): GuiltyPackageDao

    /**
     * condition dao
     */
    abstract fun getConditionDao(): ConditionDao

    /**
     * hit record dao
     */
    abstract fun getHitRecordDao(): HitRecordDao

    /**
     * risk text dao
     */
    abstract fun getScanLogDao(): RiskTextDao

    /**
     * shared pref dao
     */
    abstract fun getSettingsDao(): SettingsDao

    /**
     * black gray trait record dao
     */
    abstract fun getBlackGrayTraitDao(): BlackGrayTraitDao

    /**
     * Declared even though empty so that functions can be added as extensions on
     * EngineDatabase.Companion and called as EngineDatabase.name(...); removing it breaks every
     * such extension.
     */
    companion object
}
