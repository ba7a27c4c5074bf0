package com.dorteza.animex.android.profile;

/**
 * A user's public profile as the API gives it. The counts stay text, as they are shown.
 */
public class UserProfile {
    private final String username;
    private final String iconUrl;
    private final String headerUrl;
    private final String currentlyWatchingCount;
    private final String onHoldCount;
    private final String completedCount;
    private final String totalCount;
    private final boolean verified;

    public UserProfile(String username, String iconUrl, String headerUrl, String currentlyWatchingCount, String onHoldCount, String completedCount, String totalCount, boolean verified) {
        this.username = username;
        this.iconUrl = iconUrl;
        // A JSON null read with getString arrives as "null": no header.
        this.headerUrl = "null".equals(headerUrl) ? null : headerUrl;
        this.currentlyWatchingCount = currentlyWatchingCount;
        this.onHoldCount = onHoldCount;
        this.completedCount = completedCount;
        this.totalCount = totalCount;
        this.verified = verified;
    }

    public String getUsername() {
        return username;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public String getCurrentlyWatchingCount() {
        return currentlyWatchingCount;
    }

    public String getOnHoldCount() {
        return onHoldCount;
    }

    public String getCompletedCount() {
        return completedCount;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public boolean isVerified() {
        return verified;
    }
}
