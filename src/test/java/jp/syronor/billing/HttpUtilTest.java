/*
 * Tests HttpUtil against a JDK HttpServer on a free local port that echoes each request, so the
 * assertions can see what was sent. The request path picks the reply status; for example, url +
 * "400" answers with 400. query is checked for GET and POST encodings, for failure on an error
 * status or a stopped server, and for refusing other methods. The async calls are checked to
 * answer on the main looper, and reachable is checked against the active network.
 */
package jp.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    private String url;

    /** Answers "METHOD query body X-Test-header" with the status given by the path, and an Answer header. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The echo is method, raw query, body and X-Test header joined by single spaces. An absent
        // query or header prints as null and an empty body as nothing, so a GET with q=a+b and
        // header h gives "GET q=a+b  h" with two spaces.
        server.createContext("/", exchange -> {
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                    + exchange.getRequestHeaders().getFirst("X-Test");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Answer", "yes");
            // The path after the slash is used as the status code, which is why every test URL
            // ends in a number.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void querySendsValuesAndHeadersAndReadsTheAnswer() {
        // The arguments are method, url, headers, values and raw body; on a GET the values go into
        // the query, with the space encoded as +.
        HttpUtil.HttpResult result = HttpUtil.query("GET", url + "200", map("X-Test", "h"), map("q", "a b"), null);
        assertTrue(result.result);
        assertEquals(200, result.statusCode);
        assertEquals("GET q=a+b  h", result.body);
        assertEquals("yes", result.header.get("Answer"));

        // On a POST the values become the form body and the query is null, and a raw body string
        // is sent unchanged.
        assertEquals("POST null k=v null", HttpUtil.query("POST", url + "201", null, map("k", "v"), null).body);
        assertEquals("POST null raw body null", HttpUtil.query("POST", url + "200", null, null, "raw body").body);
    }

    @Test
    public void queryFailsOnStatus400AndOverOrNoServer() {
        // A status of 400 or more gives result false, keeps the status code and leaves the body
        // null.
        HttpUtil.HttpResult result = HttpUtil.query("GET", url + "400", null, null, null);
        assertFalse(result.result);
        assertEquals(400, result.statusCode);
        assertNull(result.body);
        // Once the server is stopped the connection itself fails, and result is false as well.
        server.stop(0);
        assertFalse(HttpUtil.query("GET", url + "200", null, null, null).result);
    }

    @Test(expected = IllegalArgumentException.class)
    public void queryRefusesAnUnknownMethod() {
        // Only GET and POST are accepted; any other method throws.
        HttpUtil.query("PUT", url + "200", null, null, null);
    }

    @Test
    public void asyncCallsAnswerOnTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> get = new AtomicReference<>(), post = new AtomicReference<>(), form = new AtomicReference<>();
        // The async calls take a context, callback, url, headers, and either a value map or a body
        // string; the third call passes a null context.
        HttpUtil.getAsync(activity, callback(get), url + "200", null, map("q", "1"));
        HttpUtil.postAsync(activity, callback(post), url + "200", map("X-Test", "h"), "body");
        HttpUtil.postAsync(null, callback(form), url + "200", null, map("k", "v"));
        // Replies are posted to the main looper, which Robolectric runs only when idled, so the
        // loop idles it every 10 ms for up to 5 s until all three answers arrive.
        for (int i = 0; i < 500 && (get.get() == null || post.get() == null || form.get() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("GET q=1  null", get.get());
        assertEquals("POST null body h", post.get());
        assertEquals("POST null k=v null", form.get());
    }

    private static HttpUtil.HttpCallback callback(final AtomicReference<String> answer) {
        return new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                // Fails if the callback runs on any thread other than the main one.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                answer.set(result.body);
            }
        };
    }

    @Test
    public void reachableFollowsTheActiveNetwork() {
        // Robolectric starts with an active network, and clearing it makes reachable return false.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(HttpUtil.reachable(activity));
        shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(HttpUtil.reachable(activity));
    }
}
