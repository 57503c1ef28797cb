/*
 * Base class for the service tests. Before each test it fetches the application and drops the
 * LocalBroadcastManager singleton; after each test it stops any HTTP server on the loopback port.
 * Robolectric only records service starts, so tests take the next recorded start with nextStarted
 * and run it with start. Waiting is done by until, which idles the main looper between checks.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts services as Android would, records local broadcasts and serves bytes on 127.0.0.1.
 */
abstract class ServiceTestSupport {

    /**
     * Set afresh before each test.
     */
    Application app;
    /**
     * Stays null until a test serves something or sets it itself; stopped after each test.
     */
    HttpServer server;

    @Before
    public void forgetEarlierTestsReceivers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a static singleton that would keep the receivers of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, with no grace period for exchanges still open.
        if(server!=null) server.stop(0);
    }

    /** Serves body at path with the status and Content-Type given; returns its URL. */
    String serve(String path, int status, String type, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the server.
        if(server==null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Several paths share the one server; each handler sends exactly body.length bytes with
        // the given status, even for errors such as 404.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String url(String path) {
        // Needs the server to exist already; called earlier, it throws NullPointerException.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intents of the local broadcasts with these actions, from now on. */
    List<Intent> record(String... actions) {
        // A copy-on-write list lets tests stream over or clear it while broadcasts keep arriving.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries with 10 ms sleeps allow about ten seconds; the looper is idled before each
        // check so posted broadcasts are delivered.
        for(int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next service start recorded, which must be for the class. */
    Intent nextStarted(Class<? extends Service> serviceClass) {
        // Pops the start, so each recorded start can be taken once; it also fails if the start is
        // for another class.
        Intent intent = shadowOf(app).getNextStartedService();
        if(intent==null) fail("no service started");
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        // Creates the service and delivers one start command with start id 1, returning the
        // instance.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Arbitrary bytes that tests compare but never treat as audio.
     */
    static final byte[] SONG = "not really an mp3".getBytes(StandardCharsets.UTF_8);

    static Intent downloadIntent(String url) {
        return cacheIntent("DOWNLOAD").putExtra("best.song.ofultraman.extra.FROM_URI", url);
    }

    /** Starts the FileDownloader that the service asked for, as Android would. */
    Intent runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        start(FileDownloader.class, intent);
        return intent;
    }

    /** An AudioCacheService started with a DOWNLOAD of SONG from path, once it is cached. */
    AudioCacheService downloaded(String path) throws Exception {
        String url = serve(path, 200, "audio/mpeg", SONG);
        AudioCacheService service = start(AudioCacheService.class, downloadIntent(url));
        runDownloader();
        until(() -> service.isCached(url));
        return service;
    }

    static Intent cacheIntent(String action) {
        // Actions and extras are built from fixed prefixes, so tests pass only the last word.
        return new Intent("best.song.ofultraman.AudioCache.action." + action);
    }

    static String extra(Intent intent, String name) {
        return intent.getStringExtra("best.song.ofultraman.extra." + name);
    }
}
