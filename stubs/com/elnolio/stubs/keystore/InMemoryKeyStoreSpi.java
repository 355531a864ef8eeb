/*
 * STAND-IN (part of AndroidKeyStoreProvider): the "AndroidKeyStore" KeyStore, secret keys kept in
 * one static in-memory map shared by all instances. No certificates, nothing written anywhere.
 */
package com.elnolio.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKey;

public final class InMemoryKeyStoreSpi extends KeyStoreSpi {
    private static final class Stored {
        final SecretKey key;
        final Date created = new Date();
        Stored(SecretKey key) { this.key = key; }
    }

    private static final Map<String, Stored> KEYS = new ConcurrentHashMap<>();

    /** Used by the key generator to keep a new key under its alias. */
    static void store(String alias, SecretKey key) {
        KEYS.put(alias, new Stored(key));
    }

    /**
     * Android's keystore returns a key object that hides its bytes, while this stub returns the
     * stored SecretKeySpec itself.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) {
        Stored s = KEYS.get(alias);
        return s == null ? null : s.key;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        Stored s = KEYS.get(alias);
        return s == null ? null : new KeyStore.SecretKeyEntry(s.key);
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
            throw new KeyStoreException("stand-in keystore holds secret keys only");
        }
        store(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
    }

    @Override
    public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
        return KEYS.containsKey(alias) && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry.class);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override
    public Certificate engineGetCertificate(String alias) { return null; }

    @Override
    public Date engineGetCreationDate(String alias) {
        Stored s = KEYS.get(alias);
        return s == null ? null : new Date(s.created.getTime());
    }

    /**
     * Android's keystore rejects a non-empty password here, while this stub ignores it.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("stand-in keystore holds secret keys only");
        }
        store(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("not supported by the stand-in keystore");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("not supported by the stand-in keystore");
    }

    @Override
    public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    @Override
    public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

    @Override
    public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override
    public int engineSize() { return KEYS.size(); }

    @Override
    public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override
    public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override
    public String engineGetCertificateAlias(Certificate cert) { return null; }

    /**
     * Android's keystore throws UnsupportedOperationException on store, while this stub does
     * nothing.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // Nothing to write: keys live in memory.
    }

    /**
     * Android's keystore rejects a non-null stream or password, while this stub ignores both.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // Nothing to read: keys live in memory.
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        // load(null) works; keys live in memory.
    }
}
