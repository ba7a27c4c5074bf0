package com.dorteza.animex.android.episodes.list.models;

/**
 * One playable or downloadable link of a server group. Plain public fields, so an Episode that
 * holds these can be written to and read back from JSON by Gson.
 */
public class StreamSource {
    /** The link given by the server: the hosting page for extracted links. */
    public String pageUrl;
    /** The same server link, read back when a download link has to be resolved again. */
    public String originalUrl;
    /** The direct video link, or null when only the page can be played. */
    public String directUrl;
    /** The link handed to players and downloads: the direct link when there is one. */
    public String url;
    /** Quality text as given, for example "720p", "Normal" or "unknown". */
    public String quality;
    public String resolution;
    /** Text of the quality button. */
    public String label;
    /** Cookie the host needs for the direct link, or null. */
    public String cookie;
    /** The server asks to play this link in the embedded player. */
    public boolean preferEmbed;
    /** No direct link: watching opens the embedded player. */
    public boolean embedOnly;
    /** No direct link: download and hand-off options are hidden. */
    public boolean streamOnly;
    public boolean blockAds;

    /**
     * A direct link from the server's own list: no embed preference, and ads blocked if it is
     * ever shown in the embedded player.
     */
    public StreamSource(String link, String directUrl, String quality, String cookie) {
        this(link, directUrl, quality, cookie, false, false, true);
    }

    /**
     * Example: ("https://host/e/1", null, "720p", null, true, true, true) is a page that can only
     * be watched in the embedded player.
     */
    public StreamSource(String link, String directUrl, String quality, String cookie,
                        boolean preferEmbed, boolean embedOnly, boolean blockAds) {
        this.pageUrl = link;
        this.originalUrl = link;
        this.directUrl = directUrl;
        this.url = directUrl != null ? directUrl : link;
        this.quality = quality;
        this.resolution = quality;
        this.label = quality;
        this.cookie = cookie;
        this.preferEmbed = preferEmbed;
        this.embedOnly = embedOnly;
        this.streamOnly = embedOnly;
        this.blockAds = blockAds;
    }
}
