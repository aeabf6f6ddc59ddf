/*
 * Keeps one process-wide traffic counter for the current connection, reached through
 * getStatisticData. start resets the counts and takes the start time, the add methods accumulate,
 * and readers poll the totals and the elapsed time. Every method that touches the state is
 * synchronized on the DataTransferStats instance, so counts added on relay threads and read on the
 * UI thread stay consistent. Two helpers turn byte counts and milliseconds into display text.
 */
package soldavik.javacodez.openvpn;

import android.os.SystemClock;

import java.util.Locale;

public class StatisticGraphData {
    private static final StatisticGraphData data = new StatisticGraphData();
    private final DataTransferStats dataTransferStats = new DataTransferStats();

    public static StatisticGraphData getStatisticData() {
        return data;
    }

    public DataTransferStats getDataTransferStats() {
        return dataTransferStats;
    }

    // traffic of the running connection, counted from its start
    public static class DataTransferStats {
        private long bytesSent, bytesReceived, startTime;
        private boolean connected;

        public synchronized void start() {
            bytesSent = bytesReceived = 0;
            // elapsedRealtime is monotonic and keeps counting through deep sleep, so changing the
            // wall clock does not change the elapsed time.
            startTime = SystemClock.elapsedRealtime();
            connected = true;
        }

        public synchronized void stop() {
            // The counts and the start time are kept, so totals stay readable after a disconnect
            // while getElapsedTime goes on counting from the same start.
            connected = false;
        }

        public synchronized void addBytesSent(long bytes) {
            bytesSent += bytes;
        }

        public synchronized void addBytesReceived(long bytes) {
            bytesReceived += bytes;
        }

        public synchronized long getBytesSent() {
            return bytesSent;
        }

        public synchronized long getBytesReceived() {
            return bytesReceived;
        }

        public synchronized boolean isConnected() {
            return connected;
        }

        public synchronized long getElapsedTime() {
            return SystemClock.elapsedRealtime() - startTime;
        }

        public String byteCountToDisplaySize(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // The exponent is the number of whole unit steps; for example 1536 bytes in binary
            // mode gives log(1536)/log(1024) ≈ 1.06, so exp is 1, the prefix is "Ki" and the text
            // is "1.5 KiB", while 1500 in SI mode gives "1.5 kB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }

        public String elapsedTimeToDisplay(long millis) {
            long seconds = millis / 1000;
            // For example 3725000 ms is 3725 s and prints "[01h:02m:05s]"; hours do not wrap, so
            // 90000 s prints 25 hours.
            return String.format(Locale.US, "[%02dh:%02dm:%02ds]", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
