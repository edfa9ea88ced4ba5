/*
 * Stand-in for the video renderer's manager (com.melrarel.LinphoneManager), which no registry serves:
 * it hands out the one renderer core.
 */
package com.melrarel;

import com.melrarel.core.LinphoneCore;

public class LinphoneManager {
    private static final LinphoneCore core = new LinphoneCore();

    public static LinphoneCore getLc() {
        return core;
    }
}
