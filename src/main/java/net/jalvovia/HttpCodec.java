/*
 * Writes requests and reads responses for CallServerInterceptor. That caller invokes
 * writeRequestHeaders, then optionally flushRequest or createRequestBody, then finishRequest,
 * readResponseHeaders and openResponseBody.
 */
package net.jalvovia;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Sink;

public interface HttpCodec {
    Sink createRequestBody(Request request, long contentLength);

    void cancel();

    void finishRequest() throws IOException;

    void flushRequest() throws IOException;

    ResponseBody openResponseBody(Response response) throws IOException;

    /**
     * The caller treats a null result from a true argument as permission to send the request body.
     */
    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    void writeRequestHeaders(Request request) throws IOException;
}
