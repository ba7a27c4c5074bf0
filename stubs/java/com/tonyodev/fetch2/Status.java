// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Status): the state of a download.
package com.tonyodev.fetch2;

/**
 * Fetch's enum also has NONE.
 */
public enum Status {
    ADDED,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    CANCELLED,
    COMPLETED,
    FAILED,
    REMOVED,
    DELETED
}
