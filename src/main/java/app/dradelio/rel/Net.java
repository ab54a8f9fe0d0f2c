package app.dradelio.rel;

final class Net {
    private Net() {}

    static final class Result {
        final int status;
        final String body;

        Result(int status, String body) { this.status = status; this.body = body; }
    }

    static Result rpc(String fn, String argsJson) throws java.io.IOException { return new Result(0, ""); }

    static boolean authFailed(Result r) { return r.status == 401; }
}
