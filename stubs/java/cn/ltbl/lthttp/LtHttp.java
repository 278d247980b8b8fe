// Stand-in for the outside HTTP library cn.ltbl.lthttp (not obtainable): sends one POST request on a
// background thread (multipart when a file part is present), reads the JSON answer
// {"code":0,"msg":..,"data":..}, parses data into the callback's type argument and calls back on the
// main thread.
package cn.ltbl.lthttp;

import android.os.Handler;
import android.os.Looper;

import cn.ltbl.lthttp.callback.HttpCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LtHttp {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lthttp");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void post(final String url, final RequestParams params, final HttpCallback<T> callback) {
        EXECUTOR.execute(() -> {
            Object result;
            try {
                result = parse(send(url, params), callback);
            } catch (IOException | RuntimeException e) {
                result = new HttpError(HttpError.NETWORK, "网络异常");
            }
            deliver(callback, result);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(final HttpCallback<T> callback, final Object result) {
        if (callback == null) return;
        MAIN.post(() -> {
            if (result instanceof HttpError) callback.onFailure((HttpError) result);
            else callback.onSuccess((T) result);
        });
    }

    private static String send(String url, RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        byte[] body;
        if (params.files.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.texts.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            String boundary = "----lthttp" + UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipart(params, boundary);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + status);
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] multipart(RequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.texts.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, File> e : params.files.entrySet()) {
            File f = e.getValue();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(f.toPath()));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The answer's data as the callback's type argument, or an HttpError for a non-success code. */
    private static Object parse(String body, HttpCallback<?> callback) {
        JSONObject answer = JSON.parseObject(body);
        int code = answer.getIntValue("code");
        if (code != 0) return new HttpError(code, answer.getString("msg"));
        Object data = answer.get("data");
        Type type = callback == null ? Object.class : dataType(callback.getClass());
        if (data == null || type == Object.class || (type == String.class && data instanceof String)) return data;
        return JSON.parseObject(JSON.toJSONString(data), type);
    }

    private static Type dataType(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == HttpCallback.class) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }
}
