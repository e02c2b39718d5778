package com.samsung.srjo.redemption.enums;

/**
 * Has no numeric id; only the name and ordinal identify a value, so reordering changes ordinal().
 */
public enum ReadingDirection {
    LTR, //Left to Right
    RTL //Right to Left
}
