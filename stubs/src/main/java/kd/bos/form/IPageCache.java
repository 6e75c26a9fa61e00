// Stand-in for the platform's kd.bos.form.IPageCache: a page's text cache, written from this project's calls.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    Map<String, String> getAll();
}
