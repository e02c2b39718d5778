/*
 * Download states with fixed integer ids; getById maps a stored id back to its constant and
 * returns null for any id outside 1 to 6.
 */
package com.samsung.srjo.redemption.enums;

public enum DownloadStatus {
    NORMAL(1),
    QUEUED(2),
    DOWNLOADING(3),
    DOWNLOADED(4),
    STREAMING(5),
    CANCEL(6);

    public int id;

    private DownloadStatus(int id) {

        this.id = id;
    }


    public static DownloadStatus getById(int id) {
        for (DownloadStatus type : DownloadStatus.values()) {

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
