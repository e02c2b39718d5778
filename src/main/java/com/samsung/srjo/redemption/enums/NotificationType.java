/*
 * Notification kinds with ids 7480 to 7488, one per constant in declaration order; getById returns
 * null for any other id. The ids are distinct, so each kind can be told apart by its id.
 */
package com.samsung.srjo.redemption.enums;

public enum NotificationType {

    PUSH(7480),
    DOWNLOADING(7481),
    STREAMING(7482),
    MUSIC_DOWNLOADED(7483),
    MAGAZINE_DOWNLOADED(7484),
    RINGTONE_DOWNLOADED(7485),
    OFFLINE_DOWNLOADING(7486),
    OFFLINE_DOWNLOADED(7487),
    MARKETING_CENTER(7488);

    private int id;

    NotificationType(int id) {
        this.id = id;

    }


    public static NotificationType getById(int id) {
        for (NotificationType type : NotificationType.values()) {

            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
