/*
 * Search scopes, either everything or only the user's library, each pairing an id with the string
 * resource for its label; getById returns null for ids other than 0 and 1.
 */
package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;

public enum SearchViewType {

    ALL(0,R.string.search_view_type_all),
    MY_LIBRARY(1,R.string.search_view_type_my_library);

    public int id;
    public final int viewTypeName;

    SearchViewType(int id, int viewTypeName){
        this.id = id;
        this.viewTypeName = viewTypeName;
    }

    public static SearchViewType getById(int id) {
        for (SearchViewType type : values())
            if (type.id == id)
                return type;
        return null;
    }

}
