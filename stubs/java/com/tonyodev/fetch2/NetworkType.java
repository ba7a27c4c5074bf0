// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.NetworkType): the network a download may use.
// The stand-in records it with the download; it does not watch the device's connection.
package com.tonyodev.fetch2;

/**
 * Fetch's enum also has GLOBAL_OFF and UNMETERED.
 */
public enum NetworkType {
    ALL,
    WIFI_ONLY
}
