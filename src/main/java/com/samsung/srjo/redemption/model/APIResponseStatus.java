/*
 * Maps API status strings to two constants, matching them case-insensitively.
 */
package com.samsung.srjo.redemption.model;

public enum APIResponseStatus {

    FAIL("Fail"),
    SUCCESS("SUCCESS");

    private String response;

    APIResponseStatus(String response) {
        this.response = response;
    }

    public String getValue() {
        return response;
    }

    public static APIResponseStatus getById(String id) {
        for (APIResponseStatus r : APIResponseStatus.values()) {
            if (r.response.equalsIgnoreCase(id)) {
                return r;
            }
        }
        // Unmatched or null ids fall back to FAIL, so "success" gives SUCCESS but "ok" gives FAIL.
        return FAIL;
    }
}
