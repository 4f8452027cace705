/* Stand-in for the host platform's resource manager: returns the given text with its arguments filled in at {0}, {1}... or %1$s, %2$s.... */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            String value = String.valueOf(args[i]);
            text = text.replace("{" + i + "}", value).replace("%" + (i + 1) + "$s", value);
        }
        return text;
    }
}
