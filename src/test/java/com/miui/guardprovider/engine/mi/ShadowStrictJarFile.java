/*
 * Implements the native methods of android.util.jar.StrictJarFile with java.util.zip, so that v1
 * signature checks can run on the host. One static map holds every opened ZipFile and every entry
 * iterator under a number from an increasing counter, and the native methods pass that number back
 * and forth. nativeOpenJarFile returns a file handle, nativeStartIteration returns an iteration
 * handle over one file's entries, and nativeNextEntry walks the iteration. getZipInputStream finds
 * its ZipFile through the real object's nativeHandle field.
 */
package com.miui.guardprovider.engine.mi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's native zip library behind the hidden android.util.jar.StrictJarFile,
 * which Robolectric leaves unimplemented: its natives and its offset-based entry stream, done with
 * java.util.zip. PackageParser.collectCertificates reads v1 (JAR) signatures through it; the real
 * verifier code runs on top. Registered for all tests in robolectric.properties.
 */
@Implements(className = "android.util.jar.StrictJarFile", isInAndroidSdk = false)
public class ShadowStrictJarFile {
    /**
     * Starts at 1 and only grows, so a handle is never 0 and is never reused in a process.
     */
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    /**
     * Shared by all instances, and it holds both ZipFile and Iterator values, so each method casts
     * to the type its handle was made for.
     */
    private static final Map<Long, Object> sHandles = new ConcurrentHashMap<>();

    @RealObject private Object realObject;

    @Implementation
    protected static long nativeOpenJarFile(String name, int fd) throws IOException {
        // The file descriptor is ignored and the file is opened again by name.
        return put(new ZipFile(name));
    }

    @Implementation
    protected static long nativeStartIteration(long handle, String prefix) {
        List<ZipEntry> entries = new ArrayList<>();
        // Takes the entries whose names start with the prefix. An empty prefix matches every
        // entry.
        for (ZipEntry e : ((ZipFile) sHandles.get(handle)).stream().toList()) {
            if (e.getName().startsWith(prefix)) entries.add(e);
        }
        return put(entries.iterator());
    }

    @Implementation
    protected static ZipEntry nativeNextEntry(long iteration) {
        Iterator<?> it = (Iterator<?>) sHandles.get(iteration);
        if (it.hasNext()) return (ZipEntry) it.next();
        // An iteration is dropped from the map only once it has run out.
        sHandles.remove(iteration);
        return null;
    }

    @Implementation
    protected static ZipEntry nativeFindEntry(long handle, String name) {
        // ZipFile.getEntry returns null for a name that is not in the archive.
        return ((ZipFile) sHandles.get(handle)).getEntry(name);
    }

    @Implementation
    protected static void nativeClose(long handle) throws IOException {
        Object zip = sHandles.remove(handle);
        // Removing the handle first makes a second close of the same handle do nothing.
        if (zip != null) ((ZipFile) zip).close();
    }

    @Implementation
    protected InputStream getZipInputStream(ZipEntry ze) throws IOException {
        // nativeHandle holds the value returned by nativeOpenJarFile for this jar.
        long handle = ReflectionHelpers.getField(realObject, "nativeHandle");
        return ((ZipFile) sHandles.get(handle)).getInputStream(ze);
    }

    private static long put(Object o) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, o);
        return handle;
    }
}
