/*
 * Runs NetworkClient and CookieUtils against a local HttpServer. The server echoes each request's
 * method, URI, Authorization header and body, or refuses /refuse with 403 and an error JSON. The
 * first test covers the GET, POST, PATCH and execute paths, then the result when the server has
 * stopped. The second shows a failed host being reported to a callback and the request answered by
 * a fallback host. The third swaps the process-wide default CookieHandler and restores it
 * afterwards.
 */
package com.ralronia.aegis.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;

import com.ralronia.aegis.core.cache.FallbackHttpDataSource;
import com.ralronia.aegis.core.response.HttpResponse;
import com.ralronia.aegis.core.util.CookieUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private HttpServer server;
    private String base;

    /** Answers 403 with an error JSON on /refuse, else 200 echoing method, auth header and body. */
    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean refuse = ex.getRequestURI().getPath().equals("/refuse");
            byte[] reply = (refuse ? "{\"code\":4011,\"message\":\"invalid token or otp\"}"
                    : ex.getRequestMethod() + " " + ex.getRequestURI() + " auth="
                    + ex.getRequestHeaders().getFirst("Authorization") + " body=" + body)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Served-By", "test");
            // The content length is the byte length of the UTF-8 reply, not the length of the
            // string.
            ex.sendResponseHeaders(refuse ? 403 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestsReturnCodeBodyHeadersOrError() throws Exception {
        // The fourth argument reaches the server as the Authorization header, as the
        // "auth=token-1" echoes show; no fallback hosts are given.
        NetworkClient client = new NetworkClient(null, new ArrayList<>(), null, "token-1");

        HttpResponse got = client.get(new URL(base + "/a?x=1"));
        assertEquals(200, got.getCode());
        assertTrue(got.isSuccessful());
        // A GET has an empty body, which echoes as "body=" with nothing after it.
        assertEquals("GET /a?x=1 auth=token-1 body=", got.getBody());
        assertEquals("test", got.getHeaders().get("X-Served-By"));

        assertEquals("POST /b auth=token-1 body={\"k\":1}", client.post(new URL(base + "/b"), "{\"k\":1}").getBody());
        assertEquals("PATCH /c auth=token-1 body=[]", client.request(new URL(base + "/c"), HttpMethod.PATCH,
                new Headers.Builder().build(), "[]").getBody());

        HttpResponse refused = client.execute(new URL(base + "/refuse"), HttpMethod.GET,
                new Headers.Builder().build(), null, false);
        assertEquals(403, refused.getCode());
        assertFalse(refused.isSuccessful());
        // For a non-2xx reply, the server's body comes back through getMessage.
        assertEquals("{\"code\":4011,\"message\":\"invalid token or otp\"}", refused.getMessage());

        // Stopping the server mid-test makes the next call fail to connect. The client then
        // returns code -1 with a null body and the exception instead of throwing.
        server.stop(0);
        HttpResponse down = client.get(new URL(base + "/a"));
        assertEquals(-1, down.getCode());
        assertNull(down.getBody());
        assertNotNull(down.getException());
    }

    @Test
    public void unreachableHostFallsBackToTheNextHost() throws Exception {
        List<String> failed = new ArrayList<>();
        NetworkClient client = new NetworkClient(null, List.of("127.0.0.1"),
                (host, e) -> failed.add(host), null);
        int port = server.getAddress().getPort();
        HttpResponse response = client.get(new URL("http://127.0.0.2:" + port + "/f"));
        assertEquals("GET /f auth=null body=", response.getBody());
        // Only the host that failed is reported, once.
        assertEquals(List.of("127.0.0.2"), failed);
    }

    @Test
    public void cookiesOfTheDefaultHandlerForAUrl() throws Exception {
        // The default handler is global to the JVM, so the previous one is saved here and restored
        // in finally.
        CookieHandler before = CookieHandler.getDefault();
        try {
            CookieManager manager = new CookieManager();
            for (String name : new String[]{"a", "s"}) {
                HttpCookie cookie = new HttpCookie(name, name.equals("a") ? "1" : "2");
                cookie.setDomain("video.example");
                cookie.setPath("/");
                cookie.setSecure(name.equals("s"));
                manager.getCookieStore().add(URI.create("https://video.example/"), cookie);
            }
            CookieHandler.setDefault(manager);
            // For https both cookies go into the header, joined by "; ". For plain http the secure
            // cookie "s" is left out.
            assertEquals("a=1; s=2", CookieUtils.buildCookieHeader("https://video.example"));
            assertEquals("a=1", CookieUtils.buildCookieHeader("http://video.example/hls/index.m3u8"));

            // a default handler that is not a CookieManager: no header here, OkHttp asks it
            List<URI> asked = new ArrayList<>();
            // This handler records each URI it is asked about and returns no cookies, so the
            // assert below can check which request consulted it.
            CookieHandler.setDefault(new CookieHandler() {
                @Override
                public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                    asked.add(uri);
                    return Map.of();
                }

                @Override
                public void put(URI uri, Map<String, List<String>> headers) {
                }
            });
            // When the default handler is not a CookieManager, buildCookieHeader returns an empty
            // string. The handler is then asked when the data source opens the URL, exactly once,
            // for the opened URI.
            assertEquals("", CookieUtils.buildCookieHeader("https://video.example/"));
            FallbackHttpDataSource source = new FallbackHttpDataSource.Factory(null).createDataSource();
            source.open(new DataSpec(Uri.parse(base + "/a")));
            source.close();
            assertEquals(List.of(URI.create(base + "/a")), asked);
        } finally {
            CookieHandler.setDefault(before);
        }
    }
}
