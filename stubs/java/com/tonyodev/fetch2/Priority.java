// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Priority): queued downloads with a higher priority start first.
package com.tonyodev.fetch2;

/**
 * Fetch's enum also has LOW.
 */
public enum Priority {
    NORMAL,
    HIGH
}
