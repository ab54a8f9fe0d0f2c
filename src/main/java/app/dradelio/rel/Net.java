/*
 * Calls the relationship server's functions: each one is a POST of its JSON arguments to the
 * server's rpc path, answered with a status and a JSON body. A refused token comes back as 401.
 */
package app.dradelio.rel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 관계 서버 함수 호출. */
final class Net {
    static final String BASE = "https://rel-api.example/rest/v1/rpc/";

    private Net() {}

    static final class Result {
        final int status;
        final String body;

        Result(int status, String body) { this.status = status; this.body = body; }
    }

    // fn 에 argsJson 을 보내고 상태와 본문을 돌려준다. 연결이 안 되면 IOException.
    static Result rpc(String fn, String argsJson) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + fn).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write((argsJson == null ? "{}" : argsJson).getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Result(status, body);
        } finally {
            c.disconnect();
        }
    }

    // 토큰을 서버가 받지 않았다.
    static boolean authFailed(Result r) { return r.status == 401; }
}
