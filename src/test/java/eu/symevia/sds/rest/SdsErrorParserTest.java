package eu.symevia.sds.rest;

import org.junit.Test;

import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

public class SdsErrorParserTest {

    private static Response<Void> error(int status, String body) {
        return Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body));
    }

    @Test
    public void mapsStatusAndErrorNumberOfTheBody() {
        String invalidName = "{\"code\":400,\"message\":\"Invalid name\",\"errorCode\":-80001}";
        assertEquals(SdsResponseCode.NAME_INVALID, SdsErrorParser.parseError(error(400, invalidName)));
        assertEquals(SdsResponseCode.BAD_REQUEST, SdsErrorParser.parseError(error(400, "{\"errorCode\":-1}")));
        assertEquals(SdsResponseCode.BAD_REQUEST, SdsErrorParser.parseError(error(400, "not json")));
        assertEquals(SdsResponseCode.SESSION_EXPIRED, SdsErrorParser.parseError(error(401, "{}")));
        assertEquals(SdsResponseCode.PERMISSION_DENIED, SdsErrorParser.parseError(error(403, "{}")));
        assertEquals(SdsResponseCode.NODE_NOT_FOUND, SdsErrorParser.parseError(error(404, "{}")));
        assertEquals(SdsResponseCode.NODE_ALREADY_EXISTS, SdsErrorParser.parseNodeCopyError(error(409, "{}")));
        assertEquals(SdsResponseCode.SERVER_UPDATED, SdsErrorParser.parseError(error(426, "{}")));
        assertEquals(SdsResponseCode.SERVER_ERROR, SdsErrorParser.parseError(error(503, "")));
        assertEquals(SdsResponseCode.UNKNOWN, SdsErrorParser.parseError(error(418, "{}")));
    }

    @Test
    public void loginAndUploadHaveTheirOwnCodes() {
        assertEquals(SdsResponseCode.LOGIN_FAILED, SdsErrorParser.parseLoginError(error(401, "{}")));
        assertEquals(SdsResponseCode.SERVER_ERROR, SdsErrorParser.parseLoginError(error(500, "{}")));
        assertEquals(SdsResponseCode.UPLOAD_TARGET_NOT_FOUND, SdsErrorParser.parseUploadError(error(404, "{}")));
        assertEquals(SdsResponseCode.NODE_ALREADY_EXISTS, SdsErrorParser.parseUploadError(error(409, "{}")));
    }

    @Test
    public void numbersTravelBackToTheirCodes() {
        for (SdsResponseCode code : SdsResponseCode.values()) {
            assertEquals(code, SdsResponseCode.getErrorCode(code.getNumber()));
        }
        assertEquals(SdsResponseCode.UNKNOWN, SdsResponseCode.getErrorCode(-5));
    }
}
