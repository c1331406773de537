/*
 * Calls ServerProfileResolver.resolve with a saved URL, the saved local-profile flag, the default
 * URL and a varargs list of legacy URLs. It then checks the resulting URL, profile and persist
 * flag. A legacy or refused URL resolves to the live default with persist set, and an allowed one
 * is kept with persist clear.
 */
package tr.com.evnera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: how a saved server URL and profile are migrated, kept or replaced. */
public class ServerProfileResolverTest {
    private static final String DEFAULT = MainActivity.DEFAULT_SERVER_URL;

    private static void assertResolution(ServerProfileResolver.Resolution resolution,
                                         String url, boolean local, boolean persist) {
        assertEquals(url, resolution.url);
        assertEquals(local, resolution.localProfile);
        assertEquals(persist, resolution.persist);
    }

    @Test
    public void legacyUrlsMigrateToTheDefaultInBothForms() {
        for (String legacy : new String[] {MainActivity.LEGACY_SERVER_URL,
                MainActivity.LEGACY_PORTAL_SERVER_URL, MainActivity.LEGACY_GAME_SERVER_URL}) {
            // With the local profile saved, the third URL is not in the legacy list yet still ends
            // at the default. The check after the loop shows the same URL kept under the live
            // profile.
            assertResolution(ServerProfileResolver.resolve(legacy, true, DEFAULT,
                    MainActivity.LEGACY_SERVER_URL, MainActivity.LEGACY_PORTAL_SERVER_URL),
                    DEFAULT, false, true);
        }
        assertResolution(ServerProfileResolver.resolve(MainActivity.LEGACY_GAME_SERVER_URL, false,
                DEFAULT, new String[] {MainActivity.LEGACY_SERVER_URL}), MainActivity.LEGACY_GAME_SERVER_URL,
                false, false);
    }

    @Test
    public void aUrlThePolicyRefusesFallsBackToTheLiveDefault() {
        assertResolution(ServerProfileResolver.resolve("https://portal.example/", true, DEFAULT),
                DEFAULT, false, true);
        // A null saved URL and a null legacy array also fall back to the default instead of
        // failing.
        assertResolution(ServerProfileResolver.resolve(null, false, DEFAULT, (String[]) null),
                DEFAULT, false, true);
    }

    @Test
    public void anAllowedSavedUrlAndItsProfileAreKept() {
        String local = "http://127.0.0.1:5173/online/?lite=1";
        assertResolution(ServerProfileResolver.resolve(local, true, DEFAULT,
                MainActivity.LEGACY_SERVER_URL, MainActivity.LEGACY_PORTAL_SERVER_URL), local, true, false);
        assertResolution(ServerProfileResolver.resolve(DEFAULT, false, DEFAULT), DEFAULT, false, false);
    }
}
