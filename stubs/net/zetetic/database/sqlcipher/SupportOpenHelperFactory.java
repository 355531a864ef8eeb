/*
 * STAND-IN for SQLCipher's SupportOpenHelperFactory (the real one needs Android natives that
 * cannot load on this JVM). NO ENCRYPTION HERE: the passphrase is accepted and ignored, and every
 * call is handed on to androidx.sqlite's plain FrameworkSQLiteOpenHelperFactory.
 * Only what DatabaseEncryptor calls: the (byte[]) constructor and Factory.create().
 */
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    public SupportOpenHelperFactory(byte[] password) {
        // Passphrase ignored: the stand-in database is not encrypted.
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
