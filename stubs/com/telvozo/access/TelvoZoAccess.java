/*
 * Replacement for the access SDK's QR code maker (com.telvozo.access.TelvoZoAccess), which no
 * registry serves. It makes the text that a door reader scans: the card application id and, where
 * given, the window (start and end time stamps) in which the code opens the door.
 */
package com.telvozo.access;

public class TelvoZoAccess {
    private static final String PREFIX = "TZQR";
    private static final String SEPARATOR = "|";

    /** A code without a validity window; null without a card id. */
    public static String getThirdQRUTF8Code(String cardId) {
        if (cardId == null || cardId.isEmpty()) {
            return null;
        }
        return PREFIX + SEPARATOR + cardId;
    }

    /** A code valid from startTimeStamp to endTimeStamp; null without a card id. */
    public static String getThirdQRUTF8Code(String cardId, long startTimeStamp, long endTimeStamp) {
        String code = getThirdQRUTF8Code(cardId);
        if (code == null) {
            return null;
        }
        return code + SEPARATOR + startTimeStamp + SEPARATOR + endTimeStamp;
    }
}
