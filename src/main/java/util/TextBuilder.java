package util;

/**
 * 字符串拼接
 */
public class TextBuilder {

    /**
     * A StringBuilder holding the parts in order, to be continued with append(...).
     */
    public static StringBuilder newStringBuilder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /**
     * Appends the parts to the builder and returns its whole text.
     */
    public static String appendAndBuild(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
