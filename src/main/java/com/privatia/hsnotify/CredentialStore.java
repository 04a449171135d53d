/*
 * Saves and loads one username and password pair as a JSON object with keys "u" and "p", kept in
 * the app's private files directory. An older copy may sit in an HSNotify folder under the public
 * Documents directory. load falls back to that copy when the private file is missing. It then
 * calls save, which writes the private file and deletes the public copy, so the pair moves over on
 * that first load. Errors are printed and swallowed: save gives no signal and load returns null.
 */
package com.privatia.hsnotify;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class CredentialStore {
    private static final String FILENAME = "hsnotify_credentials.txt";
    private static final String FOLDER = "HSNotify";

    private static File getFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILENAME);
    }

    private static File getLegacyFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FOLDER);
        return new File(dir, FILENAME);
    }

    /**
     * An empty file makes read return -1 or 0, so this yields null. A missing "u" or "p" key
     * throws, and load's catch turns that into null.
     */
    private static String[] read(File file) throws Exception {
        FileReader reader = new FileReader(file);
        char[] buf = new char[1024];
        int len = reader.read(buf);
        reader.close();
        if (len > 0) {
            JSONObject json = new JSONObject(new String(buf, 0, len));
            return new String[]{ json.getString("u"), json.getString("p") };
        }
        return null;
    }

    public static void save(Context ctx, String username, String password) {
        try {
            JSONObject json = new JSONObject();
            json.put("u", username);
            json.put("p", password);
            FileWriter writer = new FileWriter(getFile(ctx));
            writer.write(json.toString());
            writer.close();
            // Reached only after the private write succeeded; if writing throws, the legacy copy
            // is left in place.
            File legacy = getLegacyFile();
            if (legacy.exists()) legacy.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns [username, password] or null */
    public static String[] load(Context ctx) {
        try {
            File file = getFile(ctx);
            if (!file.exists()) {
                File legacy = getLegacyFile();
                if (!legacy.exists()) return null;
                String[] creds = read(legacy);
                if (creds != null) {
                    // A null result from an empty legacy file is returned without saving, so the
                    // legacy file stays.
                    save(ctx, creds[0], creds[1]);
                }
                return creds;
            }
            return read(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
