/*
 * Keeps a persistent device identifier as a UUID string in a file named undi inside an atlas
 * folder on external storage. init reads and checks the stored value. When it is absent or not a
 * valid UUID, init generates a new one and writes it, throwing IOException if the write fails.
 * After a successful init, isReady is true and getUndi returns the value; before it, getUndi
 * returns null.
 */
package net.talveren.atlas.internal.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.UUID;

import net.talveren.atlas.AtlasError;

public class DeviceInfoSource {

    private static final String TAG = "DeviceInfoSource";
    private static String sUndi;
    private static ExternalStorage sStorage;

    public static final String ATLAS_DIRNAME = "atlas";
    public static final String UNDI_FILENAME = "undi";
    /**
     * Length of a UUID's text form: 32 hex digits plus 4 hyphens.
     */
    public static final int UNDI_LENGTH = 36;

    public static void init() throws IllegalStateException, IOException, AtlasError {
        sStorage = new ExternalStorage(ATLAS_DIRNAME);

        if (!fetchUndi()) {
            String undi = generateUndi();
            if (!saveUndi(undi)) {
                throw new IOException("save undi to external storage failed");
            }
        }
    }

    public static boolean isReady() {
        return sUndi != null;
    }

    public static String getUndi() {
        return sUndi;
    }

    // private

    private static boolean fetchUndi() {
        // Reports success whenever sUndi is set after the read. Because sUndi is static, a value
        // set by an earlier init also counts, even if the file now holds something invalid.
        boolean result = false;
        if (sStorage != null && sStorage.fileExists(UNDI_FILENAME)) {
            String undi = sStorage.readFile(UNDI_FILENAME, UNDI_LENGTH);

            if (verifyUndi(undi)) {
                sUndi = undi;
            }

            if (sUndi != null) {
                result = true;
            }
        }

        return result;
    }

    private static boolean saveUndi(@NonNull String undi) {
        boolean result;

        if (sStorage == null) {
            result = false;
        } else {
            result = sStorage.writeToFile(UNDI_FILENAME, undi);
            if (result) {
                sUndi = undi;
            }
        }

        return result;
    }

    /**
     * Accepts anything UUID.fromString parses, and a null from the file read is rejected through
     * the caught NullPointerException.
     */
    private static boolean verifyUndi(@NonNull String undi) {
        boolean result;
        try {
            //noinspection ResultOfMethodCallIgnored
            UUID.fromString(undi);
            result = true;
        } catch (NullPointerException | IllegalArgumentException e) {
            result = false;
        }
        return result;
    }

    /**
     * Upper-cased, so a freshly generated id is the 36-character UUID form with its hex letters in
     * capitals.
     */
    @NonNull
    private static String generateUndi() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().toUpperCase();
    }

}
