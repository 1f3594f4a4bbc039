package eu.symevia.sds.rest;

/**
 * A refused or failed server call, carrying its SdsResponseCode.
 */
public class SdsResponseException extends Exception {

    private final SdsResponseCode mErrorCode;

    public SdsResponseException(SdsResponseCode errorCode) {
        mErrorCode = errorCode;
    }

    public SdsResponseCode getErrorCode() {
        return mErrorCode;
    }
}
