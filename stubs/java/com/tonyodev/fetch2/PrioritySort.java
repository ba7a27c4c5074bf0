// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.PrioritySort): within one priority, ASC starts the oldest download first.
package com.tonyodev.fetch2;

/**
 * Fetch's enum also has DESC.
 */
public enum PrioritySort {
    ASC
}
