// Stand-in for TopOn's served-ad info: the placement that served and its eCPM.
package com.anythink.core.api;

public class ATAdInfo {
    /** eCPM of every ad the stand-in serves. */
    private static final double ECPM = 20.0;
    private final String placementId;

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public double getEcpm() {
        return ECPM;
    }

    public String getTopOnPlacementId() {
        return placementId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placementId=" + placementId + ", ecpm=" + ECPM + "}";
    }
}
