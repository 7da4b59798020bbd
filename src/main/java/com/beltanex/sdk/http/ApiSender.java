/*
 * Sends one request per HttpURLConnection. It applies the request's own timeout or the engine
 * default, writes the body either URL-encoded or as multipart, and wraps the status and body text
 * in an ApiResponse. For a status of 400 or higher it reads the error stream, so error replies
 * still carry their body. The connection is disconnected in finally, whether or not the exchange
 * succeeded.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.engine.EngineConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

/**
 * Posts a request to the API: form-encoded, or multipart when it carries files.
 */
public class ApiSender {

    public static ApiResponse send(RequestParams req) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(req.getUrl()).openConnection();
        try {
            // A request timeout of 0 or less falls back to EngineConfig.setupTimeout. The chosen
            // value serves as both the connect and the read timeout.
            int timeout = req.getTimeout() > 0 ? req.getTimeout() : EngineConfig.setupTimeout;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(req.getMethod().name());
            conn.setDoOutput(true);
            // The body is fully written before getResponseCode, which is the call that sends the
            // request and waits for the reply.
            if (req.hasFiles()) {
                writeMultipart(conn, req);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(req.toQueryString().getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            // getInputStream throws for an error status, which is why the two streams are split.
            // getErrorStream can return null when there is no body, and in that case the response
            // body is an empty string.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new ApiResponse(code, in == null ? "" : readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    private static void writeMultipart(HttpURLConnection conn, RequestParams req) throws IOException {
        // Each request gets a fresh random boundary, which the Content-Type header announces
        // before any part is written.
        String boundary = UUID.randomUUID().toString();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            for (Map.Entry<String, String> e : req.getParams()) {
                // Plain fields are written first, one part each, with their values written as they
                // are. File parts follow, and the closing boundary with its trailing -- ends the
                // body.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> e : req.getFiles()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // The file's bytes are streamed straight into the connection, and the CRLF after
                // them closes the part.
                Files.copy(e.getValue().toPath(), out);
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream that was passed in, whichever of the two streams it
        // was.
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // The whole body is buffered and decoded as UTF-8 once at the end, so a multi-byte
            // character split across two 4096-byte chunks still decodes correctly.
            while ((n = input.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }
}
