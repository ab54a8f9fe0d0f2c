/*
 * Part of the stand-in server: routes https://*.example to the stand-in on 127.0.0.1 for this JVM
 * (tests and the start). The JVM takes one URL handler factory, and Robolectric loads classes per
 * sandbox, so the port is shared through a system property. Every other https URL keeps the JDK's
 * own handler.
 */
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class Route extends URLStreamHandler {
    private final URLStreamHandler jdk;

    private Route(URLStreamHandler jdk) { this.jdk = jdk; }

    static synchronized void to(int port) {
        System.setProperty("standin.port", String.valueOf(port));
        if (System.getProperty("standin.routed") != null) return;
        URLStreamHandler jdk;
        try {
            // The JDK's own https handler (surefire's argLine exports its package to us).
            jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Route(jdk) : null);
        System.setProperty("standin.routed", "true");
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        if (!u.getHost().endsWith(".example")) return new URL(null, u.toString(), jdk).openConnection();
        int port = Integer.getInteger("standin.port");
        return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
    }
}
