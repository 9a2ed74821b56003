// Stand-in backend server: the app's own backend, played locally on the JDK's HTTP server.
// Run alone with main() (port from the first argument, default 8765), or in-process from tests and
// the start program with start() (127.0.0.1, a free port) and stop(). The app reaches it through the
// system property xmod.server, which sends every request here keeping path and query.
package com.xmodlite.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static HttpServer server;
    private static ExecutorService pool;
    private static Catalog catalog;
    private static ChatHandler chat;
    private static String baseUrl;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        System.out.println("Stand-in server at " + url + ", files in " + catalog.dir);
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:41234. */
    public static String start() throws IOException {
        return start(0);
    }

    /** Starts once; a second call returns the running server's base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server != null) return baseUrl;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://127.0.0.1:" + s.getAddress().getPort();
        try (InputStream seed = openSeed()) {
            catalog = new Catalog(url, seed);
        }
        ListHandler lists = new ListHandler(catalog);
        ConfigHandler config = new ConfigHandler(catalog);
        Uploads uploads = new Uploads(catalog);
        s.createContext("/datalist.php", lists);
        s.createContext("/xxdatalist.php", lists);
        s.createContext("/searchassist.php", lists);
        s.createContext("/packagestatev2.php", new PackageStateHandler(catalog));
        s.createContext("/BaseAPI.php", new BaseApiHandler(catalog));
        s.createContext("/a_control_d.php", config);
        s.createContext("/splashlist.php", config);
        s.createContext("/xxconfig.php", config);
        s.createContext("/appevent.php", new EventHandler(catalog));
        s.createContext("/files/", new FileHandler(catalog));
        s.createContext("/upload", uploads);
        Accounts accounts = new Accounts(catalog);
        chat = new ChatHandler(catalog, accounts);
        s.createContext("/chat/api/connect", chat.connect);
        s.createContext("/chat/api/request", chat);
        // Envelope requests (activities 1602, push tags 1618, upload token 2001): at their paths and,
        // since the user API's base URL is configurable, at any other path too.
        EnvelopeHandler envelopes = new EnvelopeHandler(catalog, uploads, accounts);
        for (String path : new String[] {"/XXMGActivityCenter.php", "/pushtag.php", "/user/api/qiniu/XXQiNiuStorageManager.php", "/"}) {
            s.createContext(path, envelopes);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        baseUrl = url;
        return url;
    }

    /** The chat messages that reached the user (uin) and wait for the user's connection. */
    public static synchronized java.util.List<com.im.proto.ChatProto.Message> chatReceived(long uin) {
        return chat.received(uin);
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        catalog.delete();
        server = null;
        baseUrl = null;
    }

    /** The seed file: -Dxmod.seed, else stubs/server/seed.properties, else seed.properties on the class path. */
    private static InputStream openSeed() throws IOException {
        File f = new File(System.getProperty("xmod.seed", "stubs/server/seed.properties"));
        if (f.isFile()) return new FileInputStream(f);
        InputStream in = StandInServer.class.getResourceAsStream("/seed.properties");
        if (in == null) throw new IOException("no seed data at " + f.getAbsolutePath());
        return in;
    }
}
