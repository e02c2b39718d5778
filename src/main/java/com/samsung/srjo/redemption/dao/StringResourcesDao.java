/*
 * Declares storage for localized string resources: bulk insert, delete all, and lookup by resource
 * id alone or by id and locale.
 */
package com.samsung.srjo.redemption.dao;

import com.samsung.srjo.redemption.model.StringResources;

import java.util.List;

public interface StringResourcesDao {
    void insert(final StringResources... stringResources);

    public void delete();

    public List<StringResources> find(int resourceId);

    public StringResources find(int resourceId, String locale);
}
