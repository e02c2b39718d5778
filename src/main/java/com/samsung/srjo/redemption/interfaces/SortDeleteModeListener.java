/*
 * Notifies when sort mode starts and when an item, identified by a string, is deleted.
 */
package com.samsung.srjo.redemption.interfaces;

public interface SortDeleteModeListener {
    void sortModeStarted();
    void itemDeleted(String nName);
}
