// Stand-in for MMKV (com.tencent:mmkv): a key-value store kept in a properties file per id, written on every put.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {
    private static String sRootDir;

    private final File mFile;
    private final Properties mValues = new Properties();

    private MMKV(File file) {
        mFile = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                mValues.load(in);
            } catch (IOException ignored) {
                // an unreadable file starts empty
            }
        }
    }

    /** Sets the folder the stores live in (files/mmkv) and returns it. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        sRootDir = dir.getAbsolutePath();
        return sRootDir;
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (sRootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        // Each call builds a new object that reads the file afresh, unlike MMKV, which gives one
        // shared instance per id; two objects for one id here don't see each other's puts.
        return new MMKV(new File(sRootDir, mmapID));
    }

    public synchronized String getString(String key, String defaultValue) {
        return mValues.getProperty(key, defaultValue);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = mValues.getProperty(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public synchronized boolean putString(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.setProperty(key, value);
        }
        return save();
    }

    public synchronized boolean putBoolean(String key, boolean value) {
        mValues.setProperty(key, String.valueOf(value));
        return save();
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(mFile)) {
            mValues.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
