/*
 * Turns a size in bytes, kilobytes, megabytes or gigabytes into text with two decimals and a
 * binary unit suffix. Each non-byte unit is scaled to bytes by repeated factors of 1024.
 * formatBytes then picks the largest unit the value reaches. toString returns the text computed in
 * the constructor.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import java.text.DecimalFormat;

public class FileSize {

    public enum SizeUnit {
        B, KB, MB, GB;
    }

    private String text;

    public FileSize(double size) {
        this(size, SizeUnit.B);
    }

    public FileSize(double size, SizeUnit unit) {
        switch (unit) {
            case B:
                formatBytes(size);
                break;
            case KB:
                fromKilobytes(size);
                break;
            case MB:
                fromMegabytes(size);
                break;
            case GB:
                fromGigabytes(size);
                break;
        }
    }

    private void formatBytes(double total_bytes) {
        String unit_type;
        float size;

        // The thresholds are 1024, 1024 squared and 1024 cubed. For example, 1536 bytes gives
        // 1.50KB, and 2.5 MB becomes 2621440 bytes and then 2.50MB. Negative sizes stay in bytes.
        if (total_bytes < 1024) {
            unit_type = "B";
            size = (float) total_bytes;
        } else if (total_bytes < 1048576) {
            unit_type = "KB";
            size = (float) total_bytes / 1024;
        } else if (total_bytes < 1073741824) {
            unit_type = "MB";
            size = (float) total_bytes / 1048576;
        } else {
            unit_type = "GB";
            size = (float) total_bytes / 1073741824;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        String size_string = df.format(size);
        text = size_string + unit_type;
    }

    private void fromKilobytes(double total_kilobytes) {
        formatBytes(total_kilobytes * 1024);
    }

    private void fromMegabytes(double total_megabytes) {
        fromKilobytes(total_megabytes * 1024);
    }

    private void fromGigabytes(double total_gigabytes) {
        fromMegabytes(total_gigabytes * 1024);
    }

    @Override
    public String toString() {
        return text;
    }
}
