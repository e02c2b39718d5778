/*
 * Adds a ComposerInfo to GroupsCategory, filled by Jackson from the JSON key "a" and left null
 * when that key is absent.
 */
package com.samsung.srjo.redemption.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper class for a composer response.
 */
public class ComposerResponseWrapper extends GroupsCategory {

    @JsonProperty("a")
    private ComposerInfo composerInfo;

    public ComposerInfo getComposerInfo() {
        return composerInfo;
    }

    public void setComposerInfo(final ComposerInfo composerInfo) {
        this.composerInfo = composerInfo;
    }
}
