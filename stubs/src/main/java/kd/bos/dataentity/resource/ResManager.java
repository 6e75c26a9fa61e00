// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: returns the default text as written, written from this project's calls.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns {@code text} unchanged: there is one locale, and the texts are not format patterns (some carry SQL quotes).
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
