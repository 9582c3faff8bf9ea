/*
 * Builds per-session folder paths under java.io.tmpdir/sdk_sessions and reads or writes whole
 * files as UTF-8 text. Failures never throw: a read gives null and a write logs a line. Tests move
 * every session file by redirecting java.io.tmpdir.
 */
package com.cyvazo.sdk.smartlook.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Session files live in the SDK's own folder of the app's cache directory, which Android publishes
 * as java.io.tmpdir.
 */
public final class FileUtils {

    private static final String SDK_DIR = "sdk_sessions";

    private FileUtils() {
    }

    /**
     * Example: subDir "/video_images/0/" gives "<root>/<sessionId>/video_images/0/", created when
     * missing.
     */
    public static String getSessionDir(String subDir, String sessionId) {
        File dir = new File(new File(System.getProperty("java.io.tmpdir"), SDK_DIR), sessionId + subDir);
        // The result of mkdirs is ignored, so if the folder can't be created the path is still
        // returned and later reads or writes fail.
        dir.mkdirs();
        // The trailing slash lets callers append a file name directly.
        return dir.getPath() + "/";
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFile(String path) {
        try {
            // The whole file is read at once, and bytes that are not valid UTF-8 become
            // replacement characters.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(String content, String path) {
        try {
            // An existing file is replaced. A missing parent folder makes the write fail, and the
            // failure is only logged.
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.log("FileUtils", "Writing " + path + " failed: " + e);
        }
    }
}
