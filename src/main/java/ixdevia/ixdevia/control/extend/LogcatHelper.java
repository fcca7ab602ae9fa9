/*
 * Manages on-device log files in one directory. It captures system logcat output or an SDK file
 * logger into timestamped c_*.txt files, prunes older logs before each new capture, and packs the
 * current logs into a zip. listLogs supplies the filtered, sorted list that both pruning and
 * zipping rely on.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.BSLog;
import com.cylara.utils.FileLogger;
import com.cylara.utils.Log2;
import com.cylara.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LogcatHelper {
    /**
     * Second-resolution pattern without a year, shared by log file names and zip names.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MM-dd_HH-mm-ss");

    /**
     * Returns null when the directory cannot be listed, holds no matching logs, or zipping reports
     * failure; otherwise the zip sits in the log directory beside the logs it contains.
     */
    public static File zipLogs() {
        File logDir = new File(AcsConfig.getLogDir());
        File[] logs = listLogs(logDir);
        if (logs != null && logs.length > 0) {
            File outputZip = new File(logDir, TIMESTAMP_FORMAT.format(new Date()) + ".zip");
            boolean success = new ZipUtils().zipFiles(logs, outputZip);
            if (success) {
                return outputZip;
            }
        }
        return null;
    }

    private static File[] listLogs(File logDir) {
        File[] logFiles = logDir.listFiles(new LogFileFilter());
        // Sorting is skipped for zero or one file, and a null result from listFiles is passed
        // straight through to callers.
        if (logFiles != null && logFiles.length > 1) {
            Arrays.sort(logFiles, new NewestFirstComparator());
        }
        return logFiles;
    }

    private static void deleteOldFiles(File logDir) {
        File[] oldFiles = logDir.listFiles(new ZipFileFilter());
        if (oldFiles != null && oldFiles.length > 0) {
            for (File file : oldFiles) {
                file.delete();
            }
        }
    }

    public static void startLogcat(File logDir, boolean clearBuffer) {
        try {
            deleteExtraLogs(logDir);
            deleteOldFiles(logDir);
            if (clearBuffer) {
                // The path is single-quoted because the command runs through a shell.
                String cmd = "logcat -c && logcat -f '" + newLogFileName(logDir).replace("'", "'\\''") + "'";
                Log2.info("LogcatHelper", cmd);
                Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            } else {
                String cmd = "logcat -f " + newLogFileName(logDir);
                Log2.info("LogcatHelper", cmd);
                // This form runs logcat without a shell, and neither branch keeps the returned
                // Process, so the capture keeps running after the method returns.
                Runtime.getRuntime().exec(cmd);
            }
        } catch (IOException e) {
            Log2.error("LogcatHelper", e.toString());
            e.printStackTrace();
        }
    }

    // Keeps only the first three files of the sorted list.
    private static void deleteExtraLogs(File logDir) {
        // Which files survive depends on the NewestFirstComparator ordering. Delete results are ignored.
        File[] logFiles = listLogs(logDir);
        if (logFiles != null && logFiles.length > 3) {
            // Walks from the end down to index 3; with five files it deletes indices 4 and 3.
            for (int i = logFiles.length - 1; i >= 3; i--) {
                File logFile = logFiles[i];
                logFile.delete();
                Log2.info("LogcatHelper", "delete: " + logFile.getAbsolutePath());
            }
        }
    }

    public static void startFileLogger(File logDir) {
        deleteExtraLogs(logDir);
        deleteOldFiles(logDir);
        FileLogger logger = new FileLogger(newLogFileName(logDir), 0L, JniNative.getCipher());
        BSLog.setup(logger);
    }

    private static String newLogFileName(File logDir) {
        return String.format("%s/c_%s.txt", logDir.getAbsolutePath(), TIMESTAMP_FORMAT.format(new Date()));
    }

}
