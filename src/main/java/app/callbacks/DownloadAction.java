/*
 * Enum of four download-related action constants; no behaviour is attached to them here.
 */
package app.callbacks;

public enum DownloadAction {
    ACTION_DOWNLOAD_WITH_ADM, ACTION_DOWNLOAD, ACTION_WATCHING, ACTION_OTHERS
}
