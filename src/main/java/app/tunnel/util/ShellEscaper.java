/*
 * Joins arguments into one space-separated string and puts a backslash before each space, double
 * quote, single quote and backslash. For example, ["a b", "c"] gives a\ b c. Other characters,
 * tabs and newlines included, pass unchanged. A null iterable yields "".
 */
package app.tunnel.util;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shell 参数转义
 */
public final class ShellEscaper {
    public static final ShellEscaper instance = new ShellEscaper();

    public final String escapeAndJoin(Iterable<String> args) {
        String joined;
        if (args == null) {
            joined = "";
        } else {
            StringBuilder result = new StringBuilder();
            for (String value : args) {
                // A separator goes before every argument except the first, so an empty argument
                // still adds a space.
                if (result.length() > 0) {
                    result.append(' ');
                }

                for (char ch : value.toCharArray()) {
                    if (ch != ' ' && ch != '"' && ch != '\'' && ch != '\\') {
                        result.append(ch);
                    } else {
                        result.append('\\');
                        result.append(ch);
                    }
                }
            }

            String text = result.toString();
            Intrinsics.checkNotNullExpressionValue(text, "result.toString()");
            joined = text;
        }

        return joined;
    }
}
