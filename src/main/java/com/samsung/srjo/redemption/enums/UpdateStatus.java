/*
 * Add, delete and edit update kinds with ids 1 to 3. The two lookups differ only in how they treat
 * an unknown id.
 */
package com.samsung.srjo.redemption.enums;

public enum UpdateStatus {
    ADD(1),DELETE(2),EDIT(3);

    public final int id;

    UpdateStatus(int id) {
        this.id = id;
    }

    /**
     * For an unknown id this throws IllegalArgumentException with the id in the message; from(4),
     * for example, throws.
     */
    public static UpdateStatus from(int id) {
        for (UpdateStatus status: UpdateStatus.values()) {
            if (status.id == id) {
                return status;
            }
        }
        throw new IllegalArgumentException("Please pass valid id, passed id ::" + id );
    }

    /**
     * Same scan as from, but an unknown id yields null instead of an exception.
     */
    public static UpdateStatus getById(int id) {
        for (UpdateStatus status: UpdateStatus.values()) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }
}
