// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2.Error): why a download or an operation failed.
package com.tonyodev.fetch2;

public enum Error {
    NONE,
    UNKNOWN,
    FILE_NOT_CREATED,
    CONNECTION_TIMED_OUT,
    UNKNOWN_HOST,
    /** The server answered 404. */
    HTTP_NOT_FOUND,
    WRITE_PERMISSION_DENIED,
    NO_STORAGE_SPACE,
    REQUEST_WITH_ID_ALREADY_EXIST,
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
    /** The server answered with a status other than 2xx and 404. */
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN_IO_ERROR,
    REQUEST_DOES_NOT_EXIST;

    private volatile Throwable throwable;

    /** The cause attached when this error was last reported, or null. */
    public Throwable getThrowable() {
        return throwable;
    }

    Error withThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }
}
