package com.miui.guardprovider.manager;

import android.util.jar.StrictJarFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * StrictJarFile reads APKs through native zip code Robolectric does not provide, so the platform's
 * v1 signature check (PackageParser.collectCertificates) finds no entries. This reads and verifies
 * the jar with java.util.jar instead.
 */
@Implements(value = StrictJarFile.class, isInAndroidSdk = false)
public class ShadowStrictJarFile {
    private JarFile jar;

    @Implementation
    protected void __constructor__(String name, FileDescriptor fd, boolean verify, boolean rollback)
            throws IOException {
        jar = new JarFile(name, verify);
    }

    @Implementation
    protected ZipEntry findEntry(String name) {
        return jar.getJarEntry(name);
    }

    @Implementation
    protected Iterator<ZipEntry> iterator() {
        return new ArrayList<ZipEntry>(Collections.list(jar.entries())).iterator();
    }

    @Implementation
    protected InputStream getInputStream(ZipEntry ze) throws IOException {
        return jar.getInputStream(ze);
    }

    @Implementation
    protected Certificate[][] getCertificateChains(ZipEntry ze) {
        CodeSigner[] signers = ((JarEntry) ze).getCodeSigners();
        if (signers == null) {
            return null;
        }
        Certificate[][] chains = new Certificate[signers.length][];
        for (int i = 0; i < signers.length; i++) {
            chains[i] = signers[i].getSignerCertPath().getCertificates().toArray(new Certificate[0]);
        }
        return chains;
    }

    @Implementation
    protected void close() throws IOException {
        jar.close();
    }
}
