/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: it holds the source
 * language only, so a localized string is the text as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceID, String systemType) {
        return description;
    }
}
