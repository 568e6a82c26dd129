package com.talbeto.common.manager.vo;

import java.util.List;

import lombok.Data;

/**
 * An ad position of the system config: its name and the ads that may serve it, tried in order.
 */
@Data
public class Pos {
    private String name;
    private List<AdParams> adconfig;

    /**
     * Offers each ad of the position to the handler until one is shown; false when none is.
     */
    public boolean doAdShow(AdShowHandler handler) {
        if (adconfig != null) {
            for (AdParams ad : adconfig) {
                if (handler.show(this, ad)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface AdShowHandler {
        boolean show(Pos pos, AdParams ad);
    }

    public enum AdAction {
        Click, Show, Close, Finish
    }

    public enum AdSubType {
        TopOn_Inspire("N_INSPIRE"), TopOn_FullVideo("N_FULL_VIDEO"), CSJMsdk_FullVideo("E_FULL_VIDEO"), CSJMsdk_Inspire("E_INSPIRE");

        private final String key;

        AdSubType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
