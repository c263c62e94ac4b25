package com.caltanix.sdk.account.removal;

/**
 * Deletion details of the China build: times in the device's time zone, surplusTime in seconds
 * left until deletion, delayTime in days of the cooling period.
 */
public class CGAccountRemovalDetailInfo {
    public String applicationTime;
    public String deleteTime;
    public int surplusTime;
    public int delayTime;

    /**
     * Used in the dialog's debug log. Null times print as "null", and %d needs the int fields.
     */
    @Override
    public String toString() {
        return String.format("{applicationTime=%s, deleteTime=%s, surplusTime=%d, delayTime=%d}",
                applicationTime, deleteTime, surplusTime, delayTime);
    }
}
