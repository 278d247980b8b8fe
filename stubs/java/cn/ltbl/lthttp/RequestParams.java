// Stand-in for the outside HTTP library cn.ltbl.lthttp (not obtainable): a request's text and file parts.
package cn.ltbl.lthttp;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    final Map<String, String> texts = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();

    public RequestParams put(String key, Object value) {
        texts.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public RequestParams put(ParamType type, String key, File file) {
        files.put(key, file);
        return this;
    }
}
