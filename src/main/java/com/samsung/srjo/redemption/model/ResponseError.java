package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.utilities.JsonKeys;

/**
 * The error a failed request carries: the server's message (read from the "r" object of an error
 * reply) and, filled in by the caller, the HTTP status code and the kind of failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseError implements Parcelable {
    public static final Creator<ResponseError> CREATOR = new Creator<ResponseError>() {
        @Override
        public ResponseError createFromParcel(Parcel in) {
            return new ResponseError(in);
        }

        @Override
        public ResponseError[] newArray(int size) {
            return new ResponseError[size];
        }
    };

    @JsonIgnore
    public int httpErrorCode;
    @JsonIgnore
    public ErrorType errorType;
    private String errorMessage;

    public ResponseError() {
    }

    /**
     * Reads in the order writeToParcel writes. The error type travels as its ordinal, -1 for null.
     */
    protected ResponseError(Parcel in) {
        errorMessage = in.readString();
        httpErrorCode = in.readInt();
        int tmpErrorType = in.readInt();
        errorType = tmpErrorType == -1 ? null : ErrorType.values()[tmpErrorType];
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @JsonProperty(JsonKeys.RESPONSE_ERROR_MESSAGE)
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorMessage);
        dest.writeInt(httpErrorCode);
        dest.writeInt(errorType == null ? -1 : errorType.ordinal());
    }
}
