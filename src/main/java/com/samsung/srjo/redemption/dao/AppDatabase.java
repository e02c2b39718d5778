package com.samsung.srjo.redemption.dao;

import android.arch.b.b.f;

/**
 * Concrete subclasses supply the DAO for the string_resources_tbl table.
 */
public abstract class AppDatabase extends f {
    public abstract StringResourcesDao stringResourcesDao();
}
