package com.google.ads.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote's keys for the infrared interface: hit-map colour → Sony SIRC code in Pronto hex.
 * Word 1 is the carrier period (0x67, 40 kHz), words 2-3 the burst-pair counts, then the header
 * burst and the command's 7 bits and the device's 5 or 8 bits, least significant bit first.
 */
public class IrCodes {

    // Pronto units of 0x67 × 0.241246 µs: a frame lasts 45 ms
    private static final int FRAME = 1811;
    private static final int ONE = 0x30, ZERO = 0x18, GAP = 0x18;

    public Map getCodes() {
        Map codes = new HashMap();
        for (int[] key : IrccCodes.KEYS) {
            int deviceBits = key[1] - 7;
            StringBuilder code = new StringBuilder(String.format("0000 0067 0000 %04X 0060 %04X", key[1] + 1, GAP));
            int used = 0x60 + GAP;
            long bits = key[3] | ((long) key[2] << 7);
            for (int i = 0; i < 7 + deviceBits; i++) {
                int on = ((bits >> i) & 1) == 1 ? ONE : ZERO;
                int off = i == 6 + deviceBits ? FRAME - used - on : GAP;
                code.append(String.format(" %04X %04X", on, off));
                used += on + GAP;
            }
            codes.put(key[0], code.toString());
        }
        return codes;
    }
}
