/*
 * Turns a refused Retrofit Response into one SdsResponseCode. Each per-call method either
 * delegates to parseError or first claims one HTTP status whose meaning differs for that call.
 * parseError switches on the status, and only for a 400 does it read the error body, to tell a
 * refused name from any other bad request. The body is read once and parsed with Gson; any failure
 * there falls back to BAD_REQUEST.
 */
package eu.symevia.sds.rest.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.ErrorResponse;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Maps a refused server answer to a SdsResponseCode, from its HTTP status and the error number
 * in its body (see ErrorResponse).
 */
public class SdsErrorParser {

    // error number of a 400 answer to a name the server does not take
    public static final int ERROR_NAME_INVALID = -80001;

    /**
     * Only static methods, so no instance is made.
     */
    private SdsErrorParser() {
        // nothing to do here!
    }

    /**
     * On the login a 401 means wrong credentials, so it becomes LOGIN_FAILED rather than the
     * SESSION_EXPIRED that parseError gives.
     */
    public static SdsResponseCode parseLoginError(Response<?> response) {
        return response.code() == 401 ? SdsResponseCode.LOGIN_FAILED : parseError(response);
    }

    /**
     * Adds no case of its own; the result is exactly that of parseError.
     */
    public static SdsResponseCode parseRoomCreationError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseFolderCreationError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseUpdateRoomError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseUpdateFolderError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseUpdateFileError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseNodeCopyError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseNodeMoveError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseNodeDeletionError(Response<?> response) {
        return parseError(response);
    }

    public static SdsResponseCode parseShareFileError(Response<?> response) {
        return parseError(response);
    }

    /**
     * For an upload a 404 means the target of the upload is gone, so it is UPLOAD_TARGET_NOT_FOUND
     * instead of NODE_NOT_FOUND.
     */
    public static SdsResponseCode parseUploadError(Response<?> response) {
        return response.code() == 404 ? SdsResponseCode.UPLOAD_TARGET_NOT_FOUND : parseError(response);
    }

    // the answers every call shares
    public static SdsResponseCode parseError(Response<?> response) {
        int status = response.code();
        switch (status) {
            case 400:
                // The body is read only in this case, and only once, since OkHttp's string()
                // consumes it.
                ErrorResponse error = readBody(response.errorBody());
                // A body with errorCode -80001 gives NAME_INVALID; no body, unreadable JSON, a
                // missing errorCode or any other number all end as BAD_REQUEST.
                if (error != null && error.errorCode != null && error.errorCode == ERROR_NAME_INVALID) {
                    return SdsResponseCode.NAME_INVALID;
                }
                return SdsResponseCode.BAD_REQUEST;
            case 401:
                return SdsResponseCode.SESSION_EXPIRED;
            case 403:
                return SdsResponseCode.PERMISSION_DENIED;
            case 404:
                return SdsResponseCode.NODE_NOT_FOUND;
            case 409:
                return SdsResponseCode.NODE_ALREADY_EXISTS;
            case 426:
                return SdsResponseCode.SERVER_UPDATED;
            default:
                // Any status not listed: 503 gives SERVER_ERROR, while 302 or 418 give UNKNOWN.
                return status >= 500 ? SdsResponseCode.SERVER_ERROR : SdsResponseCode.UNKNOWN;
        }
    }

    /**
     * Returns null when there is no body or it can't be read or parsed, and the caller then takes
     * the BAD_REQUEST path.
     */
    private static ErrorResponse readBody(ResponseBody body) {
        if (body == null) {
            return null;
        }
        try {
            // A new Gson per call; this runs only for 400 answers.
            return new Gson().fromJson(body.string(), ErrorResponse.class);
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }
}
