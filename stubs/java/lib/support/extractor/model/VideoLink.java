// Stand-in for the link extractor library (lib.support.extractor.model.VideoLink): one video link found on a hosting page.
package lib.support.extractor.model;

public class VideoLink {

    private final String url;
    private final String quality;
    private final String extra;

    public VideoLink(String url, String quality, String extra) {
        this.url = url;
        this.quality = quality;
        this.extra = extra;
    }

    public String getUrl() {
        return url;
    }

    /** A label such as "720p", or "Normal" when the page names none. */
    public String getQuality() {
        return quality;
    }

    /** The cookies to send with the video request; null, as the stand-in extractor reads none. */
    public String getExtra() {
        return extra;
    }
}
