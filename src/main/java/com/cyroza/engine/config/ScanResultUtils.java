/*
 * Turns engine results into simple values: a threat level taken from a virus name's prefix, and a
 * split of a description into pay, prv and behavior policy parts.
 */
package com.cyroza.engine.config;

import android.text.TextUtils;

import java.util.Locale;

public final class ScanResultUtils {
    /**
     * Matching is case-insensitive on the start of the name. Trojan, Virus, Worm, AvTest and
     * G-Ware give 1; White and the listed RiskWare name give 0; anything else gives 2; null or
     * empty gives 0. For example, "worm/x" gives 1 and "RiskWare/y" gives 2.
     */
    public static int getThreatLevel(String virusName) {
        int level = 0;
        if (!TextUtils.isEmpty(virusName)) {
            String lowerVirusName = virusName.toLowerCase(Locale.US);
            if (lowerVirusName.startsWith("Trojan".toLowerCase(Locale.US))
                    || lowerVirusName.startsWith("Virus".toLowerCase(Locale.US))
                    || lowerVirusName.startsWith("Worm".toLowerCase(Locale.US))
                    || lowerVirusName.startsWith("AvTest".toLowerCase(Locale.US))
                    || lowerVirusName.startsWith("G-Ware".toLowerCase(Locale.US))) {
                level = 1;
            } else if (lowerVirusName.startsWith("RiskWare/Android.MTracker.a".toLowerCase(Locale.US))
                    || lowerVirusName.startsWith("White".toLowerCase(Locale.US))) {
                level = 0;
            } else {
                level = 2;
            }
        }
        return level;
    }

    /**
     * Returns three slots in pay:, prv:, behavior: order. A later part with the same prefix
     * overwrites an earlier one, and absent parts stay null. For example, "pay:a&&&behavior:b"
     * gives {"pay:a", null, "behavior:b"}. A null, empty or "none" description gives three empty
     * strings.
     */
    public static String[] splitPolicies(String description) {
        String[] policies = null;
        if (!(TextUtils.isEmpty(description) || description.equals("none"))) {
            String[] split = description.split("&&&");
            String[] policy = new String[3];
            if (!(split == null || split.length <= 0)) {
                for (String virus : split) {
                    if (virus.startsWith("pay:")) {
                        policy[0] = virus;
                    }
                    if (virus.startsWith("prv:")) {
                        policy[1] = virus;
                    }
                    if (virus.startsWith("behavior:")) {
                        policy[2] = virus;
                    }
                }
            }
            policies = policy;
        }
        if (policies == null) {
            return new String[]{"", "", ""};
        }
        return policies;
    }
}
