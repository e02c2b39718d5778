/*
 * Converts between Scope and its stored integer id, reading unknown ids as null and writing null
 * as NOT_SET.
 */
package com.samsung.srjo.redemption.analytics.model;

import com.samsung.srjo.redemption.analytics.enums.Scope;

public class ScopeConverter {
    public static Scope fromScope(int id) {
        return Scope.getById(id);
    }

    public static int toInteger(Scope scope) {
        if (scope == null) {
            return Scope.NOT_SET.getId();
        }
        return scope.getId();
    }
}
