package com.samsung.srjo.redemption.model;

/**
 * Outcome of one HTTP request: the body as result, the kind of failure (SUCCESS when the body can
 * be used) and the HTTP status code.
 *
 * @param <T> Result type
 */
public class ResponseData<T> {
    public T result;
    public ErrorType errorType;
    public int httpErrorCode;

    public ResponseData() {
    }

    public ResponseData(ErrorType errorType) {
        this.errorType = errorType;
    }
}
