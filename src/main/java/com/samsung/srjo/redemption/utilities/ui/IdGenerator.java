/*
 * Hands out sequential int ids from a fixed start, one per next() call.
 */
package com.samsung.srjo.redemption.utilities.ui;

public class IdGenerator {
    private static int id = 0x00000BB8;

    public static int next() {
        int last = id;
        id++;
        return last;
    }
}
