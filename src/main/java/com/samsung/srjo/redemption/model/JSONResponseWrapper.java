/*
 * Generic envelope filled by Jackson, holding an error code, a status and a typed result. It also
 * carries server path attributes and a server time, which are pushed into app-wide storage rather
 * than kept here.
 */
package com.samsung.srjo.redemption.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.samsung.srjo.redemption.utilities.TimeUtil;
import com.samsung.srjo.redemption.utilities.Utilities;

/**
 * Wrapper class for JSON response
 *
 * @param <T> Result type
 */
public class JSONResponseWrapper<T> {

    @JsonProperty("ei")
    public String errorCode;
    @JsonProperty("s")
    public APIResponseStatus status;
    @JsonProperty("mp")
    private String mediaPath;
    @JsonProperty("d")
    private String domain;
    @JsonProperty("idom")
    private String imagesDomain;
    @JsonProperty("r")
    public T result;

    /**
     * Jackson calls this for the key st. The time is saved through TimeUtil and is not kept on the
     * instance.
     */
    @JsonSetter("st")
    private void setServerTime(long time) {
        TimeUtil.saveServerTime(time);
    }

    /**
     * Call this only after deserialization, since the fields are filled only then. It passes
     * domain, media path and images domain on in that order.
     */
    public void saveServerPathAttributes() {
        Utilities.saveServerPathAttributes(domain, mediaPath, imagesDomain);
    }
}
