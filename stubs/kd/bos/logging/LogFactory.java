/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: hands out a Log per class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
