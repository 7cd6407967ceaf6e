// Stand-in backend: starts the stand-in web servers (the main app's API and resource server on 127.0.0.1:18080, the fixed outside hosts on 127.0.0.1:80).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Each part of the backend is a class with {@code static void register(HttpServer api, HttpServer port80, File dataDir)}
 * that adds its contexts; one line below per part. System properties: stubs.dir (the stubs folder),
 * stubs.data (the data folder, default $STUBS_DATA or /tmp/mobileloc-stubs), stubs.apiPort (18080),
 * stubs.port80 (80), stubs.sessionTtlMs.
 */
public final class Main {
    static final File STUBS_DIR = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
    static final File SERVER_DIR = new File(STUBS_DIR, "server");

    public static void main(String[] args) throws Exception {
        String env = System.getenv("STUBS_DATA");
        File dataDir = new File(System.getProperty("stubs.data", env != null && !env.isEmpty() ? env : "/tmp/mobileloc-stubs"));
        dataDir.mkdirs();
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.apiPort", 18080)), 50);
        HttpServer port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port80", 80)), 50);

        MobileLocApi.register(api, port80, dataDir);
        PhoneRegion.register(api, port80, dataDir);
        PhoneLocationApi.register(api, port80, dataDir);

        api.setExecutor(Executors.newCachedThreadPool());
        port80.setExecutor(Executors.newCachedThreadPool());
        api.start();
        port80.start();
        System.out.println("stand-in backend up: api " + api.getAddress() + ", port80 " + port80.getAddress() + ", data " + dataDir);
    }
}
