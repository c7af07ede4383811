package com.dorrerex.ads.model;

import java.util.Date;

/**
 * An ad of the local-ads server, or the bundled default (adLocalResource, no imageUrl).
 * Ordered by priority.
 */
public class LocalAd implements Comparable<LocalAd> {

    /**
     * Public fields, filled by Gson from the server's JSON.
     */
    public String clickUrl;
    public String imageUrl;
    public int adLocalResource;
    public boolean isActive;
    public Date startDate;
    public Date endDate;
    public int width;
    public int height;
    public int priority;

    @Override
    public int compareTo(LocalAd other) {
        // Ascending, so sorting puts the smaller priority first. Integer.compare can't overflow
        // the way subtracting the two would.
        return Integer.compare(priority, other.priority);
    }
}
