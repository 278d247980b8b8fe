/*
 * Exercises the API client's login, feedback upload and notice-list calls end to end against the
 * base class's server. Each test fires one asynchronous request and blocks until its callback
 * runs. Callbacks store either the parsed model or the HttpError in one shared field, which await
 * polls. The test then casts that field to the outcome it expects, so an unexpected outcome fails
 * as a ClassCastException.
 */
package com.ralsavel.sdk.api;

import static org.junit.Assert.*;

import cn.ltbl.lthttp.HttpError;
import cn.ltbl.lthttp.ParamType;
import cn.ltbl.lthttp.RequestParams;
import cn.ltbl.lthttp.callback.HttpCallback;

import com.ralsavel.sdk.SdkTestBase;
import com.ralsavel.sdk.config.AppConfig;
import com.ralsavel.sdk.model.Announcement;
import com.ralsavel.sdk.model.FeedbackInfo;
import com.ralsavel.sdk.model.UserInfo;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

public class ApiClientTest extends SdkTestBase {
    /**
     * Written by whichever callback runs and read by await. JUnit 4 builds a fresh instance for
     * each test method, so it starts null in every test.
     */
    private Object got;

    /**
     * Any non-null value ends the wait, whether success or failure, so the caller's cast decides
     * which outcome passes.
     */
    private Object await() {
        waitFor(() -> got != null);
        return got;
    }

    /**
     * Both branches write the same field; the model on success, the HttpError otherwise.
     */
    private HttpCallback<UserInfo> userCallback() {
        return new HttpCallback<UserInfo>() {
            public void onSuccess(UserInfo u) {
                got = u;
            }

            public void onFailure(HttpError e) {
                got = e;
            }
        };
    }

    private RequestParams account(String password) {
        return new RequestParams().put("username", "player@example.com").put("password", password);
    }

    @Test
    public void successParsesDataAndSendsToken() {
        startGame();
        // Set before the call so the client's request carries it. The last assertion reads it back
        // from the params the server recorded for the login path.
        AppConfig.params.put("TOKEN", "t-1");
        ApiClient.getInstance().login(account("123456"), userCallback());
        UserInfo u = (UserInfo) await();
        assertEquals("13800138000", u.mobile);
        assertFalse(u.token.isEmpty());
        assertEquals("t-1", server.lastParams("/api/user/login").get("TOKEN"));
    }

    @Test
    public void serverRefusalReachesOnFailure() {
        startGame();
        ApiClient.getInstance().login(account("wrong"), userCallback());
        HttpError e = (HttpError) await();
        // A refusal by the server arrives through onFailure as an HttpError carrying the server's
        // code and message, not as a parsed UserInfo.
        assertEquals(1, e.code);
        assertEquals("账号或密码错误", e.getMessage());
    }

    @Test
    public void unreachableServerIsNetworkFailure() throws Exception {
        startGame();
        // Kept so the finally block can restore the shared config for later tests; without it they
        // would all target the dead port.
        String base = AppConfig.getInstance().base_url;
        int port;
        // Port 0 makes the OS pick a free port. The socket closes at the end of the try, which
        // leaves that port most likely unbound, so the login connect is refused rather than
        // answered.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AppConfig.getInstance().base_url = "http://127.0.0.1:" + port;
        try {
            ApiClient.getInstance().login(account("123456"), userCallback());
            assertEquals(-999, ((HttpError) await()).code);
        } finally {
            AppConfig.getInstance().base_url = base;
        }
    }

    @Test
    public void multipartUploadCarriesTextAndFile() throws Exception {
        startGame();
        loginBySms("13900000201");
        File img = File.createTempFile("shot", ".png");
        // The bytes include 0 and (byte) 255, which a text encoding could alter, so the
        // byte-for-byte compare below checks a binary upload.
        Files.write(img.toPath(), new byte[]{1, 2, 3, 0, (byte) 255});
        RequestParams params = new RequestParams().put("id", -1).put("content", "卡住了")
                .put(ParamType.TYPE_FILE, "img[0]", img);
        ApiClient.getInstance().submitFeedback(params, new HttpCallback<FeedbackInfo>() {
            public void onSuccess(FeedbackInfo f) {
                got = f;
            }

            public void onFailure(HttpError e) {
                got = e;
            }
        });
        FeedbackInfo f = (FeedbackInfo) await();
        assertEquals("卡住了", f.content);
        // The returned files field is opened as a URL; matching its bytes to the temp file shows
        // the stored upload is unchanged.
        try (InputStream in = new URL(f.files).openStream()) {
            assertArrayEquals(Files.readAllBytes(img.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void listAnswerParsesIntoElementType() {
        startGame();
        // Page 2 with pagesize 5. The answer must decode into Announcement objects, five of them,
        // the first with id 7 and its title, rather than into raw maps.
        ApiClient.getInstance().getNoticeList(new RequestParams().put("page", 2).put("pagesize", 5),
                new HttpCallback<List<Announcement>>() {
                    public void onSuccess(List<Announcement> list) {
                        got = list;
                    }

                    public void onFailure(HttpError e) {
                        got = e;
                    }
                });
        // got is an Object and the element type is erased at runtime, so this cast cannot be
        // checked.
        @SuppressWarnings("unchecked")
        List<Announcement> list = (List<Announcement>) await();
        assertEquals(5, list.size());
        Announcement first = list.get(0);
        assertEquals(7, first.id);
        assertEquals("官方资讯", first.title);
    }
}
