/*
 * Holds the OkHttp media types that RequestExecutor uses for bodies: UTF-8 JSON for text with
 * braces and UTF-8 markdown for other text.
 */
package app.net;

import okhttp3.MediaType;

public final class MediaTypes {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MARKDOWN_MEDIA_TYPE = MediaType.parse("text/x-markdown; charset=utf-8");

    static {
        MediaType.parse("image/png");
        MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
    }
}
