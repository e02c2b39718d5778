/*
 * Library sort orders, alphabetical or by age, with ids 0 to 3; getById returns null for any other
 * id.
 */
package com.samsung.srjo.redemption.enums;

public enum LibrarySortType {

    A_Z(0),
    Z_A(1),
    NEWER_OLDER(2),
    OLDER_NEWER(3);

    public int id;

    private LibrarySortType(int id) {

        this.id = id;
    }


    public static LibrarySortType getById(int id) {
        for (LibrarySortType type : LibrarySortType.values()) {

            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

}
