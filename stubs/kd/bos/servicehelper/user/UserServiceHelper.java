/*
 * Stand-in of the host platform's kd.bos API, not the platform itself: reads the avatar path of
 * saved bos_user records.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class UserServiceHelper {

    /** User id to avatar path, for the users that have one; the stand-in takes the flag and does not use it. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean flag) {
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = InMemoryStore.find("bos_user", userId);
            if (user != null && user.getString("avatar") != null) {
                paths.put(userId, user.getString("avatar"));
            }
        }
        return paths;
    }
}
