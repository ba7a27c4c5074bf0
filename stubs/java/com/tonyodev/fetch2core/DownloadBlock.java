// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2core.DownloadBlock): one byte range of a download
// fetched on its own connection; the app only passes these through its listener.
package com.tonyodev.fetch2core;

/**
 * Empty here; Fetch's interface declares getters for the block's download id, position and byte
 * range.
 */
public interface DownloadBlock {
}
