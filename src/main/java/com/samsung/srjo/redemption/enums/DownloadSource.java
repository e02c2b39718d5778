package com.samsung.srjo.redemption.enums;

public enum DownloadSource {

    //Download was initiated from a single item.
    ITEM(1),

    //Download was initiated using a group.
    GROUP(2);

    /**
     * Despite its name, this holds the source id: 1 for ITEM, 2 for GROUP.
     */
    private int downloadStatus;

    DownloadSource(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Returns null for any id other than 1 or 2.
     */
    public static DownloadSource getById(int id) {
        for (DownloadSource downloadSource : values()) {
            if (downloadSource.getId() == id) {
                return downloadSource;
            }
        }
        return null;
    }

    public int getId() {
        return downloadStatus;
    }
}
