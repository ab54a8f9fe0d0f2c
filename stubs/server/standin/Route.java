/*
 * Part of the stand-in server: routes https://*.example to the stand-in on 127.0.0.1 for this JVM
 * (tests and the start). The JVM takes one URL handler factory, and Robolectric loads classes per
 * sandbox, so the port is shared through a system property. Every other https URL keeps the JDK's
 * own handler.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
        return new Plain(u, (HttpURLConnection) new URL("http", "127.0.0.1", port,
                "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY));
    }

    /**
     * The JDK's HttpServer sends header names as "Set-cookie", and the JDK client's header map is
     * case-sensitive where Android's is not; this connection hands on every call and gives the
     * headers back under case-insensitive names, as Android does.
     */
    private static final class Plain extends HttpURLConnection {
        private final HttpURLConnection c;

        Plain(URL u, HttpURLConnection c) { super(u); this.c = c; }

        @Override public Map<String, List<String>> getHeaderFields() {
            Map<String, List<String>> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                if (e.getKey() != null) m.put(e.getKey(), e.getValue());
            return Collections.unmodifiableMap(m);
        }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
        @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
        @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return false; }
    }
}
