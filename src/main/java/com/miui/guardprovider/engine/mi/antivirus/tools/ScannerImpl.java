/*
 * Looks up an APK file in a local SQLite threat list and reports what kind of threat it is.
 * scanApk accepts only paths ending in .apk and, while holding a lock on the database helper,
 * calls findInBWList. That method reads the package name and version code through reflection on
 * the platform package parser, then queries the rows stored for that package. It filters those
 * rows by version, by the MD5 of the signing certificates and, where a row has one, by the MD5 of
 * the whole file. The reflective handles are resolved once, in the constructor.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.miui.common.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

class ScannerImpl implements Scanner {
    private final static String TAG = ScannerImpl.class.getSimpleName();
    private final static boolean DEBUG = false;
    private final static String DEFAULT_LANGUAGE = "en_US";

    private Context mContext;
    private AntivirusDBHelper mDbHelper;

    /**
     * Set by initializeClassAndMethod; findInBWList does nothing and returns null unless all three
     * of these handles are non-null.
     */
    private Class mPackageParserCls;
    private Constructor mPackageParserConstructor;
    private Method mParsePackageLiteMtd;

    private Object mPackageParser;

    /**
     * Reflection is resolved here and only once; a failure is just printed, so the scanner still
     * builds but never reports a match.
     */
    public ScannerImpl(Context context, AntivirusDBHelper dbHelper) {
        mContext = context;
        mDbHelper = dbHelper;
        initializeClassAndMethod();
    }

    @Override
    public ScanResult scanApk(String sourceDir, int flags) {
        ScanResult result = new ScanResult();
        result.mThreatType = ThreatInfo.TYPE_UNKNOWN;

        if (sourceDir.endsWith(".apk")) {
            ThreatInfo tInfo;
            // The lookup closes the shared database, so it runs alone with the helper's other users.
            synchronized (mDbHelper) {
                tInfo = findInBWList(sourceDir);
            }

            // When there is no match, the type stays TYPE_UNKNOWN.
            if (tInfo != null) {
                result.mThreatInfo = tInfo;
                result.mThreatType = tInfo.mType;
            }
        }

        return result;
    }

    /**
     * Before LOLLIPOP, parsePackageLite takes a String path and the parser constructor takes a
     * String; from LOLLIPOP on, they take a File and no arguments. If a lookup fails, the handles
     * it has not yet reached stay null.
     */
    private void initializeClassAndMethod() {
        try {
            mPackageParserCls = Class.forName("android.content.pm.PackageParser");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mParsePackageLiteMtd = mPackageParserCls.getDeclaredMethod("parsePackageLite",
                        String.class, Integer.TYPE);
                mPackageParserConstructor = mPackageParserCls.getConstructor(String.class);
            } else {
                mParsePackageLiteMtd = mPackageParserCls.getDeclaredMethod("parsePackageLite",
                        File.class, Integer.TYPE);
                mPackageParserConstructor = mPackageParserCls.getConstructor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the constructor form chosen in initializeClassAndMethod and returns null if
     * instantiation throws.
     */
    private Object getPackageParserInstance(String path) {
        Object packageParser = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                packageParser = mPackageParserConstructor.newInstance(path);
            } else {
                packageParser = mPackageParserConstructor.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageParser;
    }

    /**
     * Invoked with a null receiver, so it is called as a static method, with flags 0. Any
     * exception gives null, which findInBWList treats as no match.
     */
    private Object getPackageLiteInstance(String path) {
        Object packageLite = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                packageLite = mParsePackageLiteMtd.invoke(null, path, 0);
            } else {
                packageLite = mParsePackageLiteMtd.invoke(null, new File(path), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageLite;
    }

    /**
     * Only on LOLLIPOP and later is the APK path written into the package, through the
     * baseCodePath field; on older releases only the name is set.
     */
    private PackageParser.Package getPackage(String packageName, String path) {
        PackageParser.Package pkg = new PackageParser.Package(packageName);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pkg.getClass().getDeclaredField("baseCodePath").set(pkg, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pkg;
    }

    /**
     * The do/while(false) block lets each break jump straight to the finally block, so the
     * database and cursor are closed on every exit. tInfo stays null until some row passes the
     * version, certificate and file checks.
     */
    private ThreatInfo findInBWList(String sourceDir) {
        ThreatInfo tInfo = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        if (mPackageParserCls != null && mPackageParserConstructor != null && mParsePackageLiteMtd != null) {
            do {
                try {
                    // Locale.toString gives keys such as "en_US", which are used to pick the text
                    // block from the description JSON.
                    String language = Locale.getDefault().toString();
                    PackageLiteWithCertificates pkgLiteSig = new PackageLiteWithCertificates();
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    Display d = wm.getDefaultDisplay();
                    d.getMetrics(metrics);

                    Object packageLite = getPackageLiteInstance(sourceDir);
                    // Unreadable or unparsable APKs stop here, before the database is opened.
                    if (packageLite == null) break;

                    pkgLiteSig.mPackageName = (String)packageLite.getClass().getDeclaredField(
                            "packageName").get(packageLite);
                    pkgLiteSig.mVersion = packageLite.getClass().getDeclaredField(
                            "versionCode").getInt(packageLite);

                    String selection = "package=?";
                    String[] selectionArgs = new String[] { pkgLiteSig.mPackageName };
                    // A package may have several rows, for example one per version or per signer,
                    // and all of them are fetched.
                    db = mDbHelper.getReadableDatabase();
                    cursor = db.query("antivirus_db", null, selection, selectionArgs, null, null, null, null);
                    // moveToFirst is false when the package has no rows, and then no certificate
                    // work is done.
                    if (cursor != null && cursor.moveToFirst()) {
                        try {
                            Object packageParser = getPackageParserInstance(sourceDir);
                            PackageParser.Package pkg = getPackage(pkgLiteSig.mPackageName, sourceDir);

                            // collectCertificates is expected to fill pkg.mSigningDetails, which
                            // is checked next.
                            mPackageParserCls.getDeclaredMethod("collectCertificates",
                                    Class.forName("android.content.pm.PackageParser$Package"), Boolean.TYPE)
                                    .invoke(null, pkg, false);

                            // This break leaves the outer block because the inner do/while has not
                            // started yet, so an APK without signatures ends the lookup.
                            if (pkg.mSigningDetails.signatures == null) break;
                            pkgLiteSig.mCertificatesMd5 = getMd5InHexOfSignatures(pkg.mSigningDetails.signatures);

                            if (pkgLiteSig.mCertificatesMd5 == null) break;
                            int dbVersion;
                            String dbCertificatesMd5;
                            String dbFileMd5;

                            // The rows are scanned in cursor order, and continue moves on to the
                            // next row.
                            do {
                                dbVersion = cursor.getInt(cursor.getColumnIndex("version"));
                                // A row version of 0 or less matches any version. A row with
                                // version 56 skips an APK whose versionCode is 57, while a row
                                // with version 0 still applies to it.
                                if (dbVersion > 0 && dbVersion != pkgLiteSig.mVersion) continue;

                                dbCertificatesMd5 = cursor.getString(cursor.getColumnIndex("signatures"));
                                // The comparison is an exact string match on the "|"-joined hex
                                // digests, so the order of the signatures matters.
                                if (dbCertificatesMd5 == null || !dbCertificatesMd5.equals(pkgLiteSig.mCertificatesMd5)) continue;

                                dbFileMd5 = cursor.getString(cursor.getColumnIndex("md5"));
                                // A row with no file MD5 matches on version and certificates
                                // alone.
                                if (!TextUtils.isEmpty(dbFileMd5)) {
                                    // The file is hashed at most once per lookup, and only when a
                                    // row needs it; later rows reuse the cached value.
                                    if (pkgLiteSig.mFileMd5 == null) {
                                        pkgLiteSig.mFileMd5 = getFileMd5InHex(sourceDir);
                                        // If the file cannot be hashed, the row loop ends.
                                        if (pkgLiteSig.mFileMd5 == null) break;
                                    }

                                    if (!dbFileMd5.equals(pkgLiteSig.mFileMd5)) continue;
                                }

                                tInfo = new ThreatInfo();
                                tInfo.mPackageName = pkgLiteSig.mPackageName;
                                tInfo.mVersionCode = pkgLiteSig.mVersion;
                                tInfo.mType = cursor.getInt(cursor.getColumnIndex("type"));

                                // Rows typed unknown (0) or none (1) do not end the search.
                                if (tInfo.mType == ThreatInfo.TYPE_UNKNOWN ||
                                        tInfo.mType == ThreatInfo.TYPE_NONE) {
                                    Log.d(TAG, "unknown or safe apk");
                                    continue;
                                }

                                tInfo.mThreatName = cursor.getString(cursor.getColumnIndex("virus_name"));
                                String dbDescription = cursor.getString(cursor.getColumnIndex("description"));
                                if (TextUtils.isEmpty(dbDescription)) {
                                    Log.d(TAG, "description empty");
                                    continue;
                                }

                                // description is a JSON object keyed by locale, falling back to the default language
                                JSONObject jsonObject = new JSONObject(dbDescription);
                                JSONObject languageObject = jsonObject.optJSONObject(language);
                                if (languageObject == null) languageObject = jsonObject.optJSONObject(DEFAULT_LANGUAGE);
                                // If there is neither a locale block nor an en_US block, the
                                // search moves on to the next row.
                                if (languageObject == null) continue;

                                // optString returns "" when a key is missing, so these fields are
                                // never null here.
                                tInfo.mDescription = languageObject.optString("description");
                                tInfo.mAdvice = languageObject.optString("advice");
                                // A full match ends the lookup, so a later row cannot replace it.
                                break;
                            } while(cursor.moveToNext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every break as well as after exceptions.
                    IOUtils.closeQuietly(db);
                    IOUtils.closeQuietly(cursor);
                }
            } while (false);
        }

        return tInfo;
    }

    /**
     * Each signature is hashed separately and the hex digests are joined with "|". Two
     * certificates give "<32 hex>|<32 hex>", and an empty array gives "".
     */
    private String getMd5InHexOfSignatures(Signature[] signatures) {
        String[] mds = new String[signatures.length];

        for (int i = 0; i < signatures.length; i++) {
            mds[i] = getStringMd5InHex(signatures[i].toByteArray());
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mds.length; i++) {
            if (i != 0) sb.append("|");
            sb.append(mds[i]);
        }

        return sb.toString();
    }

    /**
     * Returns the MD5 as 32 uppercase hex characters (16 bytes, 2 characters each), or null if
     * hashing throws.
     */
    private String getStringMd5InHex(byte[] data) {
        String sDigest = null;

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(data, 0, data.length);
            byte[] digest = digester.digest();
            sDigest = bytes2HexString(digest);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDigest;
    }

    /**
     * Each byte becomes two characters, high nibble first. The & 0x0F is needed because >>
     * sign-extends negative bytes: for 0xAF (-81), -81 >> 4 is -6, and -6 & 0x0F is 10, giving
     * 'A'; -81 & 0x0F is 15, giving 'F'; the result is "AF".
     */
    private String bytes2HexString(byte[] ib) {
        byte[] ob = new byte[ib.length * 2];

        for (int i = 0; i < ib.length; i++) {
            ob[i * 2] = char2Hex((ib[i] >> 4) & 0x0F);
            ob[i * 2 + 1] = char2Hex(ib[i] & 0x0F);
        }

        return new String(ob);
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; inputs outside 0-15 produce other characters.
     */
    private byte char2Hex(int c) {
        if (c < 10) {
            return (byte) ('0' + c);
        } else {
            return (byte) ('A' + c - 10);
        }
    }

    /**
     * Reads the file in 8192-byte chunks and returns null if opening or reading fails.
     */
    private String getFileMd5InHex(String path) {
        FileInputStream fin = null;
        byte[] digest = null;

        try {
            do {
                try {
                    MessageDigest digester = MessageDigest.getInstance("MD5");
                    byte[] buf = new byte[8192];
                    int count;

                    fin = new FileInputStream(path);
                    // The loop stops when read returns -1 at end of file.
                    while ((count = fin.read(buf)) > 0) {
                        digester.update(buf, 0, count);
                    }

                    digest = digester.digest();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (false);
        } finally {
            IOUtils.closeQuietly(fin);
        }

        return (digest != null) ? bytes2HexString(digest) : null;
    }

    /**
     * Collects what is known about the APK being scanned; mFileMd5 stays null until a row asks for
     * a file hash.
     */
    private static class PackageLiteWithCertificates {
        public String mPackageName;
        public int mVersion;
        public String mCertificatesMd5;
        public String mFileMd5;
        public String mPath;
    }

    /**
     * just for test only
     */
    public void testChar2Hex() {
        StringBuilder sb = new StringBuilder();
        sb.append("testChar2Hex():\n");
        for (int i = -1; i <= 128; i++) {
            sb.append(i).append(':').append((char) char2Hex(i)).append('\n');
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * just for test only
     */
    public void testBytes2HexString() {
        StringBuilder sb = new StringBuilder();
        sb.append("testBytes2HexString():\n");

        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo pkgInfos = packageManager.getPackageInfo("com.android.updater",
                    PackageManager.GET_SIGNATURES);

            byte[] bytes = pkgInfos.signatures[0].toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.valueOf(bytes[i]));
            }
            sb.append('\n');

            sb.append(bytes2HexString(bytes));
            sb.append('\n');
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, sb.toString());
    }

    /**
     * just for test only
     */
    public void testGetFileMd5InHex() {
        StringBuilder sb = new StringBuilder();
        sb.append("testGetFileMd5InHex():\n");

        try {
            File dir = new File("/system/xbin/");
            File[] files = dir.listFiles();

            for (File file : files) {
                if (file.isFile()) {
                    String filename = file.getAbsolutePath();
                    sb.append(filename).append(':').append(getFileMd5InHex(filename)).append('\n');
                }
            }
        } catch (Exception e) {
        }

        Log.d(TAG, sb.toString());
    }
}
