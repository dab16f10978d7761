package io.github.pritavio.torrent;

/**
 * A file's download link and the cookie that must go with it. Not valid when no source gave one.
 */
public class DownloadLink {
    public String url;
    public String cookie;
    public boolean valid;
}
