/*
 * Defines the Room database implementation that creates, validates and tracks twelve tables of
 * package, certificate, trait, version, risk-text and scan-cache records, and hands out one lazily
 * built DAO per accessor. Room calls createOpenDelegate when it opens the file. A new database is
 * built by createAllTables. An existing database at a lower version is brought forward by the
 * migrations from createAutoMigrations and then checked table by table in onValidateSchema. The
 * same table names are registered with the invalidation tracker, which onOpen initialises on each
 * open. Every DAO receives this database instance, so they all share its connections and tracker.
 */
package com.miui.guardprovider.sdk.android.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Each DAO field below is a Kotlin lazy delegate. A DAO implementation is built on the first call
 * to its accessor, and that same instance is returned afterwards. Kotlin's default lazy mode
 * synchronises the first build, so concurrent first calls still produce a single instance.
 */
internal class EngineDatabase_Impl : EngineDatabase() {
    /**
     * Passing this binds the DAO to this database's connections and invalidation tracker. The
     * object is not constructed until innocentPackageDao() is first called.
     */
    private val _innocentPackageDao: Lazy<InnocentPackageDao> = lazy {
        InnocentPackageDao_Impl(this)
    }

    /**
     * Follows the same pattern: built on the first hitRecordDao() call and then reused.
     */
    private val _hitRecordDao: Lazy<HitRecordDao> = lazy {
        HitRecordDao_Impl(this)
    }

    private val _conditionDao: Lazy<ConditionDao> = lazy {
        ConditionDao_Impl(this)
    }

    private val _trustDao: Lazy<TrustDao> = lazy {
        TrustDao_Impl(this)
    }

    private val _androidAppDao: Lazy<AndroidAppDao> = lazy {
        AndroidAppDao_Impl(this)
    }

    private val _guiltyPackageDao: Lazy<GuiltyPackageDao> = lazy {
        GuiltyPackageDao_Impl(this)
    }

    private val _characteristicDao: Lazy<CharacteristicDao> = lazy {
        CharacteristicDao_Impl(this)
    }

    private val _traitDao: Lazy<TraitDao> = lazy {
        TraitDao_Impl(this)
    }

    private val _blackGrayDao: Lazy<BlackGrayDao> = lazy {
        BlackGrayDao_Impl(this)
    }

    private val _settingsDao: Lazy<SettingsDao> = lazy {
        SettingsDao_Impl(this)
    }

    private val _appInfoDao: Lazy<AppInfoDao> = lazy {
        AppInfoDao_Impl(this)
    }

    private val _riskTextDao: Lazy<RiskTextDao> = lazy {
        RiskTextDao_Impl(this)
    }

