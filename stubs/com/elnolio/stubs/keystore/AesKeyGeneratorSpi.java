/*
 * STAND-IN (part of AndroidKeyStoreProvider): KeyGenerator "AES" of the "AndroidKeyStore"
 * provider. init(KeyGenParameterSpec) reads getKeystoreAlias()/getKeySize() by reflection;
 * generateKey() makes a random AES key (SecretKeySpec) and stores it under that alias in
 * InMemoryKeyStoreSpi. Other spec properties (purposes, modes, auth) are not enforced.
 */
package com.elnolio.stubs.keystore;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AesKeyGeneratorSpi extends KeyGeneratorSpi {
    private String alias;
    private int keyBits = 256;
    private SecureRandom random;

    /**
     * Android's keystore generator refuses this and the key-size overload without a
     * KeyGenParameterSpec, while this stub accepts both.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        checkSize(keysize);
        this.keyBits = keysize;
        this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        String newAlias;
        int size;
        try {
            Method aliasGetter = params.getClass().getMethod("getKeystoreAlias");
            Method sizeGetter = params.getClass().getMethod("getKeySize");
            newAlias = (String) aliasGetter.invoke(params);
            size = ((Number) sizeGetter.invoke(params)).intValue();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidAlgorithmParameterException(
                    "expected android.security.keystore.KeyGenParameterSpec, got " + params.getClass().getName(), e);
        }
        if (newAlias == null || newAlias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no keystore alias");
        }
        if (size < 0) {
            size = 256; // key size not set in the spec
        }
        try {
            checkSize(size);
        } catch (InvalidParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        this.alias = newAlias;
        this.keyBits = size;
        this.random = random;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] bytes = new byte[keyBits / 8];
        (random != null ? random : new SecureRandom()).nextBytes(bytes);
        // Android's keystore keys never expose their bytes (getEncoded gives null), while this
        // stub returns a SecretKeySpec holding them.
        SecretKey key = new SecretKeySpec(bytes, "AES");
        if (alias != null) {
            InMemoryKeyStoreSpi.store(alias, key);
        }
        return key;
    }

    private static void checkSize(int bits) {
        if (bits != 128 && bits != 192 && bits != 256) {
            throw new InvalidParameterException("unsupported AES key size: " + bits);
        }
    }
}
