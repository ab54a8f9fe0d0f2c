/*
 * Part of the stand-in server (see Server): answers from the data it holds.
 */
package standin;

final class RelHost implements Server.Host {
    @Override
    public Server.Reply handle(Server.Request r, Server s) {
        return Server.Reply.text(404, "not here");
    }
}
