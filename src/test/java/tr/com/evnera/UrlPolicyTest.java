/*
 * Checks UrlPolicy.allows(url, local profile, websocket) directly, using two helpers for page
 * URLs. The live profile takes https, or wss for websockets, on three hosts at the default port.
 * The local profile takes http, or ws, on loopback and emulator hosts at listed ports. Both
 * profiles refuse user info and fragments, require ws and cs query values to fit the same profile,
 * and refuse anything that does not parse.
 */
package tr.com.evnera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the allowlist that every launch, save and link rests on. */
public class UrlPolicyTest {
    /**
     * The third argument is false, meaning a page URL rather than a websocket URL.
     */
    private static boolean live(String url) {
        return UrlPolicy.allows(url, false, false);
    }

    private static boolean local(String url) {
        return UrlPolicy.allows(url, true, false);
    }

    @Test
    public void liveProfileTakesHttpsOnTheCanonicalHostsAndDefaultPort() {
        assertTrue(live("https://portal.example/online/"));
        // Host case is ignored and an explicit 443 counts as the default port. Only the listed
        // hosts pass, not deeper subdomains.
        assertTrue(live("https://WWW.portal.example/"));
        assertTrue(live("https://game.portal.example:443/online/"));
        assertFalse(live("https://other.example/"));
        assertFalse(live("https://sub.game.portal.example/"));
        assertFalse(live("http://portal.example/"));
        assertFalse(live("https://portal.example:8443/"));
        assertFalse(live("https://localhost:8080/"));
        assertTrue(UrlPolicy.allows("wss://game.portal.example/ws", false, true));
        assertFalse(UrlPolicy.allows("https://game.portal.example/ws", false, true));
    }

    @Test
    public void localProfileTakesHttpOnLoopbackAndEmulatorWithItsPorts() {
        assertTrue(local("http://localhost:8080/"));
        assertTrue(local("http://127.0.0.1:5173/"));
        assertTrue(local("http://10.0.2.2:5175/online/"));
        // A local URL needs one of the allowed ports; a missing port or any other port is refused.
        assertFalse(local("http://localhost/"));
        assertFalse(local("http://localhost:3000/"));
        assertFalse(local("https://localhost:8080/"));
        assertFalse(local("http://192.168.1.2:8080/"));
        assertFalse(local("https://portal.example/"));
        assertTrue(UrlPolicy.allows("ws://10.0.2.2:8787", true, true));
        assertFalse(UrlPolicy.allows("ws://10.0.2.2:8080", true, true));
        assertFalse(UrlPolicy.allows("wss://10.0.2.2:8787", true, true));
    }

    @Test
    public void userInfoAndFragmentsAreRefusedInBothProfiles() {
        assertFalse(live("https://user@portal.example/"));
        assertFalse(live("https://portal.example/#top"));
        assertFalse(local("http://user:pw@localhost:8080/"));
        assertFalse(local("http://localhost:8080/#x"));
    }

    @Test
    public void wsAndCsQueryValuesMustFitTheProfile() {
        // ws must decode to a websocket URL the profile allows, and cs must be a host and port it
        // allows. A bare ws with no value is refused.
        assertTrue(live("https://portal.example/?ws=wss%3A%2F%2Fgame.portal.example%2Fws&cs=game.portal.example:44405"));
        assertFalse(live("https://portal.example/?ws=ws%3A%2F%2Fgame.portal.example%2Fws"));
        assertFalse(live("https://portal.example/?ws"));
        assertFalse(live("https://portal.example/?cs=127.0.0.1:44405"));
        assertFalse(live("https://portal.example/?cs=game.portal.example:44406"));
        assertFalse(live("https://portal.example/?cs=x@game.portal.example:44405"));
        assertTrue(local("http://10.0.2.2:5175/?cs=127.0.0.1:44405&ws=ws%3A%2F%2F10.0.2.2%3A8787"));
        assertFalse(local("http://10.0.2.2:5175/?cs=game.portal.example:44405"));
        // Other parameters, such as mobile and lite, are not checked.
        assertTrue(live("https://portal.example/?mobile=1&lite=0"));
    }

    @Test
    public void anythingThatFailsToParseIsRefused() {
        // Each of these fails at parsing or decoding and comes back false rather than throwing.
        assertFalse(live(null));
        assertFalse(live(""));
        assertFalse(live("https://portal.example/a b"));
        assertFalse(live("portal.example/online/"));
        assertFalse(live("https://portal.example/?ws=%ZZ"));
        assertFalse(live("https://portal.example/?cs="));
    }
}
