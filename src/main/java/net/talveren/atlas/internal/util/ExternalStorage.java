/*
 * Reads and writes small UTF-8 text files in one folder under external storage, fixed at
 * construction. Failures are logged through GLog and turned into null or false rather than thrown.
 */
package net.talveren.atlas.internal.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A folder of the given name under the external storage directory.
 */
public class ExternalStorage {

    private static final String TAG = "ExternalStorage";
    private final File mDir;

    public ExternalStorage(String dirName) {
        mDir = new File(Environment.getExternalStorageDirectory(), dirName);
    }

    public boolean fileExists(String fileName) {
        return new File(mDir, fileName).exists();
    }

    /**
     * At most maxChars characters of the file, or null when it can't be read.
     */
    public String readFile(String fileName, int maxChars) {
        // maxChars sizes the buffer whatever the file length, so it must not be negative; zero
        // gives an empty string once the file opens.
        char[] buffer = new char[maxChars];
        int length = 0;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(mDir, fileName)), StandardCharsets.UTF_8)) {
            int read;
            // read may return fewer characters than asked, so this loops until the buffer is full
            // or the file ends; a 25-character file with maxChars 10 yields its first 10.
            while (length < maxChars && (read = reader.read(buffer, length, maxChars - length)) != -1) {
                length += read;
            }
        } catch (IOException e) {
            GLog.w(TAG, e.getMessage());
            return null;
        }
        return new String(buffer, 0, length);
    }

    /**
     * Creates the folder when needed. True once the text is written.
     */
    public boolean writeToFile(String fileName, String text) {
        // This also fails when mDir exists as a plain file, since neither check then passes.
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            GLog.w(TAG, "failed to create " + mDir);
            return false;
        }
        // FileOutputStream replaces any earlier content of the file.
        try (OutputStream out = new FileOutputStream(new File(mDir, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            GLog.w(TAG, e.getMessage());
            return false;
        }
        return true;
    }
}
