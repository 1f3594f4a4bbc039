package eu.symevia.sds.client.util;

import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class HttpUtils {

    private HttpUtils() {
        // nothing to do here!
    }

    /**
     * Executes the call on the calling thread. An interrupted thread or a canceled call counts as
     * canceled: InterruptedException is thrown instead of an answer.
     */
    public static <T> Response<T> executeHttpRequest(String logTag, Call<T> call)
            throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            if (Thread.interrupted() || call.isCanceled()) {
                throw new InterruptedException();
            }
            Log.d(logTag, "Request to '" + call.request().url() + "' failed: " + e);
            throw e;
        }
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return response;
    }
}
