package io.github.pritavio.torrent;

import java.util.Locale;

/**
 * One file of a torrent. The hash and the index find it again on the torrent service.
 */
public class TorrentFile {
    public final String hash;
    public final int index;
    public final String name;
    public final long size;

    public TorrentFile(String hash, int index, String name, long size) {
        this.hash = hash;
        this.index = index;
        this.name = name;
        this.size = size;
    }

    /**
     * Example: 1572864 gives "1.5 MB", and 512 gives "512 B".
     */
    public String getSizeText() {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return size + " B";
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
