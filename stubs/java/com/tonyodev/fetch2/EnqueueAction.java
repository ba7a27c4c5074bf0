// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.EnqueueAction): what enqueue does when the target file is taken.
package com.tonyodev.fetch2;

public enum EnqueueAction {
    /** Deletes the download or file already using the path. */
    REPLACE_EXISTING,
    /** Picks a free name such as "video.mp4 (1).ni". */
    INCREMENT_FILE_NAME
}
