/*
 * Declares batch insert, delete-all, load-all and count operations over stored Action records.
 */
package com.samsung.srjo.redemption.analytics.dao;

import com.samsung.srjo.redemption.analytics.model.Action;

public interface ActionDaoInterface {
    void insertAction(Action... action);

    void deleteActions();

    Action[] loadAllActions();

    int getActionsCount();
}
