/*
 * Drives MainActivity through Robolectric and checks what the user sees and what gets stored:
 * window flags and WebView settings, the first-run mode selector, how a saved server URL is
 * migrated or kept, the quick-action buttons, the server dialog, back-key handling, navigation,
 * favicon and error handling, and immersive mode. Each test seeds the activity's shared
 * preferences through prefs() before start() or startRemembered() builds the activity. It then
 * acts on views found by id. It reads the results from the ShadowWebView, the preferences, the
 * latest toast or the latest alert dialog. Work the activity posts to the main looper runs only
 * when idle() drains it, so dialog clicks and back presses go through helpers that call it.
 */
package tr.com.evnera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 11: MainActivity as Robolectric starts it from the project's manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A saved URL that the local profile accepts (localhost on port 8080) and the live profile
     * refuses. It carries lite=1 so the tests can see the flag being rewritten on load.
     */
    private static final String LOCAL_URL = "http://localhost:8080/online/?lite=1";

    /**
     * Rebuilt by start() in each test. The view helpers below read from it, so they may only be
     * called after start().
     */
    private MainActivity activity;

    /**
     * Opens the same private preferences file the activity reads through the application context.
     * Values committed here before start() are what the activity finds at creation, and values the
     * activity writes can be checked afterwards. The first-run tests rely on the file being empty
     * at the start of each test.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void start() {
        // setup() runs the activity through create, start and resume into a visible window, so the
        // first-run selector or the first page load has already happened when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts with the mode remembered, as on every run after the first. */
    private void startRemembered(boolean lite, String savedUrl, boolean savedLocal) {
        // commit() writes synchronously, so the values are stored before start() reads them.
        // KEY_MODE_REMEMBERED skips the first-run selector, so the saved URL goes straight through
        // migration and the profile check.
        prefs().edit().putBoolean(MainActivity.KEY_MODE_REMEMBERED, true)
                .putBoolean(MainActivity.KEY_CLIENT_LITE, lite)
                .putString(MainActivity.KEY_SERVER_URL, savedUrl)
                .putBoolean("local_profile", savedLocal).commit();
        start();
    }

    /**
     * The cast is unchecked: the type the caller assigns to picks T, and a wrong type fails with
     * ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private WebView webView() {
        return view(R.id.webview);
    }

    /**
     * The shadow records what the activity did to the WebView: the last loaded URL, the reload and
     * goBack counts, and the clients it installed.
     */
    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as work posted by a dialog button, which
        // Robolectric's paused looper otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // getButton returns null until the dialog is shown, so this works only on a dialog the
        // activity has already opened. idle() then lets the listener and the dismissal run.
        dialog.getButton(button).performClick();
        idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. The rest are fixed at a gesture-initiated GET
        // with no headers and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void pressBack() {
        // Sends a whole down/up pair, as the hardware key does, so the activity's back handling
        // runs whichever of the two events it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void startsFullScreenWithTheWebViewSetUp() {
        start();
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        int flags = window.getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Only the suffix is fixed; whatever the WebView reports before it is left unchecked.
        assertTrue(settings.getUserAgentString().endsWith(" EvneRaAndroid/1.2 (Mobile; TWA; Fullscreen)"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(web().getWebViewClient() instanceof MainActivity.HidoWebClient);
        assertTrue(web().getWebChromeClient() instanceof MainActivity.HidoChromeClient);

        // On a first run, before any mode is chosen, the button already shows the full-mode label
        // and colour.
        Button mode = view(R.id.btnMode);
        assertEquals("Mod: 60 FPS", mode.getText().toString());
        assertEquals(0xFFFBBF24, mode.getCurrentTextColor());
    }

    @Test
    public void firstRunChoosesLiteAndRemembersIt() {
        start();
        // On a first run the selector is shown and nothing is loaded until a mode is picked.
        assertEquals(View.VISIBLE, view(R.id.modeSelectionLayout).getVisibility());
        assertNull(web().getLastLoadedUrl());

        // The remember checkbox is left at its default, which this test shows stores the choice.
        view(R.id.cardLite).performClick();

        assertTrue(prefs().getBoolean(MainActivity.KEY_CLIENT_LITE, false));
        assertTrue(prefs().getBoolean(MainActivity.KEY_MODE_REMEMBERED, false));
        assertEquals(View.GONE, view(R.id.modeSelectionLayout).getVisibility());
        // This is the URL loaded in lite mode, while full mode loads DEFAULT_SERVER_URL itself.
        assertEquals("https://portal.example/online/?mobile=1&no_banner=1&lite=1", web().getLastLoadedUrl());
        assertEquals("⚡ Hafif Mod devrede (30 FPS • Pil Tasarrufu)", ShadowToast.getTextOfLatestToast());
        Button mode = view(R.id.btnMode);
        assertEquals("Mod: 30 FPS", mode.getText().toString());
        assertEquals(0xFF14B8A6, mode.getCurrentTextColor());
    }

    @Test
    public void firstRunChoosesFullWithoutRemembering() {
        start();
        ((CheckBox) view(R.id.chkRememberMode)).setChecked(false);

        // With the checkbox cleared, picking full mode still loads the page but leaves both flags
        // false. As a result, the selector would show again on the next run.
        view(R.id.btnPlayFull).performClick();

        assertFalse(prefs().getBoolean(MainActivity.KEY_CLIENT_LITE, true));
        assertFalse(prefs().getBoolean(MainActivity.KEY_MODE_REMEMBERED, true));
        assertEquals(MainActivity.DEFAULT_SERVER_URL, web().getLastLoadedUrl());
        assertEquals("🚀 Standart Mod devrede (Full 3D • 60 FPS)", ShadowToast.getTextOfLatestToast());
        assertEquals("Mod: 60 FPS", ((Button) view(R.id.btnMode)).getText().toString());
    }

    @Test
    public void laterRunMigratesALegacyUrlAndWritesItBack() {
        // Lite mode, a legacy URL and a saved local profile: the resolver replaces the URL with
        // the live default and clears the local flag.
        startRemembered(true, MainActivity.LEGACY_PORTAL_SERVER_URL, true);

        String expected = "https://portal.example/online/?mobile=1&no_banner=1&lite=1";
        assertEquals(View.GONE, view(R.id.modeSelectionLayout).getVisibility());
        assertEquals(expected, web().getLastLoadedUrl());
        // The migrated URL is written back with its lite=1 query. The next run therefore finds an
        // allowed URL and loads it without migrating.
        assertEquals(expected, prefs().getString(MainActivity.KEY_SERVER_URL, null));
        assertFalse(prefs().getBoolean("local_profile", true));
    }

    @Test
    public void laterRunLoadsAnAllowedSavedUrlWithoutWritingBack() {
        // Full mode with the local profile and an allowed local URL, so the URL is kept as saved.
        startRemembered(false, LOCAL_URL, true);

        // The lite value in the loaded URL follows the current mode, so 1 becomes 0 here. The
        // stored URL keeps lite=1 because a kept URL is not written back.
        assertEquals("http://localhost:8080/online/?lite=0", web().getLastLoadedUrl());
        assertEquals(LOCAL_URL, prefs().getString(MainActivity.KEY_SERVER_URL, null));
        assertTrue(prefs().getBoolean("local_profile", false));
    }

    @Test
    public void quickActionBarGoesHomeReloadsAndOpensTheSelectorAndDialog() {
        startRemembered(false, LOCAL_URL, true);

        // Home returns to the live default and stores both it and the live profile, even though
        // the local profile was saved.
        view(R.id.btnHome).performClick();
        assertEquals(MainActivity.DEFAULT_SERVER_URL, web().getLastLoadedUrl());
        assertEquals(MainActivity.DEFAULT_SERVER_URL, prefs().getString(MainActivity.KEY_SERVER_URL, null));
        assertFalse(prefs().getBoolean("local_profile", true));

        // The error view is forced visible first so the test can see reload hide it. The shadow
        // counts a single reload call.
        view(R.id.errorMessage).setVisibility(View.VISIBLE);
        view(R.id.btnReload).performClick();
        assertEquals(View.GONE, view(R.id.errorMessage).getVisibility());
        assertEquals(1, web().getReloadInvocations());

        // The mode button reopens the selector that the remembered mode had hidden.
        view(R.id.btnMode).performClick();
        assertEquals(View.VISIBLE, view(R.id.modeSelectionLayout).getVisibility());

        view(R.id.btnSettings).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void serverDialogSavesAnAllowedUrlWithTheLiteFlag() {
        // Lite mode with the live profile: the dialog is prefilled with the saved default and adds
        // lite=1 to whatever is entered.
        startRemembered(true, MainActivity.DEFAULT_SERVER_URL, false);
        view(R.id.btnSettings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(MainActivity.DEFAULT_SERVER_URL, input.getText().toString());

        // Surrounding spaces are trimmed before the check. The entered URL has no query, so the
        // lite flag becomes the whole query: ?lite=1.
        input.setText("  https://game.portal.example/online/  ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        String saved = "https://game.portal.example/online/?lite=1";
        // Unlike a URL kept at start-up, a URL saved from the dialog is stored with its lite flag.
        // It is the same text that is loaded and shown in the toast.
        assertEquals(saved, prefs().getString(MainActivity.KEY_SERVER_URL, null));
        assertEquals(saved, web().getLastLoadedUrl());
        assertEquals("Sunucuya bağlanılıyor: " + saved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDialogRefusesAHostOutsideTheProfileAndSavesNothing() {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);
        view(R.id.btnSettings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(LOCAL_URL);
        // LOCAL_URL is well formed but refused under the saved live profile. Nothing is stored and
        // the last load stays the default.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adres seçili profile uygun değil."));
        assertEquals(MainActivity.DEFAULT_SERVER_URL, prefs().getString(MainActivity.KEY_SERVER_URL, null));
        assertEquals(MainActivity.DEFAULT_SERVER_URL, web().getLastLoadedUrl());
    }

    @Test
    public void serverDialogFlipsBetweenLiveAndLocalDemoAndCancels() {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);
        // The URL the neutral button loads for the local demo in full mode. Its ws value is
        // percent-encoded and lite=0 comes last.
        String demo = "http://10.0.2.2:5175/online/?cs=127.0.0.1:44405&ws=ws%3A%2F%2F10.0.2.2%3A8787&lite=0";

        view(R.id.btnSettings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the current profile. The neutral button switches to the other profile,
        // loads its URL and stores the flag.
        assertEquals("Canlı • HTTPS", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(demo, web().getLastLoadedUrl());
        assertTrue(prefs().getBoolean("local_profile", false));

        // A new dialog is opened, and its title now names the local profile.
        view(R.id.btnSettings).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yerel Demo • localhost / emülatör", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.DEFAULT_SERVER_URL, web().getLastLoadedUrl());
        assertFalse(prefs().getBoolean("local_profile", true));

        view(R.id.btnSettings).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog and loads nothing, so the last load is still the default from
        // the switch back.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.DEFAULT_SERVER_URL, web().getLastLoadedUrl());
    }

    @Test
    public void longPressOnThePageOpensTheSelector() {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);

        // Robolectric's WebView has no touch handling of its own, so the press reaches the
        // listener that MainActivity registered, as the WebView would hand it on.
        assertTrue(web().getOnLongClickListener().onLongClick(webView()));
        // The listener returns true, consuming the press, and the selector opens over the page.
        assertEquals(View.VISIBLE, view(R.id.modeSelectionLayout).getVisibility());
    }

    @Test
    public void backClosesTheSelectorThenWalksHistoryThenAsksBeforeLeaving() {
        // A first run, so the selector is showing: the first back press hides it and opens no
        // dialog, which is why the history steps come after it.
        start();
        pressBack();
        assertEquals(View.GONE, view(R.id.modeSelectionLayout).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With history available, back goes back one page instead of leaving.
        web().setCanGoBack(true);
        pressBack();
        assertEquals(1, web().getGoBackInvocations());

        // Without history, back asks for confirmation: the negative button keeps the activity
        // running and the positive one finishes it.
        web().setCanGoBack(false);
        pressBack();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oyundan çıkmak istiyor musunuz?", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // A fresh back press opens a new dialog, since the previous one was dismissed.
        pressBack();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void navigationStaysInsideTheCurrentProfile() {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);
        // false lets the WebView load a URL in the current profile, and true is returned for one
        // outside it. Under the live profile, LOCAL_URL counts as outside. Both overloads are
        // checked because the WebView may call either.
        WebViewClient client = web().getWebViewClient();
        String allowed = "https://www.portal.example/online/";
        String other = "https://elsewhere.example/";

        assertFalse(client.shouldOverrideUrlLoading(webView(), request(allowed, true)));
        assertTrue(client.shouldOverrideUrlLoading(webView(), request(other, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView(), allowed));
        assertTrue(client.shouldOverrideUrlLoading(webView(), other));
        assertTrue(client.shouldOverrideUrlLoading(webView(), LOCAL_URL));
    }

    @Test
    public void faviconRequestsGetAnEmptyIcon() throws Exception {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);
        WebViewClient client = web().getWebViewClient();

        // A favicon request gets an image/x-icon response, so the WebView does not fetch it from
        // the network. read() returning -1 shows the body has no bytes.
        WebResourceResponse icon = client.shouldInterceptRequest(webView(),
                request("https://portal.example/img/favicon-32.png", false));
        assertEquals("image/x-icon", icon.getMimeType());
        assertEquals(-1, icon.getData().read());
        // null hands other requests back to the WebView to fetch normally.
        assertNull(client.shouldInterceptRequest(webView(), request("https://portal.example/app.js", false)));
    }

    @Test
    public void pageLoadShowsProgressAndSplashAndErrors() {
        startRemembered(false, MainActivity.DEFAULT_SERVER_URL, false);
        WebViewClient client = web().getWebViewClient();
        View bar = view(R.id.progressBar);
        View logo = view(R.id.splashLogo);
        View error = view(R.id.errorMessage);
        String url = MainActivity.DEFAULT_SERVER_URL;

        // Page start shows the progress bar and splash logo; page finish hides both.
        client.onPageStarted(webView(), url, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, logo.getVisibility());
        client.onPageFinished(webView(), url);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, logo.getVisibility());

        // An error for a subresource changes nothing. Only a main-frame error shows the splash
        // logo and the error view, and the next page start hides the error again.
        client.onReceivedError(webView(), request(url + "#img", false), null);
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(webView(), request(url, true), null);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        client.onPageStarted(webView(), url, null);
        assertEquals(View.GONE, error.getVisibility());

        // Progress of 100 hides the bar and anything lower shows it, whatever the page callbacks
        // did before.
        web().getWebChromeClient().onProgressChanged(webView(), 100);
        assertEquals(View.GONE, bar.getVisibility());
        web().getWebChromeClient().onProgressChanged(webView(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void focusReturningRestoresImmersiveMode() {
        start();
        View decor = activity.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // The flags are cleared first so the restore can be seen. Losing focus leaves them alone.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        // Only the immersive bits are compared, so any other flags the activity sets do not
        // matter.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }
}
