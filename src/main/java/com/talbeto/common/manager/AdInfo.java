package com.talbeto.common.manager;

/**
 * eCPM and placement id of a served ad.
 */
public class AdInfo {
    private final double ecpm;
    private final String code;

    public AdInfo(double ecpm, String placementId) {
        this.ecpm = ecpm;
        this.code = placementId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCode() {
        return code;
    }
}
