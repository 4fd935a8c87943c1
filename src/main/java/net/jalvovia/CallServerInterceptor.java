/*
 * Performs the last step of an interceptor chain. It writes the request through the chain's
 * HttpCodec, optionally sends a body, reads the response headers and attaches a response body. The
 * codec, StreamAllocation, connection and request all come from a RealInterceptorChain, so the
 * chain must be that type with those fields filled. The StreamAllocation is told to stop taking
 * new streams when a body is withheld on a non-multiplexed connection, or when either side sends
 * Connection: close.
 */
package net.jalvovia;

import common.AttrStyleable;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import internal.Util;

import connection.RealConnection;
import connection.StreamAllocation;

import okio.Okio;
import okio.RealBufferedSink;
import okio.Sink;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.logging.Logger;

public final class CallServerInterceptor implements Interceptor {
    public final boolean forWebSocket;

    public CallServerInterceptor(boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // Any other Chain implementation makes this cast throw ClassCastException.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        HttpCodec httpCodec = realChain.httpCodec;
        StreamAllocation streamAllocation = realChain.streamAllocation;
        RealConnection connection = realChain.connection;
        Request request = realChain.request;
        // Taken before the headers go out, so the elapsed time covers the whole exchange.
        long sentRequestMillis = System.currentTimeMillis();
        httpCodec.writeRequestHeaders(request);
        Response.Builder responseBuilder = null;
        // Only methods that permit a body and actually carry one enter this branch.
        if (AttrStyleable.permitsRequestBody(request.method) && request.body != null) {
            // Headers are flushed and an early reply is read. A null builder means the body should
            // still be sent, while a non-null one is the final reply and the body is skipped.
            if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
                httpCodec.flushRequest();
                responseBuilder = httpCodec.readResponseHeaders(true);
            }
            if (responseBuilder == null) {
                Sink requestBodyOut = httpCodec.createRequestBody(request, request.body.contentLength());
                Logger logger = Okio.logger;
                // Closing the buffered sink pushes any buffered body bytes into the codec's sink.
                RealBufferedSink rba = new RealBufferedSink(requestBodyOut);
                request.body.writeTo(rba);
                rba.close();
            } else if (!connection.isMultiplexed()) {
                streamAllocation.noNewStreams();
            }
        }
        httpCodec.finishRequest();
        if (responseBuilder == null) {
            responseBuilder = httpCodec.readResponseHeaders(false);
        }
        responseBuilder.request = request;
        responseBuilder.handshake = streamAllocation.connection().handshake;
        responseBuilder.sentRequestAtMillis = sentRequestMillis;
        responseBuilder.receivedResponseAtMillis = System.currentTimeMillis();
        Response response = responseBuilder.build();
        int code = response.code;
        Response response2;
        // A 101 switching-protocols reply on a web socket call gets Util.EMPTY_RESPONSE instead of
        // a codec body.
        if (this.forWebSocket && code == 101) {
            Response.Builder newBuilder = new Response.Builder(response);
            newBuilder.body = Util.EMPTY_RESPONSE;
            response2 = newBuilder.build();
        } else {
            Response.Builder newBuilder2 = new Response.Builder(response);
            newBuilder2.body = httpCodec.openResponseBody(response);
            response2 = newBuilder2.build();
        }
        // A close request from either the client or the server stops further streams on this
        // allocation.
        if ("close".equalsIgnoreCase(response2.request.header("Connection")) || "close".equalsIgnoreCase(response2.header("Connection"))) {
            streamAllocation.noNewStreams();
        }
        // 204 and 205 must not carry a body; for example, a 204 with Content-Length 12 throws
        // ProtocolException.
        if ((code == 204 || code == 205) && response2.body.contentLength() > 0) {
            throw new ProtocolException("HTTP " + code + " had non-zero Content-Length: " + response2.body.contentLength());
        }
        return response2;
    }
}
