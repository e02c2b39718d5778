package com.samsung.srjo.redemption.enums;

/**
 * Ids 1-4 have the same names and numbers as DownloadStatus; 5 differs, ON_DEVICE here versus
 * STREAMING there.
 */
public enum ListenOfflineStatus {

    NORMAL(1),//default
    QUEUED(2),//Add to listen offline
    DOWNLOADING(3),//while downloading listen offline
    DOWNLOADED(4),//after download success listen offline
    ON_DEVICE(5),//already on device
    LIBRARY_IN_PROGRESS(6),
    NOT_ALLOWED(7);

    public int id;

    private ListenOfflineStatus(int id) {

        this.id = id;
    }


    /**
     * Returns null for ids outside 1-7.
     */
    public static ListenOfflineStatus getById(int id) {
        for (ListenOfflineStatus type : ListenOfflineStatus.values()) {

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
