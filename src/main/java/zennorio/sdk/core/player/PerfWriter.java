/*
 * Records timing samples: static helpers stamp ClockSync's synced time into an AcsPerf tick array,
 * and an instance writes each finished sample as a text line to a file that open creates and close
 * releases.
 */
package zennorio.sdk.core.player;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Log2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import acs.client.sdk.rtsa.ClockSync;

/**
 * Writes one line per AcsPerf to perf_video.txt in the log directory. The stream is null until
 * open succeeds and again after close.
 */
public final class PerfWriter {
    private OutputStream stream;

    /**
     * Fills ticks[startIndex] through ticks[8] with one timestamp; startIndex 6 sets indices 6, 7
     * and 8, while 9 or more sets nothing.
     */
    public static void fillTicks(AcsStatistic.AcsPerf acsPerf, int startIndex) {
        long ts = ClockSync.getSyncedTime();
        for (int i = startIndex; i < 9; i++) {
            acsPerf.ticks[i] = ts;
        }
    }

    public void open(int param) {
        // Only mode 2 opens a file; any other value leaves the stream as it was.
        if (param == 2) {
            try {
                File perfFile = new File(AcsConfig.getLogDir(), "perf_video.txt");
                if (perfFile.exists()) {
                    perfFile.delete();
                }
                this.stream = new FileOutputStream(perfFile);
                Log2.info("PerfWriter", "open(" + perfFile.getAbsolutePath() + ")");
            } catch (Exception ex) {
                Log2.error("PerfWriter", ex.toString());
                ex.printStackTrace();
            }
        }
    }

    public void writePerf(AcsStatistic.AcsPerf acsPerf) {
        OutputStream os = this.stream;
        if (os != null) {
            try {
                String line = acsPerf.toString() + "\n";
                // Encodes with the platform default charset, one line per sample.
                os.write(line.getBytes());
            } catch (Exception e) {
                Log2.error("PerfWriter", e.toString());
                e.printStackTrace();
                this.close();
            }
        }
    }

    public static void stampTick(AcsStatistic.AcsPerf acsPerf, int index) {
        long ts = ClockSync.getSyncedTime();
        acsPerf.ticks[index] = ts;
    }

    public void close() {
        FileUtils.closeQuietly(this.stream);
        // With the field nulled, writePerf skips until open runs again.
        this.stream = null;
    }
}
