/*
 * Collects timestamped positions in memory and writes them as CSV lines: the time, then the x and
 * y pixel coordinates at zoom 22 from MercatorProjection. writeWithHeader replaces the file with
 * the header and all entries. appendLastEntry adds only the newest entry, so the usual order is
 * one full write followed by appends.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 紀錄資料最後輸出為 CSV
 */
class TrackLogger {

    /**
     * A 12-hour clock with no AM/PM marker, so 01:00 and 13:00 print alike.
     */
    String timeFormat = "hh:mm:ss.SSS";

    void addEntry(double lng, double lat) {
        entries.add(new LogEntry(lng, lat));

    }


    void clear() {
        entries.clear();
    }

    /**
     * 寫入紀錄
     */
    void writeWithHeader(File file, String header) {
        StringBuilder s = new StringBuilder(header + "\r\n");

        for (LogEntry e : this.entries) {
            s.append(e.toCsvLine(this.timeFormat));
        }

        try {
            // Deleting first means the file holds only this output, even though the stream opens
            // in append mode. Errors are swallowed, so the caller cannot tell whether anything was
            // written; bytes use the platform default charset.
            file.delete();
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.write(s.toString().getBytes());
            } finally {
                output.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * 將上次紀錄加入到檔尾
     *
     * @param file 輸出檔案
     */
    void appendLastEntry(File file) {
        StringBuilder s = new StringBuilder();

        // With no entries nothing is written, but the file is still opened and created if absent.
        if (this.entries.size() > 0) {
            s.append(this.entries.get(this.entries.size() - 1).toCsvLine(this.timeFormat));
        }
        try {
            FileOutputStream output = new FileOutputStream(file, true); //true : append mode
            try {
                output.write(s.toString().getBytes());
            } finally {
                output.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    class LogEntry {
        final long timestamp;
        final double latitude;
        final double longitude;


        /**
         * The time is taken at creation, and NaN coordinates are logged as 0.0.
         */
        LogEntry(double longitude, double latitude) {
            this.timestamp = System.currentTimeMillis();
            if (Double.isNaN(longitude)) {
                longitude = 0.0;
            }
            if (Double.isNaN(latitude)) {
                latitude = 0.0;
            }
            this.longitude = longitude;
            this.latitude = latitude;
        }

        StringBuilder toCsvLine(String timeFormat) {
            // A new formatter on each call, using the default time zone.
            DateFormat df = new SimpleDateFormat(timeFormat);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.timestamp);

            String s = df.format(calendar.getTime());

            // Lines end in CRLF to match the header line.
            s += "," + Double.toString(MercatorProjection.longitudeToPixelX(this.longitude, 22.0F)) + "," + Double.toString(MercatorProjection.latitudeToPixelY(this.latitude, 22.0F)) + "\r\n";

            return new StringBuilder(s);
        }
    }

    private List<LogEntry> entries = new ArrayList<LogEntry>();
}
