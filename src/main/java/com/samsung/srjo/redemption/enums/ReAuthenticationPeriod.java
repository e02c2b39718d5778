package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;

/**
 * {@literal This enum class will have Re-authentication period where user can be authenticated}
 */
public enum ReAuthenticationPeriod {
    /**
     * {@code ALWAYS} used when user should re-authenticate while entering play back.
     */
    ALWAYS(1, R.string.auth_always, 1),
    /**
     * {@code EVERY_30_MIN} used when user should re-authenticate within 30 minutes.
     */
    EVERY_30_MIN(2, R.string.auth_evey_30, 1800000),
    /**
     * {@code NEVER} used when user should not re-authenticate while entering play back.
     */
    NEVER(3, R.string.auth_never, 0);

    /**
     * period is in milliseconds.
     */
    public final int id, textId;
    public final long period;

    ReAuthenticationPeriod(int id, int textId, long period) {
        this.id = id;
        this.textId = textId;
        this.period = period;
    }

    /**
     * Unknown ids fall back to NEVER instead of returning null.
     */
    public static ReAuthenticationPeriod from(int id) {
        for (ReAuthenticationPeriod authenticationPeriod : values()) {
            if (authenticationPeriod.id == id) {
                return authenticationPeriod;
            }
        }
        return NEVER; //auth_never is default.
    }

    /**
     * Returns localised text, so it needs the application instance to be available.
     */
    @Override
    public String toString() {
        return Redemption.getInstance().getString(textId);
    }

    /**
     * Follows declaration order, so the position of each text is the ordinal and its id is
     * position + 1.
     */
    public static String[] textValues() {
        String[] textEnums = new String[values().length];
        for (int position = 0; position < values().length; position++) {
            textEnums[position] = values()[position].toString();
        }
        return textEnums;
    }

}
