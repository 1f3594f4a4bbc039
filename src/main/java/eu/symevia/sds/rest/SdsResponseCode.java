package eu.symevia.sds.rest;

import eu.symevia.sds.client.R;

/**
 * Outcome of a server call or a local job, travelling as its number in intents and tables. Each
 * code has a text; the upload texts take the file name as %s.
 */
public enum SdsResponseCode {
    NO_ERROR(0, R.string.error_none),
    UNKNOWN(1, R.string.error_unknown),
    NETWORK_COMMUNICATION_ERROR(2, R.string.error_network_communication),
    SERVER_ERROR(3, R.string.error_server),
    SERVER_UPDATED(4, R.string.error_server_updated),
    BAD_REQUEST(5, R.string.error_bad_request),
    NAME_INVALID(6, R.string.error_name_invalid),
    SESSION_EXPIRED(7, R.string.error_session_expired),
    LOGIN_FAILED(8, R.string.error_login_failed),
    PERMISSION_DENIED(9, R.string.error_permission_denied),
    NODE_NOT_FOUND(10, R.string.error_node_not_found),
    NODE_ALREADY_EXISTS(11, R.string.error_node_already_exists),
    UPLOAD_TARGET_NOT_FOUND(12, R.string.error_upload_target_not_found),
    UPLOAD_FILE_NOT_READABLE(13, R.string.error_upload_file_not_readable),
    DATABASE_UNKNOWN_ERROR(14, R.string.error_database_unknown),
    CRYPTO_SHARE_LINK_NOT_SUPPORTED(15, R.string.error_crypto_share_link_not_supported),
    CRYPTO_COPY_MOVE_NOT_ALLOWED(16, R.string.error_crypto_copy_move_not_allowed),
    PERMISSION_NO_READ_EXTERNAL(17, R.string.error_permission_no_read_external);

    private final int mNumber;
    private final int mTextResId;

    SdsResponseCode(int number, int textResId) {
        mNumber = number;
        mTextResId = textResId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public boolean isError() {
        return this != NO_ERROR;
    }

    public boolean isNetworkError() {
        return this == NETWORK_COMMUNICATION_ERROR;
    }

    // 0 gives NO_ERROR, a number no code has gives UNKNOWN
    public static SdsResponseCode getErrorCode(int number) {
        for (SdsResponseCode code : values()) {
            if (code.mNumber == number) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
