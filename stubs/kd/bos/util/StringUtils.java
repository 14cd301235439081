/*
 * Stand-in of the host platform's kd.bos API, not the platform itself.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
