package com.samsung.srjo.redemption.scroll.utilities;

/**
 * Direction of the last scroll change: UP when the content moves up (the offset grows), DOWN when
 * it moves down.
 */
public enum ScrollState {
    UP,
    DOWN
}
