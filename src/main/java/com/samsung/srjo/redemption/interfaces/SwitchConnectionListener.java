/*
 * Callback reporting a connection switch and whether it is now connected.
 */
package com.samsung.srjo.redemption.interfaces;

public interface SwitchConnectionListener {
    void onSwitchConnection(boolean connected);
}
