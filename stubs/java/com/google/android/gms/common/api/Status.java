// Stand-in for Google Play services' Status (Google Play services can't be had here).
package com.google.android.gms.common.api;

/**
 * Unlike the real Status, it carries no resolution PendingIntent.
 */
public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;
    public static final int INTERRUPTED = 14;
    public static final int CANCELED = 16;

    public static final Status RESULT_SUCCESS = new Status(SUCCESS);
    public static final Status RESULT_INTERNAL_ERROR = new Status(INTERNAL_ERROR);
    public static final Status RESULT_INTERRUPTED = new Status(INTERRUPTED);
    public static final Status RESULT_CANCELED = new Status(CANCELED);

    private final int m_StatusCode;
    private final String m_StatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        m_StatusCode = statusCode;
        m_StatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }

    public String getStatusMessage() {
        return m_StatusMessage;
    }

    public boolean isSuccess() {
        return m_StatusCode <= SUCCESS;
    }

    public boolean isInterrupted() {
        return m_StatusCode == INTERRUPTED;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + m_StatusCode + ", statusMessage=" + m_StatusMessage + "}";
    }
}
