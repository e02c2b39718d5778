/*
 * Asks the implementer to move an item from one position to another, returning whether the move
 * was made.
 */
package com.samsung.srjo.redemption.interfaces;

public interface TouchHelperCallback {

    boolean onItemMove(int fromPosition, int toPosition);
}
