/*
 * Accepts a page or websocket address only if it fits the selected profile: the canonical hosts
 * over HTTPS/WSS on the default port, or local hosts over http/ws on listed ports. The ws and cs
 * query parameters of a page address are checked against the same profile, and any parse failure
 * means rejection.
 */
package tr.com.evnera;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Centralised URL allowlist. Profiles are mutually exclusive: canonical HTTPS/WSS
 * for production, and loopback/emulator local endpoints for debugging.
 */
public final class UrlPolicy {
    private UrlPolicy() {}

    public static boolean allows(String value, boolean localProfile, boolean webSocket) {
        try {
            URI uri = new URI(value);
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawFragment() != null) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String scheme = uri.getScheme();
            int port = uri.getPort();
            boolean canonical = host.equals("portal.example") || host.equals("www.portal.example")
                    || host.equals("game.portal.example");
            boolean local = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("10.0.2.2");
            if (localProfile) {
                if (!local) return false;
                if (webSocket) {
                    if (!"ws".equals(scheme) || port != 8787) return false;
                } else if (!("http".equals(scheme)) || (port != 8080 && port != 5173 && port != 5175)) {
                    return false;
                }
            } else {
                if (!canonical) return false;
                if (webSocket ? !"wss".equals(scheme) : !"https".equals(scheme)) return false;
                if (port != -1 && port != 443) return false;
            }

            String query = uri.getRawQuery();
            if (query != null && !webSocket) {
                // Each parameter is decoded before checking. Other parameter names are ignored,
                // and websocket addresses skip this loop.
                for (String raw : query.split("&")) {
                    String[] pair = raw.split("=", 2);
                    String name = URLDecoder.decode(pair[0], "UTF-8");
                    String param = pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                    // The recursive call passes webSocket=true, so it checks only scheme, host and
                    // port, never a nested query.
                    if (name.equals("ws") && !allows(param, localProfile, true)) return false;
                    if (name.equals("cs")) {
                        URI chat = new URI("tcp://" + param);
                        if (chat.getUserInfo() != null || chat.getPort() != 44405 || chat.getHost() == null) return false;
                        String chatHost = chat.getHost().toLowerCase(Locale.ROOT);
                        if (localProfile) {
                            if (!chatHost.equals("127.0.0.1") && !chatHost.equals("localhost") && !chatHost.equals("10.0.2.2")) return false;
                        } else if (!chatHost.equals("game.portal.example")) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
