/*
 * Drives the library's services and requests under Robolectric against a local HTTPS server,
 * reached through a CONNECT proxy named in https.proxyHost and https.proxyPort. Each test maps
 * paths to canned answers, and the server records every request's path and body, which
 * assertRequest takes off in arrival order with a ten-second wait. Replies come back on the main
 * looper, so waitFor idles that looper while polling a condition. assertNextRequestIn checks the
 * delay of the next AlarmManager alarm and that the alarm starts BannersService.
 */
package com.am.adlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adhosts.AdServer;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.am.adlib.ads.banner.ClickType;
import com.dorvalor.KillerTomatoes.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's jobs, against an HTTPS server of the test's own that stands for the ad hosts, with the
 * stand-in's certificate and CONNECT tunnel (stubs/server/adhosts/AdServer.java) as https.proxyHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLibTest {
    /**
     * Path of the banner configuration request.
     */
    private static final String CONFIG_PATH = "/handler/2/1/get";
    /**
     * Path to {status, body}; a path without an entry gets status 200 with no body.
     */
    private final Map<String, String[]> answers = new HashMap<>();
    /**
     * Filled on the server's threads and drained on the test thread, hence a blocking, thread-safe
     * queue.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private HttpsServer server;
    private ServerSocket proxy;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same file the library writes through PrefsStore under the name adlib_dt.
        prefs = app.getSharedPreferences("adlib_dt", Context.MODE_PRIVATE);
        // A fixed ANDROID_ID, so the posted bodies can be checked for android_id "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Port 0 lets the system pick a free port for each test.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AdServer.tls(Path.of("stubs/adhosts.p12"))));
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Recorded before the reply is sent, so the request is already queued when the app
            // sees the answer.
            received.add(new String[] {path, new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            final String[] answer = answers.getOrDefault(path, new String[] {"200", ""});
            final byte[] body = answer[1].getBytes(UTF_8);
            // A length of -1 tells HttpExchange that no body follows.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The tunnel loop blocks in accept; closing the proxy in tearDown makes it throw, which
        // ends the thread quietly.
        new Thread(() -> {
            try {
                AdServer.tunnel(proxy, server.getAddress().getPort());
            } catch (IOException closed) {
            }
        }).start();
        // Set anew in every test because the proxy port changes each time.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    @After
    public void tearDown() throws IOException {
        proxy.close();
        server.stop(0);
    }

    @Test
    public void gameStartsAndResumes() {
        // The game's launcher activity must start and reach the resumed state.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isResumed());
    }

    @Test
    public void liveConfigIsRequestedProcessedSavedAndRescheduled() throws Exception {
        // These stored values feed both the request's cntr field and the {country} and {ip}
        // placeholders of the saved banners.
        PrefsStore.putString(app, "adlib_dt", "cn", "FR");
        PrefsStore.putString(app, "adlib_dt", "ip", "10.0.0.7");
        answers.put(CONFIG_PATH, new String[] {"200", Files.readString(Path.of("stubs/config.json"))});

        // The intent's app_id 7 takes the place of the manifest's value.
        final BannersService service = startBanners(new Intent().putExtra("app_id", 7));
        assertRequest(CONFIG_PATH, "app_id=7&b_version=2.2.2&cntr=FR");
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        final JSONObject saved = new JSONObject(prefs.getString("bn", ""));
        // {app_label} "Killer Tomatoes" is URL-encoded to Killer%20Tomatoes because the banner
        // text is a URL, and {ip} becomes 10.0.0.7.
        assertEquals("http://ads-static.example/b?app=com.dorvalor.KillerTomatoes&label=Killer%20Tomatoes"
                        + "&ip=10.0.0.7&c=FR",
                saved.getJSONArray("banners").getJSONObject(0).getString("text"));
        assertEquals("<p>Killer Tomatoes in FR</p>", saved.getJSONObject("backfill").getString("text"));
        assertTrue(prefs.getBoolean("se", false));
        assertEquals(80, prefs.getInt("sm", 0));
        assertFalse(prefs.getBoolean("ir", true));
        // 1200 s, so the configuration sets a 20-minute interval, and the next alarm's intent
        // still carries app_id 7.
        final Intent next = assertNextRequestIn(1200 * 1000);
        assertEquals(7, next.getIntExtra("app_id", 0));
    }

    @Test
    public void failedOrEmptyConfigKeepsDefaultRateAndManifestAppId() throws Exception {
        // A server error, an empty 200 reply and an empty JSON object must all be handled the same
        // way.
        for (String[] answer : new String[][] {{"500", "error"}, {"200", ""}, {"200", "{}"}}) {
            answers.put(CONFIG_PATH, answer);
            final BannersService service = startBanners(new Intent());
            // Without an extra the manifest's app_id 1 is sent, and cntr is empty because no
            // country is stored.
            assertRequest(CONFIG_PATH, "app_id=1&b_version=2.2.2&cntr=");
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            assertFalse(prefs.getBoolean("ir", true));
            assertFalse(prefs.contains("bn"));
            // Ten minutes when no usable configuration arrived.
            assertNextRequestIn(10 * 60 * 1000);
        }
    }

    @Test
    public void restartWithoutIntentRequestsConfigForManifestAppId() throws Exception {
        final BannersService service = Robolectric.buildService(BannersService.class).create().get();
        // A null intent, as delivered when the system restarts a sticky service.
        service.onStartCommand(null, 0, 1); // as the system restarts a sticky service
        assertRequest(CONFIG_PATH, "app_id=1&b_version=2.2.2&cntr=");
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNextRequestIn(10 * 60 * 1000);
    }

    @Test
    public void testModeSavesConfigFromAssetWithoutRequest() throws Exception {
        final BannersService service = startBanners(new Intent().putExtra("test_mode", true));
        // Checked without waitFor: in this mode the service stops within onStartCommand.
        assertTrue(shadowOf(service).isStoppedBySelf());
        final String text = new JSONObject(prefs.getString("bn", ""))
                .getJSONArray("banners").getJSONObject(0).getString("text");
        assertTrue(text, text.contains("Test banner for Killer Tomatoes"));
        assertFalse(prefs.getBoolean("ir", true));
        // Fifteen minutes in test mode, and no request ever reaches the server.
        assertNextRequestIn(15 * 60 * 1000);
        assertTrue(received.isEmpty());
    }

    @Test
    public void dailyScriptIsFetchedAndStored() throws Exception {
        answers.put("/static/js/cb.js", new String[] {"200", "var cb = 1;"});
        final EveryDayService service =
                Robolectric.buildService(EveryDayService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The script body is stored verbatim under js.
        assertEquals("var cb = 1;", prefs.getString("js", ""));
    }

    @Test
    public void focusTimeIsReportedWhenFocusServiceStops() throws Exception {
        PrefsStore.putString(app, "adlib_dt", "cn", "DE");
        final ServiceController<FocusService> focus =
                Robolectric.buildService(FocusService.class).create().startCommand(0, 1);
        // Advances Robolectric's clock by five seconds, so elapsedRealtime moves by exactly 5000
        // ms before destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        focus.destroy();
        // A null body skips the body check; the returned body is parsed here instead.
        final JSONObject usage = new JSONObject(assertRequest("/usage", null));
        assertEquals(1, usage.getInt("app_id"));
        assertEquals("device-1", usage.getString("android_id"));
        assertEquals("DE", usage.getString("country"));
        assertEquals(5000, usage.getLong("time_on"));
    }

    @Test
    public void paramsStoreIpAndOnlyTwoLetterCountries() throws Exception {
        answers.put("/params.php", new String[] {"200", "{\"ip\":\"10.0.0.7\",\"cntr\":\"FR\"}"});
        new ParamsRequest(app).start();
        assertRequest("/params.php", "{\"params\":[\"ip\",\"cntr\"]}");
        // Waiting for the country key means the first answer has been processed.
        waitFor(() -> prefs.contains("cn"));
        assertEquals("10.0.0.7", prefs.getString("ip", ""));

        answers.put("/params.php", new String[] {"200", "{\"ip\":\"10.0.0.8\",\"cntr\":\"FRA\"}"});
        new ParamsRequest(app).start();
        // Waits on ip, because cn does not change this time.
        waitFor(() -> prefs.getString("ip", "").equals("10.0.0.8"));
        assertEquals("FR", prefs.getString("cn", ""));
    }

    @Test
    public void eventsArePostedToTheirEndpoints() throws Exception {
        final EventReporter reporter = new EventReporter(app, 7, "FR");
        reporter.sendRequest("Co", "banner", 2);
        reporter.sendImpression("Co", "banner", 2);
        reporter.sendClick("Co", "banner", 2, ClickType.Banner);
        final Map<String, JSONObject> events = new HashMap<>();
        // Each event is posted on its own thread, so the three requests can arrive in any order
        // and are keyed by path.
        for (int i = 0; i < 3; i++) {
            final String[] request = received.poll(10, SECONDS);
            events.put(request[0], new JSONObject(request[1]));
        }
        for (String path : new String[] {"/req", "/imp", "/click"}) {
            final JSONObject event = events.get(path);
            // Only the click body carries click_type, with Banner's value; it is removed so that
            // all three bodies can be compared as one string.
            assertEquals(path.equals("/click") ? ClickType.Banner.getValue() : -1, event.optInt("click_type", -1));
            event.remove("click_type");
            assertEquals(path, "{\"app_id\":7,\"android_id\":\"device-1\",\"country\":\"FR\",\"company\":\"Co\","
                    + "\"name\":\"banner\",\"sdk\":\"2.2.2\",\"layer\":2}", event.toString());
        }
    }

    private BannersService startBanners(Intent intent) {
        return Robolectric.buildService(BannersService.class, intent).create().startCommand(0, 1).get();
    }

    private String assertRequest(String path, String body) throws InterruptedException {
        // After ten seconds without a request, poll returns null and the next line throws, failing
        // the test.
        final String[] request = received.poll(10, SECONDS);
        assertEquals(path, request[0]);
        if (body != null) {
            assertEquals(body, request[1]);
        }
        return request[1];
    }

    private Intent assertNextRequestIn(long delayMs) {
        final ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        final long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Some time passes between scheduling and this check, so a delay up to 10 s short is
        // accepted; for 600000 ms, any delay from 590001 to 600000 passes.
        assertTrue("next request in " + delay, delay > delayMs - 10000 && delay <= delayMs);
        final Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BannersService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, running the main looper's posted
        // callbacks each round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never came true.
        assertTrue(done.getAsBoolean());
    }
}
