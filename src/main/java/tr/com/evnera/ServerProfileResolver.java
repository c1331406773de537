/*
 * Picks the address to open at launch from the saved one. An exact match with a legacy address
 * migrates to the default. A saved address UrlPolicy accepts under its saved profile is kept.
 * Anything else falls back to the default with the live profile. The persist flag tells the caller
 * when stored values must be rewritten.
 */
package tr.com.evnera;

/** Pure launch target validation and saved-profile migration. */
public final class ServerProfileResolver {
    private ServerProfileResolver() {}

    public static Resolution resolve(String savedUrl, boolean savedLocalProfile,
                                     String defaultUrl, String legacyServerUrl,
                                     String legacyPortalServerUrl) {
        // Adds the game-host legacy address as the fourth legacy value.
        return resolve(savedUrl, savedLocalProfile, defaultUrl, legacyServerUrl,
                legacyPortalServerUrl, MainActivity.LEGACY_GAME_SERVER_URL);
    }

    public static Resolution resolve(String savedUrl, boolean savedLocalProfile,
                                     String defaultUrl, String... legacyUrls) {
        if (legacyUrls != null) {
            for (String legacyUrl : legacyUrls) {
                // Exact string comparison only; a legacy address with extra query text is judged
                // by the policy check below.
                if (legacyUrl != null && legacyUrl.equals(savedUrl)) {
                    return new Resolution(defaultUrl, false, true);
                }
            }
        }
        // A null saved address fails here, because UrlPolicy returns false for it.
        if (UrlPolicy.allows(savedUrl, savedLocalProfile, false)) {
            return new Resolution(savedUrl, savedLocalProfile, false);
        }
        return new Resolution(defaultUrl, false, true);
    }

    public static final class Resolution {
        public final String url;
        public final boolean localProfile;
        public final boolean persist;

        private Resolution(String url, boolean localProfile, boolean persist) {
            this.url = url;
            this.localProfile = localProfile;
            this.persist = persist;
        }
    }
}
