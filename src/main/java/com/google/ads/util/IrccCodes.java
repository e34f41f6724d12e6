package com.google.ads.util;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote's keys for the network interface: hit-map colour → IRCC code (Base64 of the
 * 13 bytes 0,0,0,T, 0,0,0,D, 0,0,0,C, 3 with T = 1 for 12-bit and 2 for 15-bit Sony codes,
 * D the device and C the command).
 */
public class IrccCodes {

    // {colour (ARGB as Bitmap.getPixel returns it), Sony code bits, device, command}
    static final int[][] KEYS = {
            {0xFF313E8C, 12, 1, 21},  // Power
            {0xFF8C3E31, 12, 1, 37},  // Input
            {0xFFC71585, 12, 1, 58},  // Info
            {0xFF2E8B57, 12, 1, 18},  // Vol +
            {0xFF6B8E23, 12, 1, 20},  // Mute
            {0xFFB8860B, 12, 1, 16},  // Ch +
            {0xFF3CB371, 12, 1, 19},  // Vol -
            {0xFF9932CC, 12, 1, 96},  // Home
            {0xFFDAA520, 12, 1, 17},  // Ch -
            {0xFF1E90FF, 12, 1, 116}, // Up
            {0xFF00BFFF, 12, 1, 52},  // Left
            {0xFFFF8C00, 12, 1, 101}, // OK
            {0xFF5F9EA0, 12, 1, 51},  // Right
            {0xFF4169E1, 12, 1, 117}, // Down
            {0xFFA0522D, 15, 151, 35}, // Back
            {0xFF606060, 12, 1, 0},   // 1
            {0xFF686868, 12, 1, 1},   // 2
            {0xFF707070, 12, 1, 2},   // 3
            {0xFF787878, 12, 1, 3},   // 4
            {0xFF808080, 12, 1, 4},   // 5
            {0xFF888888, 12, 1, 5},   // 6
            {0xFF909090, 12, 1, 6},   // 7
            {0xFF989898, 12, 1, 7},   // 8
            {0xFFA0A0A0, 12, 1, 8},   // 9
            {0xFFA8A8A8, 12, 1, 9},   // 0
    };

    public Map getCodes() {
        Map codes = new HashMap();
        for (int[] key : KEYS) {
            byte[] bytes = {0, 0, 0, (byte) (key[1] == 12 ? 1 : 2), 0, 0, 0, (byte) key[2], 0, 0, 0, (byte) key[3], 3};
            codes.put(key[0], Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        return codes;
    }
}
