/*
 * Checks CredentialStore: a saved username and password pair loads back, an empty store loads as
 * null, and an old file in the shared Documents folder is taken over into app storage on load.
 */
package com.privatia.hsnotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadGivesThePairBack() {
        CredentialStore.save(ctx, "ann", "s3cret");
        assertArrayEquals(new String[]{"ann", "s3cret"}, CredentialStore.load(ctx));
    }

    @Test
    public void loadWithNothingSavedGivesNull() {
        // Robolectric gives each test fresh app storage, so nothing saved elsewhere is seen here.
        assertNull(CredentialStore.load(ctx));
    }

    @Test
    public void legacyFileInDocumentsIsMovedIntoAppStorage() throws Exception {
        File legacy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "HSNotify/hsnotify_credentials.txt");
        legacy.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(legacy)) {
            // The legacy file holds JSON with the username under "u" and the password under "p".
            w.write("{\"u\":\"bob\",\"p\":\"old\"}");
        }
        assertArrayEquals(new String[]{"bob", "old"}, CredentialStore.load(ctx));
        // Loading moves the file: the public copy is gone and one now exists in the app's files
        // directory.
        assertFalse(legacy.exists());
        assertTrue(new File(ctx.getFilesDir(), "hsnotify_credentials.txt").exists());
    }
}
