package com.briberia.mobile;

/**
 * Simple dataless interface for storing login type strings.
 */
public interface LoginType {
    String NONE = "none";
    String FACEBOOK = "facebook";
    String PLAIN = "plain";
    String GOOGLE = "google";

    /**
     * Returns corresponding LoginTypeString for given player type string (or NONE when not recognised)
     */
    static String getByPlayerType(String playerType) {
        // Maps uppercase player type names to these login strings. Matching is case-sensitive;
        // null or unrecognised values give NONE.
        String result = NONE;
        if (playerType != null) {
            switch (playerType) {
                case PlayerType.FACEBOOK:
                    result = FACEBOOK;
                    break;
                case PlayerType.PLAIN:
                    result = PLAIN;
                    break;
                case PlayerType.GOOGLE:
                    result = GOOGLE;
                    break;
            }
        }
        return result;
    }

}
