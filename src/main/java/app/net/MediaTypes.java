package app.net;

import pa.u_2;

/**
 * Media types that RequestExecutor picks according to the body content.
 */
public final class MediaTypes {
    public static final u_2 JSON_MEDIA_TYPE = u_2.a("application/json; charset=utf-8");
    public static final u_2 MARKDOWN_MEDIA_TYPE = u_2.a("text/x-markdown; charset=utf-8");

    static {
        u_2.a("image/png");
        u_2.a("application/x-www-form-urlencoded;charset=utf-8");
    }
}