    /**
     * Room asks for this delegate once and uses it for table creation, the open callbacks and
     * schema validation. The schema version is 9. A file stored at a lower version must be
     * migrated to this shape before it passes validation.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The two strings are the identity hash and the legacy identity hash that Room compares
        // with the value stored in room_master_table. The first must stay identical to the literal
        // inserted at the end of createAllTables, or Room would refuse to open a database this
        // code created.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
                "d4fce54e0fc89121b5550bb3faf9c2a9", "1b0b2b7e7999b89644a885356c75f035") {
            // Used when Room treats the database as new. Every statement uses IF NOT EXISTS, so a
            // table or index that is already present is skipped rather than raising an error, and
            // its existing shape is left as it is.
            public override fun createAllTables(connection: SQLiteConnection) {
                // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows
                // are deleted; SQLite tracks the highest id in sqlite_sequence.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `trust_certs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `developer` BLOB NOT NULL, `fingerprintSha256` BLOB NOT NULL)")
                // The unique index rejects a second certificate row with the same
                // fingerprintSha256 bytes. Whether a duplicate insert aborts, replaces or is
                // ignored depends on the DAO statement, not on this line.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trust_certs_fingerprintSha256` ON `trust_certs` (`fingerprintSha256`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `trust_installers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` BLOB NOT NULL, `vendor` BLOB NOT NULL)")
                // Despite its name, pk_index is an ordinary unique index on packageName, and the
                // primary key stays id. onValidateSchema expects exactly this index name, so
                // renaming it needs matching changes in both places.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `pk_index` ON `trust_installers` (`packageName`)")
                // signaturesSha256 is the only nullable column here and is not part of the unique
                // index, so uniqueness is decided by packageName plus signaturesMd5 alone.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `innocent_package` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` BLOB NOT NULL, `signaturesSha256` BLOB, `signaturesMd5` BLOB NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_innocent_package_packageName_signaturesMd5` ON `innocent_package` (`packageName`, `signaturesMd5`)")
                // The two flag columns default to false, which SQLite stores as integer 0, so an
                // insert that omits them records both flags as off. The DEFAULT text must match
                // the default string that onValidateSchema expects for these columns.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `characteristics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` BLOB NOT NULL, `isIntercept` INTEGER NOT NULL DEFAULT false, `forbiddenInstall` INTEGER NOT NULL DEFAULT false, `strings` BLOB NOT NULL, `condition` BLOB NOT NULL, `threatName` BLOB NOT NULL, `version` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_characteristics_name` ON `characteristics` (`name`)")
                // signaturesSha256, versionCode and mfSha256 accept NULL, while threatName is
                // required.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `guilty_package` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` BLOB NOT NULL, `signaturesMd5` BLOB NOT NULL, `signaturesSha256` BLOB, `versionCode` BLOB, `threatName` BLOB NOT NULL, `mfSha256` BLOB)")
                // mfSha256 is nullable yet part of this unique key. SQLite treats NULLs as
                // distinct, so two rows with the same packageName and signaturesMd5 and a NULL
                // mfSha256 do not conflict; rows with equal non-null values do.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guilty_package_packageName_signaturesMd5_mfSha256` ON `guilty_package` (`packageName`, `signaturesMd5`, `mfSha256`)")
                // Uses the same flag columns and defaults as characteristics but has no
                // threatName. condition and strings appear in the opposite order, which validation
                // ignores because it compares columns by name.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `black_gray_chs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` BLOB NOT NULL, `isIntercept` INTEGER NOT NULL DEFAULT false, `forbiddenInstall` INTEGER NOT NULL DEFAULT false, `condition` BLOB NOT NULL, `strings` BLOB NOT NULL, `version` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_black_gray_chs_name` ON `black_gray_chs` (`name`)")
                // Unlike guilty_package, every hash column here is NOT NULL, so the three-column
                // unique index below applies to every row. Only versionCode may be NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `black_gray_app` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` BLOB NOT NULL, `signaturesMd5` BLOB NOT NULL, `signaturesSha256` BLOB NOT NULL, `versionCode` BLOB, `mfSha256` BLOB NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_black_gray_app_packageName_signaturesMd5_mfSha256` ON `black_gray_app` (`packageName`, `signaturesMd5`, `mfSha256`)")
                // appName is stored as TEXT, unlike the BLOB name columns of the other lookup
                // tables, and must be unique.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `fake_app` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appName` TEXT NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fake_app_appName` ON `fake_app` (`appName`)")
                // similarity is the only REAL column in the schema. ruleId has its own unique
                // index, so both the autoincrement id and ruleId identify a single row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `apk_urls` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ruleId` INTEGER NOT NULL, `threatName` TEXT NOT NULL, `level` INTEGER NOT NULL, `similarity` REAL NOT NULL, `urlList` TEXT NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_apk_urls_ruleId` ON `apk_urls` (`ruleId`)")
                // version has no AUTOINCREMENT: id is a plain INTEGER primary key declared as a
                // table constraint, so callers supply the id. The last three counters default to
                // 0, so an insert that leaves them out stores 0 instead of failing the NOT NULL
                // check.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `version` (`characteristicVersion` INTEGER NOT NULL, `guiltyPackageVersion` INTEGER NOT NULL, `innocentPackageVersion` INTEGER NOT NULL, `trustCertVersion` INTEGER NOT NULL, `trustInstallerVersion` INTEGER NOT NULL, `blackGrayChsVersion` INTEGER NOT NULL, `blackGrayAppsVersion` INTEGER NOT NULL, `fakeAppVersion` INTEGER NOT NULL DEFAULT 0, `apkUrlVersion` INTEGER NOT NULL DEFAULT 0, `unifiedTextVersion` INTEGER NOT NULL DEFAULT 0, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Holds at most one row per riskType, enforced by the unique index below. Each of
                // the five tip columns is NOT NULL, so inserting a row with any of them missing
                // fails.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `unified_text` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `riskType` INTEGER NOT NULL, `secRiskTipChs` TEXT NOT NULL, `secRiskTipCht` TEXT NOT NULL, `secRiskTipEn` TEXT NOT NULL, `secRiskTipBo` TEXT NOT NULL, `secRiskTipUig` TEXT NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unified_text_riskType` ON `unified_text` (`riskType`)")
                // Rows are keyed uniquely by the apkMfSha256 text. The integers traitVersions and
                // flag are stored alongside the result and recordTime blobs.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `apkMfSha256` TEXT NOT NULL, `traitVersions` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `result` BLOB NOT NULL, `recordTime` BLOB NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_scan_cache_apkMfSha256` ON `scan_cache` (`apkMfSha256`)")
                // room_master_table holds the row that Room reads back on later opens to check the
                // schema identity. It is created last, after all entity tables.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on a fixed id keeps exactly one identity row, even if this
                // runs again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd4fce54e0fc89121b5550bb3faf9c2a9')")
            }

            // Drops the same twelve entity tables that createAllTables creates, but not
            // room_master_table. Room calls this when it rebuilds the database destructively, and
            // createAllTables runs afterwards. Dropping a table also drops its indexes, so no DROP
            // INDEX is needed.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `trust_certs`")
                connection.execSQL("DROP TABLE IF EXISTS `trust_installers`")
                connection.execSQL("DROP TABLE IF EXISTS `innocent_package`")
                connection.execSQL("DROP TABLE IF EXISTS `characteristics`")
                connection.execSQL("DROP TABLE IF EXISTS `guilty_package`")
                connection.execSQL("DROP TABLE IF EXISTS `black_gray_chs`")
                connection.execSQL("DROP TABLE IF EXISTS `black_gray_app`")
                connection.execSQL("DROP TABLE IF EXISTS `fake_app`")
                connection.execSQL("DROP TABLE IF EXISTS `apk_urls`")
                connection.execSQL("DROP TABLE IF EXISTS `version`")
                connection.execSQL("DROP TABLE IF EXISTS `unified_text`")
                connection.execSQL("DROP TABLE IF EXISTS `scan_cache`")
            }

            // Left empty, so nothing is seeded: a new database starts with no rows in version or
            // in any other table.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Runs on every open. Initialising the tracker here lets it watch, through this
            // connection, the tables listed in createInvalidationTracker; without this call,
            // observers would not learn of writes.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Runs before the migration steps, so FTS synchronisation triggers are removed before
            // any table is altered.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // Nothing runs after migrations here; the resulting shape is then checked by
            // onValidateSchema.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks the tables one at a time in a fixed order. For each table it builds the
            // expected TableInfo, reads the live one from the connection, and returns a failing
            // result on the first mismatch, so later tables are not examined. A valid result comes
            // back only when all twelve tables match. Any change to a table in createAllTables
            // needs the same change to its expected description here, or a migrated database will
            // be rejected.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // Columns are keyed by name, so map equality ignores column order. Each Column
                // takes the name, the declared type, the NOT NULL flag, the primary-key position
                // (1 for id, 0 otherwise), the default value text and the origin marker.
                val _columnsTrustCerts: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsTrustCerts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsTrustCerts.put("developer", TableInfo.Column("developer", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTrustCerts.put("fingerprintSha256", TableInfo.Column("fingerprintSha256",
                        "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // No foreign keys are declared, so the live table must report none either.
                val _foreignKeysTrustCerts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTrustCerts: MutableSet<TableInfo.Index> = mutableSetOf()
                // Each index entry carries its name, uniqueness, column list and sort orders. ASC
                // matches the default ordering of the CREATE INDEX statements in createAllTables.
                _indicesTrustCerts.add(TableInfo.Index("index_trust_certs_fingerprintSha256", true,
                        listOf("fingerprintSha256"), listOf("ASC")))
                val _infoTrustCerts: TableInfo = TableInfo("trust_certs", _columnsTrustCerts,
                        _foreignKeysTrustCerts, _indicesTrustCerts)
                // read inspects the live table's columns, foreign keys and indexes through the
                // connection; the result is compared as a whole on the next line.
                val _existingTrustCerts: TableInfo = read(connection, "trust_certs")
                if (!_infoTrustCerts.equals(_existingTrustCerts)) {
                    // The two trimMargin blocks produce five lines: the table name with its record
                    // class and a period, " Expected:", the expected TableInfo text, " Found:",
                    // and the live TableInfo text. This message is what Room reports when it
                    // rejects the schema.
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |trust_certs(com.miui.guardprovider.sdk.android.pojo.TrustCertRecord).
                                | Expected:
                                |""".trimMargin() + _infoTrustCerts + """
                                |
                                | Found:
                                |""".trimMargin() + _existingTrustCerts)
                }
                // trust_installers is checked next. Its index is matched under the name pk_index,
                // so the live index must carry that exact name.
                val _columnsTrustInstallers: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsTrustInstallers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsTrustInstallers.put("packageName", TableInfo.Column("packageName", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTrustInstallers.put("vendor", TableInfo.Column("vendor", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTrustInstallers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesTrustInstallers: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesTrustInstallers.add(TableInfo.Index("pk_index", true, listOf("packageName"),
                        listOf("ASC")))
                val _infoTrustInstallers: TableInfo = TableInfo("trust_installers",
                        _columnsTrustInstallers, _foreignKeysTrustInstallers,
                        _indicesTrustInstallers)
                val _existingTrustInstallers: TableInfo = read(connection, "trust_installers")
                if (!_infoTrustInstallers.equals(_existingTrustInstallers)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |trust_installers(com.miui.guardprovider.sdk.android.pojo.TrustInstallerRecord).
                                | Expected:
                                |""".trimMargin() + _infoTrustInstallers + """
                                |
                                | Found:
                                |""".trimMargin() + _existingTrustInstallers)
                }
                // innocent_package is described with four columns and one two-column unique index.
                val _columnsInnocentPackage: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsInnocentPackage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsInnocentPackage.put("packageName", TableInfo.Column("packageName", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // notNull is false here, mirroring the nullable signaturesSha256 column in
                // createAllTables; changing only one side makes validation fail.
                _columnsInnocentPackage.put("signaturesSha256", TableInfo.Column("signaturesSha256",
                        "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsInnocentPackage.put("signaturesMd5", TableInfo.Column("signaturesMd5",
                        "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysInnocentPackage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesInnocentPackage: MutableSet<TableInfo.Index> = mutableSetOf()
                // The column list order packageName then signaturesMd5 must match the CREATE INDEX
                // statement, since index columns are compared in order.
                _indicesInnocentPackage.add(TableInfo.Index("index_innocent_package_packageName_signaturesMd5",
                        true, listOf("packageName", "signaturesMd5"), listOf("ASC", "ASC")))
                val _infoInnocentPackage: TableInfo = TableInfo("innocent_package",
                        _columnsInnocentPackage, _foreignKeysInnocentPackage,
                        _indicesInnocentPackage)
                val _existingInnocentPackage: TableInfo = read(connection, "innocent_package")
                if (!_infoInnocentPackage.equals(_existingInnocentPackage)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |innocent_package(com.miui.guardprovider.sdk.android.pojo.InnocentPackageRecord).
                                | Expected:
                                |""".trimMargin() + _infoInnocentPackage + """
                                |
                                | Found:
                                |""".trimMargin() + _existingInnocentPackage)
                }
                // characteristics has eight columns; only the two flag columns carry a default.
                val _columnsCharacteristics: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCharacteristics.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("name", TableInfo.Column("name", "BLOB", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // The default is compared as the text false, matching the DEFAULT false clause in
                // createAllTables.
                _columnsCharacteristics.put("isIntercept", TableInfo.Column("isIntercept",
                        "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("forbiddenInstall", TableInfo.Column("forbiddenInstall",
                        "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("strings", TableInfo.Column("strings", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("condition", TableInfo.Column("condition", "BLOB", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("threatName", TableInfo.Column("threatName", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCharacteristics.put("version", TableInfo.Column("version", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCharacteristics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCharacteristics: MutableSet<TableInfo.Index> = mutableSetOf()
                // name alone must be unique among characteristic rows.
                _indicesCharacteristics.add(TableInfo.Index("index_characteristics_name", true,
                        listOf("name"), listOf("ASC")))
                val _infoCharacteristics: TableInfo = TableInfo("characteristics",
                        _columnsCharacteristics, _foreignKeysCharacteristics,
                        _indicesCharacteristics)
                val _existingCharacteristics: TableInfo = read(connection, "characteristics")
                if (!_infoCharacteristics.equals(_existingCharacteristics)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |characteristics(com.miui.guardprovider.sdk.android.pojo.CharacteristicRecord).
                                | Expected:
                                |""".trimMargin() + _infoCharacteristics + """
                                |
                                | Found:
                                |""".trimMargin() + _existingCharacteristics)
                }
                // guilty_package is described with seven columns, three of them nullable.
                val _columnsGuiltyPackage: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsGuiltyPackage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGuiltyPackage.put("packageName", TableInfo.Column("packageName", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGuiltyPackage.put("signaturesMd5", TableInfo.Column("signaturesMd5", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // signaturesSha256, versionCode and mfSha256 are declared nullable here, matching
                // the columns that accept NULL in createAllTables.
                _columnsGuiltyPackage.put("signaturesSha256", TableInfo.Column("signaturesSha256",
                        "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGuiltyPackage.put("versionCode", TableInfo.Column("versionCode", "BLOB",
                        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGuiltyPackage.put("threatName", TableInfo.Column("threatName", "BLOB", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGuiltyPackage.put("mfSha256", TableInfo.Column("mfSha256", "BLOB", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysGuiltyPackage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesGuiltyPackage: MutableSet<TableInfo.Index> = mutableSetOf()
                // The expected unique index covers three columns in this order, including the
                // nullable mfSha256.
                _indicesGuiltyPackage.add(TableInfo.Index("index_guilty_package_packageName_signaturesMd5_mfSha256",
                        true, listOf("packageName", "signaturesMd5", "mfSha256"), listOf("ASC",
                        "ASC", "ASC")))
                val _infoGuiltyPackage: TableInfo = TableInfo("guilty_package",
                        _columnsGuiltyPackage, _foreignKeysGuiltyPackage, _indicesGuiltyPackage)
                val _existingGuiltyPackage: TableInfo = read(connection, "guilty_package")
                if (!_infoGuiltyPackage.equals(_existingGuiltyPackage)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |guilty_package(com.miui.guardprovider.sdk.android.pojo.GuiltyPackageRecord).
                                | Expected:
                                |""".trimMargin() + _infoGuiltyPackage + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGuiltyPackage)
                }
                // black_gray_chs mirrors the characteristics description without threatName.
                val _columnsBlackGrayChs: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsBlackGrayChs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("name", TableInfo.Column("name", "BLOB", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("isIntercept", TableInfo.Column("isIntercept", "INTEGER",
                        true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("forbiddenInstall", TableInfo.Column("forbiddenInstall",
                        "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("condition", TableInfo.Column("condition", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("strings", TableInfo.Column("strings", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayChs.put("version", TableInfo.Column("version", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBlackGrayChs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBlackGrayChs: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesBlackGrayChs.add(TableInfo.Index("index_black_gray_chs_name", true,
                        listOf("name"), listOf("ASC")))
                val _infoBlackGrayChs: TableInfo = TableInfo("black_gray_chs", _columnsBlackGrayChs,
                        _foreignKeysBlackGrayChs, _indicesBlackGrayChs)
                val _existingBlackGrayChs: TableInfo = read(connection, "black_gray_chs")
                if (!_infoBlackGrayChs.equals(_existingBlackGrayChs)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |black_gray_chs(com.miui.guardprovider.sdk.android.pojo.BlackGrayTraitRecord).
                                | Expected:
                                |""".trimMargin() + _infoBlackGrayChs + """
                                |
                                | Found:
                                |""".trimMargin() + _existingBlackGrayChs)
                }
                val _columnsBlackGrayApp: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsBlackGrayApp.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayApp.put("packageName", TableInfo.Column("packageName", "BLOB", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayApp.put("signaturesMd5", TableInfo.Column("signaturesMd5", "BLOB",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Here signaturesSha256 is NOT NULL, unlike the same column in guilty_package and
                // innocent_package.
                _columnsBlackGrayApp.put("signaturesSha256", TableInfo.Column("signaturesSha256",
                        "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsBlackGrayApp.put("versionCode", TableInfo.Column("versionCode", "BLOB",
                        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // mfSha256 is required here, so every row has a full three-part key in the unique
                // index below.
                _columnsBlackGrayApp.put("mfSha256", TableInfo.Column("mfSha256", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysBlackGrayApp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesBlackGrayApp: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesBlackGrayApp.add(TableInfo.Index("index_black_gray_app_packageName_signaturesMd5_mfSha256",
                        true, listOf("packageName", "signaturesMd5", "mfSha256"), listOf("ASC",
                        "ASC", "ASC")))
                val _infoBlackGrayApp: TableInfo = TableInfo("black_gray_app",
                        _columnsBlackGrayApp, _foreignKeysBlackGrayApp, _indicesBlackGrayApp)
                val _existingBlackGrayApp: TableInfo = read(connection, "black_gray_app")
                if (!_infoBlackGrayApp.equals(_existingBlackGrayApp)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |black_gray_app(com.miui.guardprovider.sdk.android.pojo.BlackGrayAppRecord).
                                | Expected:
                                |""".trimMargin() + _infoBlackGrayApp + """
                                |
                                | Found:
                                |""".trimMargin() + _existingBlackGrayApp)
                }
                val _columnsFakeApp: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsFakeApp.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // appName is expected as TEXT; a live BLOB column of the same name would fail the
                // comparison.
                _columnsFakeApp.put("appName", TableInfo.Column("appName", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysFakeApp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesFakeApp: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesFakeApp.add(TableInfo.Index("index_fake_app_appName", true,
                        listOf("appName"), listOf("ASC")))
                val _infoFakeApp: TableInfo = TableInfo("fake_app", _columnsFakeApp,
                        _foreignKeysFakeApp, _indicesFakeApp)
                val _existingFakeApp: TableInfo = read(connection, "fake_app")
                if (!_infoFakeApp.equals(_existingFakeApp)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |fake_app(com.miui.guardprovider.sdk.android.pojo.FakeAppRecord).
                                | Expected:
                                |""".trimMargin() + _infoFakeApp + """
                                |
                                | Found:
                                |""".trimMargin() + _existingFakeApp)
                }
                // apk_urls is described with six columns and a unique index on ruleId.
                val _columnsApkUrls: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsApkUrls.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsApkUrls.put("ruleId", TableInfo.Column("ruleId", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsApkUrls.put("threatName", TableInfo.Column("threatName", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsApkUrls.put("level", TableInfo.Column("level", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // The REAL type must match the similarity column declared in createAllTables.
                _columnsApkUrls.put("similarity", TableInfo.Column("similarity", "REAL", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsApkUrls.put("urlList", TableInfo.Column("urlList", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysApkUrls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesApkUrls: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesApkUrls.add(TableInfo.Index("index_apk_urls_ruleId", true,
                        listOf("ruleId"), listOf("ASC")))
                val _infoApkUrls: TableInfo = TableInfo("apk_urls", _columnsApkUrls,
                        _foreignKeysApkUrls, _indicesApkUrls)
                val _existingApkUrls: TableInfo = read(connection, "apk_urls")
                if (!_infoApkUrls.equals(_existingApkUrls)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |apk_urls(com.miui.guardprovider.sdk.android.pojo.UrlTraitRecord).
                                | Expected:
                                |""".trimMargin() + _infoApkUrls + """
                                |
                                | Found:
                                |""".trimMargin() + _existingApkUrls)
                }
                // Ten counter columns plus id are expected. The first seven have no default, and
                // the last three default to the text 0.
                val _columnsVersion: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsVersion.put("characteristicVersion", TableInfo.Column("characteristicVersion",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("guiltyPackageVersion", TableInfo.Column("guiltyPackageVersion",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("innocentPackageVersion",
                        TableInfo.Column("innocentPackageVersion", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("trustCertVersion", TableInfo.Column("trustCertVersion",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("trustInstallerVersion",
                        TableInfo.Column("trustInstallerVersion", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("blackGrayChsVersion", TableInfo.Column("blackGrayChsVersion",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("blackGrayAppsVersion", TableInfo.Column("blackGrayAppsVersion",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The default text 0 here matches DEFAULT 0 in the CREATE TABLE statement; the
                // same holds for the next two counters.
                _columnsVersion.put("fakeAppVersion", TableInfo.Column("fakeAppVersion", "INTEGER",
                        true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("apkUrlVersion", TableInfo.Column("apkUrlVersion", "INTEGER",
                        true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsVersion.put("unifiedTextVersion", TableInfo.Column("unifiedTextVersion",
                        "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                // id has primary-key position 1 even though it is the last column, because the key
                // comes from the PRIMARY KEY(id) table constraint rather than an inline
                // declaration.
                _columnsVersion.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysVersion: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesVersion: MutableSet<TableInfo.Index> = mutableSetOf()
                // No index is expected for version, so the index set passed here is empty.
                val _infoVersion: TableInfo = TableInfo("version", _columnsVersion, _foreignKeysVersion,
                        _indicesVersion)
                val _existingVersion: TableInfo = read(connection, "version")
                if (!_infoVersion.equals(_existingVersion)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |version(com.miui.guardprovider.sdk.android.pojo.VersionRecord).
                                | Expected:
                                |""".trimMargin() + _infoVersion + """
                                |
                                | Found:
                                |""".trimMargin() + _existingVersion)
                }
                // unified_text is described with an id, riskType and five NOT NULL text columns.
                val _columnsUnifiedText: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsUnifiedText.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("riskType", TableInfo.Column("riskType", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("secRiskTipChs", TableInfo.Column("secRiskTipChs", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("secRiskTipCht", TableInfo.Column("secRiskTipCht", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("secRiskTipEn", TableInfo.Column("secRiskTipEn", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("secRiskTipBo", TableInfo.Column("secRiskTipBo", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsUnifiedText.put("secRiskTipUig", TableInfo.Column("secRiskTipUig", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysUnifiedText: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesUnifiedText: MutableSet<TableInfo.Index> = mutableSetOf()
                // riskType alone must be unique, matching the one-row-per-risk-type rule in
                // createAllTables.
                _indicesUnifiedText.add(TableInfo.Index("index_unified_text_riskType", true,
                        listOf("riskType"), listOf("ASC")))
                val _infoUnifiedText: TableInfo = TableInfo("unified_text", _columnsUnifiedText,
                        _foreignKeysUnifiedText, _indicesUnifiedText)
                val _existingUnifiedText: TableInfo = read(connection, "unified_text")
                if (!_infoUnifiedText.equals(_existingUnifiedText)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |unified_text(com.miui.guardprovider.sdk.android.pojo.UnifiedTextRecord).
                                | Expected:
                                |""".trimMargin() + _infoUnifiedText + """
                                |
                                | Found:
                                |""".trimMargin() + _existingUnifiedText)
                }
                // scan_cache is the last table checked, so a mismatch here is reported only when
                // every earlier table already matches.
                val _columnsScanCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsScanCache.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScanCache.put("apkMfSha256", TableInfo.Column("apkMfSha256", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanCache.put("traitVersions", TableInfo.Column("traitVersions", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScanCache.put("flag", TableInfo.Column("flag", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScanCache.put("result", TableInfo.Column("result", "BLOB", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScanCache.put("recordTime", TableInfo.Column("recordTime", "BLOB", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysScanCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesScanCache: MutableSet<TableInfo.Index> = mutableSetOf()
                // The unique index on apkMfSha256 means each hash has at most one cached row.
                _indicesScanCache.add(TableInfo.Index("index_scan_cache_apkMfSha256", true,
                        listOf("apkMfSha256"), listOf("ASC")))
                val _infoScanCache: TableInfo = TableInfo("scan_cache", _columnsScanCache,
                        _foreignKeysScanCache, _indicesScanCache)
                val _existingScanCache: TableInfo = read(connection, "scan_cache")
                if (!_infoScanCache.equals(_existingScanCache)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            """
                                |scan_cache(com.miui.guardprovider.sdk.android.pojo.ScanCacheRecord).
                                | Expected:
                                |""".trimMargin() + _infoScanCache + """
                                |
                                | Found:
                                |""".trimMargin() + _existingScanCache)
                }
                // Reached only after all twelve comparisons succeed; null means there is no error
                // message.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Registers the twelve tables whose writes the tracker watches. The shadow-table map is empty
     * because none of these tables is an FTS table, and no views are declared. A table missing
     * from this list would not notify observers when it changes.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trust_certs",
                "trust_installers", "innocent_package", "characteristics", "guilty_package",
                "black_gray_chs", "black_gray_app", "fake_app", "apk_urls", "version",
                "unified_text", "scan_cache")
    }

    /**
     * Maps each of the twelve DAO interfaces to the converter classes that its implementation
     * reports needing, so Room can look them up per DAO.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Each entry's value comes from the matching implementation's getRequiredConverters, so
        // adding a converter to a DAO changes this map without any edit here.
        _typeConvertersMap.put(InnocentPackageDao::class,
                InnocentPackageDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(HitRecordDao::class, HitRecordDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(ConditionDao::class, ConditionDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(TrustDao::class, TrustDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(AndroidAppDao::class, AndroidAppDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(GuiltyPackageDao::class,
                GuiltyPackageDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CharacteristicDao::class,
                CharacteristicDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(TraitDao::class, TraitDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(BlackGrayDao::class, BlackGrayDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(AppInfoDao::class, AppInfoDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(RiskTextDao::class, RiskTextDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set: none of the automatic migrations needs a spec instance, so none has to
     * be registered on the builder.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Ignores autoMigrationSpecs, which fits the empty spec set above, and returns six migration
     * objects. Room picks among them by each migration's start and end versions, so list order
     * does not decide which one runs.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        _autoMigrations.add(EngineMigration1())
        _autoMigrations.add(EngineMigration2())
        _autoMigrations.add(EngineMigration3())
        _autoMigrations.add(EngineMigration4())
        _autoMigrations.add(EngineMigration5())
        _autoMigrations.add(EngineMigration6())
        return _autoMigrations
    }

    /**
     * Each accessor reads its lazy field, so repeated calls return one shared DAO instance per
     * database object.
     */
    public override fun innocentPackageDao(): InnocentPackageDao = _innocentPackageDao.value

    public override fun hitRecordDao(): HitRecordDao = _hitRecordDao.value

    public override fun conditionDao(): ConditionDao = _conditionDao.value

    public override fun trustDao(): TrustDao = _trustDao.value

    public override fun androidAppDao(): AndroidAppDao = _androidAppDao.value

    public override fun guiltyPackageDao(): GuiltyPackageDao = _guiltyPackageDao.value

    public override fun characteristicDao(): CharacteristicDao = _characteristicDao.value

    public override fun traitDao(): TraitDao = _traitDao.value

    public override fun blackGrayDao(): BlackGrayDao = _blackGrayDao.value

    public override fun settingsDao(): SettingsDao = _settingsDao.value

    public override fun appInfoDao(): AppInfoDao = _appInfoDao.value

    /**
     * Adding a DAO means adding its lazy field, its accessor and its converter entry in
     * getRequiredTypeConverterClasses together.
     */
    public override fun riskTextDao(): RiskTextDao = _riskTextDao.value
}
