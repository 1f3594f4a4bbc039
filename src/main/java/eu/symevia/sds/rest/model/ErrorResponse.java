package eu.symevia.sds.rest.model;

// The body of an error answer: HTTP status, text and the server's own error number.
public class ErrorResponse {
    public Integer code;
    public String message;
    public Integer errorCode;
}
