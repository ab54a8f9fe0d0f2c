package app.dradelio.work;

import android.content.Context;

import org.json.JSONArray;

public final class Api {
    private Api() {}

    public static final class Result {
        public final int status;
        public final String body;

        Result(int status, String body) { this.status = status; this.body = body; }
    }

    public static final class State {
        public final String name;
        public final JSONArray tasks;

        State(String name, JSONArray tasks) { this.name = name; this.tasks = tasks; }
    }

    public static Result get(Context c, String path) throws Exception { return request(c, "GET", path, null); }

    public static Result post(Context c, String path, String body) throws Exception { return request(c, "POST", path, body); }

    public static Result request(Context c, String method, String path, String body) throws Exception { return new Result(0, ""); }

    public static State load(Context c) { return null; }

    public static boolean hasCookie(Context c) { return false; }

    public static void setCookie(Context c, String pair) {}
}
