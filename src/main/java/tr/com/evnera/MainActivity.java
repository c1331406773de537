/*
 * Hosts the game in a full-screen WebView and decides what to load at startup. If the chosen mode
 * is not remembered, a mode-selection overlay is shown. Otherwise the saved address goes through
 * ServerProfileResolver, gets a lite=0 or lite=1 query flag and is loaded. The address, the lite
 * choice, the remember flag and the local-profile flag share one SharedPreferences file, which
 * selectModeAndLaunch, startLaunch and saveAndConnect rewrite. The localProfile field is also read
 * by HidoWebClient, so switching profiles changes which addresses later navigation may reach.
 * Immersive full-screen flags are reapplied after focus changes, overlay changes and each finished
 * page load.
 */
package tr.com.evnera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

public class MainActivity extends Activity implements View.OnLongClickListener {
    /**
     * Private preference file for every setting this screen reads or writes, including the profile
     * flag, which is stored under the bare key "local_profile" rather than a constant.
     */
    public static final String PREFS_NAME = "EvneRaPrefs";
    /**
     * True when lite mode was picked; it decides whether every loaded address carries lite=1 or
     * lite=0.
     */
    public static final String KEY_CLIENT_LITE = "client_lite_mode";
    /**
     * When false at startup, onCreate shows the mode-selection overlay instead of loading
     * anything.
     */
    public static final String KEY_MODE_REMEMBERED = "client_mode_remembered";
    
    private WebView webView;
    private ProgressBar progressBar;
    private ImageView splashLogo;
    private TextView errorMessage;
    private SharedPreferences prefs;
    // Whether the local demo profile (localhost / emulator hosts) is active.
    private volatile boolean localProfile;
    
    // UI Mode Selection
    private ScrollView modeSelectionLayout;
    /**
     * May be null; selectModeAndLaunch then treats the choice as remembered.
     */
    private CheckBox chkRememberMode;
    private Button btnMode;

    public static final String KEY_SERVER_URL = "server_url";
    /**
     * Used when nothing is saved, when a saved address is rejected or matches a legacy value, and
     * by the Home button. It already contains lite=0, so applyLiteModeToUrl rewrites that value
     * instead of appending a second flag.
     */
    public static final String DEFAULT_SERVER_URL = "https://portal.example/online/?mobile=1&no_banner=1&lite=0";
    /**
     * A saved address exactly equal to any of these three is replaced by DEFAULT_SERVER_URL at
     * launch, and the replacement is stored.
     */
    public static final String LEGACY_SERVER_URL = "https://portal.example/oyna/";
    public static final String LEGACY_PORTAL_SERVER_URL = "https://portal.example/online/";
    public static final String LEGACY_GAME_SERVER_URL = "https://game.portal.example/online/";

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Android 9+ (API 28): pencereyi kesik alanın içine taşı — oyunun tamamı
        // kamera oyuğunun altından geniş ekran gibi çıksın.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_main);
        // Applied once here, then again on focus gain, overlay changes and page loads, because the
        // system bars can reappear.
        applyImmersiveMode();

        // Needed before the mode and profile flags are read below and before startLaunch, which
        // reads and may rewrite the saved address.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);
        splashLogo = findViewById(R.id.splashLogo);
        errorMessage = findViewById(R.id.errorMessage);
        
        // Mode Selection Views
        modeSelectionLayout = findViewById(R.id.modeSelectionLayout);
        chkRememberMode = findViewById(R.id.chkRememberMode);
        Button btnHome = findViewById(R.id.btnHome);
        Button btnReload = findViewById(R.id.btnReload);
        btnMode = findViewById(R.id.btnMode);
        Button btnSettings = findViewById(R.id.btnSettings);

        // Event listeners
        btnHome.setOnClickListener(v -> {
            // The profile is cleared before saveAndConnect because the policy check there uses the
            // current profile; with the local profile still on, the HTTPS default would be
            // rejected.
            localProfile = false;  // Canlı sunucuya dön
            saveAndConnect(DEFAULT_SERVER_URL);
        });
        // Hides the error notice at once; onPageStarted hides it again when the reload actually
        // begins.
        btnReload.setOnClickListener(v -> {
            errorMessage.setVisibility(View.GONE);
            webView.reload();
        });
        // The overlay can also be reopened by a long press on the WebView (see onLongClick).
        btnMode.setOnClickListener(v -> showModeSelectionScreen());
        btnSettings.setOnClickListener(v -> showServerConfigDialog());

        // Mode Cards
        LinearLayout cardFull = findViewById(R.id.cardFull);
        LinearLayout cardLite = findViewById(R.id.cardLite);
        Button btnPlayFull = findViewById(R.id.btnPlayFull);
        Button btnPlayLite = findViewById(R.id.btnPlayLite);

        // Each card and its play button share one listener, so both follow the same
        // persist-and-launch path.
        View.OnClickListener fullSelect = v -> selectModeAndLaunch(false);
        View.OnClickListener liteSelect = v -> selectModeAndLaunch(true);

        cardFull.setOnClickListener(fullSelect);
        btnPlayFull.setOnClickListener(fullSelect);

        cardLite.setOnClickListener(liteSelect);
        btnPlayLite.setOnClickListener(liteSelect);

        boolean isLite = prefs.getBoolean(KEY_CLIENT_LITE, false);
        boolean isRemembered = prefs.getBoolean(KEY_MODE_REMEMBERED, false);
        updateModeButtonText(isLite);

        // Read before startLaunch, which passes it to the resolver and may replace it.
        localProfile = prefs.getBoolean("local_profile", false);

        // Configure WebView settings
        configureWebView();

        // Target routing based on mode
        if (!isRemembered) {
            // Nothing is loaded into the WebView until a card is picked in the overlay.
            showModeSelectionScreen();
        } else {
            // A remembered mode skips the overlay and loads at once.
            startLaunch(isLite);
        }
    }

    private void showModeSelectionScreen() {
        if (modeSelectionLayout != null) {
            modeSelectionLayout.setVisibility(View.VISIBLE);
            applyImmersiveMode();
        }
    }

    private void hideModeSelectionScreen() {
        if (modeSelectionLayout != null) {
            modeSelectionLayout.setVisibility(View.GONE);
            applyImmersiveMode();
        }
    }

    /**
     * Stores the choice and the remember flag, then loads. For example, picking lite with the box
     * unchecked stores lite=true and remembered=false, so the next start shows the overlay again
     * while the button already reads 30 FPS.
     */
    private void selectModeAndLaunch(boolean isLite) {
        // A missing checkbox counts as checked.
        boolean remember = (chkRememberMode == null || chkRememberMode.isChecked());
        prefs.edit().putBoolean(KEY_CLIENT_LITE, isLite)
             .putBoolean(KEY_MODE_REMEMBERED, remember)
             .apply();
        
        updateModeButtonText(isLite);
        hideModeSelectionScreen();
        startLaunch(isLite);
        
        String msg = isLite ? "⚡ Hafif Mod devrede (30 FPS • Pil Tasarrufu)" : "🚀 Standart Mod devrede (Full 3D • 60 FPS)";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void startLaunch(boolean isLite) {
        String currentUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        ServerProfileResolver.Resolution resolution = ServerProfileResolver.resolve(
                currentUrl, localProfile, DEFAULT_SERVER_URL, LEGACY_SERVER_URL,
                LEGACY_PORTAL_SERVER_URL, LEGACY_GAME_SERVER_URL);
        currentUrl = resolution.url;
        localProfile = resolution.localProfile;

        // The flag is applied after resolution, so an address that is stored already carries the
        // current lite value.
        currentUrl = applyLiteModeToUrl(currentUrl, isLite);
        // Writes only when the resolver replaced the address. An accepted saved address is loaded
        // with the new flag but stays stored as it was.
        if (resolution.persist) {
            prefs.edit().putString(KEY_SERVER_URL, currentUrl)
                 .putBoolean("local_profile", localProfile).apply();
        }
        
        webView.loadUrl(currentUrl);
    }

    // Restore fullscreen on every focus regain so the bottom nav bar never returns.
    // immersive STICKY (bars reveal transiently then auto-hide).
    public void applyImmersiveMode() {
        // The LAYOUT_* flags lay content out as if the bars were hidden, so a brief bar reveal
        // does not resize the WebView.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns when, for example, a dialog closes; flags cleared while it was open are
        // set again here.
        if (hasFocus) applyImmersiveMode();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // Without this guard, concatenating with null would produce a user agent starting with
        // "null".
        String defaultUa = settings.getUserAgentString();
        if (defaultUa == null) defaultUa = "";
        settings.setUserAgentString(defaultUa + " EvneRaAndroid/1.2 (Mobile; TWA; Fullscreen)");
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Stops an HTTPS page from loading plain-http subresources. Plain-http pages of the local
        // profile are not secure origins, so this setting does not affect them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Disable remote debugging
        WebView.setWebContentsDebuggingEnabled(false);

        // Both clients receive the views directly; the web client also gets the activity so it can
        // read localProfile and reapply immersive mode.
        webView.setWebChromeClient(new HidoChromeClient(progressBar));
        webView.setWebViewClient(new HidoWebClient(progressBar, splashLogo, errorMessage, this));
        webView.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        showModeSelectionScreen();
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        return true;
    }

    private void updateModeButtonText(boolean isLite) {
        if (btnMode != null) {
            btnMode.setText(isLite ? "Mod: 30 FPS" : "Mod: 60 FPS");
            btnMode.setTextColor(isLite ? 0xFF14B8A6 : 0xFFFBBF24);
        }
    }

    /**
     * Examples: "h/x?mobile=1&lite=0" with lite becomes "h/x?mobile=1&lite=1"; "h/x" becomes
     * "h/x?lite=1"; "h/x?a=1" becomes "h/x?a=1&lite=1". A null address returns DEFAULT_SERVER_URL
     * as it is, without the flag applied.
     */
    private String applyLiteModeToUrl(String url, boolean isLite) {
        if (url == null) return DEFAULT_SERVER_URL;
        String liteVal = isLite ? "lite=1" : "lite=0";
        if (url.contains("lite=")) {
            // Every "lite=0" or "lite=1" is rewritten. A lite= value other than 0 or 1 is left
            // unchanged, and no second flag is appended.
            return url.replaceAll("lite=[01]", liteVal);
        }
        return url + (url.contains("?") ? "&" : "?") + liteVal;
    }

    /**
     * The neutral button switches profile and connects to a fixed target. The positive button
     * saves whatever was typed, through DialogSaveListener. Cancel only closes the dialog.
     */
    public void showServerConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(localProfile ? "Yerel Demo • localhost / emülatör" : "Canlı • HTTPS");
        builder.setNeutralButton(localProfile ? "Canlı Profil" : "Yerel Demo", (dialog, which) -> {
            // Toggled before saveAndConnect so the target is checked against the new profile.
            localProfile = !localProfile;
            // Döngü: canlı <-> yerel demo. Kart seçimi değişmez.
            String target = localProfile
                    ? "http://10.0.2.2:5175/online/?cs=127.0.0.1:44405&ws=ws%3A%2F%2F10.0.2.2%3A8787"
                    : DEFAULT_SERVER_URL;
            boolean isLite = prefs.getBoolean(KEY_CLIENT_LITE, false);
            target = applyLiteModeToUrl(target, isLite);
            saveAndConnect(target);
        });
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled with the stored address, including its current lite flag.
        input.setText(prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL));
        builder.setView(input);
        builder.setPositiveButton("Kaydet ve Bağlan", new DialogSaveListener(this, input));
        builder.setNegativeButton("İptal", null);
        builder.show();
    }

    public void saveAndConnect(String newUrl) {
        boolean isLite = prefs.getBoolean(KEY_CLIENT_LITE, false);
        String safeUrl = applyLiteModeToUrl(newUrl, isLite);
        if (UrlPolicy.allows(safeUrl, localProfile, false)) {
            prefs.edit().putString(KEY_SERVER_URL, safeUrl).putBoolean("local_profile", localProfile).apply();
            webView.loadUrl(safeUrl);
            Toast.makeText(this, "Sunucuya bağlanılıyor: " + safeUrl, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    "Adres seçili profile uygun değil. Canlıda EvneRa HTTPS; yerelde yalnız localhost, 127.0.0.1 veya emülatör 10.0.2.2 ve izinli portlar kullanılabilir.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overlay, then walks WebView history, and only then asks whether to
        // exit.
        if (modeSelectionLayout != null && modeSelectionLayout.getVisibility() == View.VISIBLE) {
            hideModeSelectionScreen();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                .setTitle("EvneRa")
                .setMessage("Oyundan çıkmak istiyor musunuz?")
                .setPositiveButton("Evet", new DialogExitListener(this))
                .setNegativeButton("Hayır", null)
                .show();
        }
    }

    /**
     * Shows or hides the loading and error views as pages load, and blocks navigation to addresses
     * the current profile rejects. Every view reference may be null and is checked before use.
     */
    public static class HidoWebClient extends WebViewClient {
        private final ProgressBar bar;
        private final ImageView logo;
        private final TextView errorMessage;
        private final MainActivity activity;

        public HidoWebClient(ProgressBar bar, ImageView logo, TextView errorMessage, MainActivity activity) {
            this.bar = bar;
            this.logo = logo;
            this.errorMessage = errorMessage;
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the WebView load the address itself. Any rejected address is
            // dropped (returns true) and is not opened anywhere else.
            if (UrlPolicy.allows(url, activity.localProfile, false)) return false;
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older WebView versions call this string overload instead; it applies the same rule.
            if (UrlPolicy.allows(url, activity.localProfile, false)) return false;
            return true;
        }

        // Answer favicon requests with an empty image response instead of
        // letting the WebView fetch one.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Returning null lets the request load normally.
            if (request == null || request.getUrl() == null) return null;
            String url = request.getUrl().toString();
            // Matches any URL containing "favicon" anywhere, not only the /favicon.ico path, and
            // answers with an empty body.
            if (url.endsWith("/favicon.ico") || url.contains("favicon")) {
                return new WebResourceResponse("image/x-icon", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page shows the progress bar and splash logo and clears any earlier error
            // notice.
            if (bar != null) bar.setVisibility(View.VISIBLE);
            if (logo != null) logo.setVisibility(View.VISIBLE);
            if (errorMessage != null) errorMessage.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (bar != null) bar.setVisibility(View.GONE);
            if (logo != null) logo.setVisibility(View.GONE);
            if (activity != null) {
                // Page content can disturb the system UI flags, so they are reset once loading
                // finishes.
                activity.applyImmersiveMode();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images are ignored. Only a main-frame failure shows
            // the error notice, with the logo kept visible behind it.
            if (request == null || !request.isForMainFrame()) return;
            if (bar != null) bar.setVisibility(View.GONE);
            if (logo != null) logo.setVisibility(View.VISIBLE);
            if (errorMessage != null) errorMessage.setVisibility(View.VISIBLE);
        }
    }

    public static class HidoChromeClient extends WebChromeClient {
        private final ProgressBar bar;

        public HidoChromeClient(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (bar != null) {
                // Progress runs from 0 to 100; the bar hides only at 100.
                bar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Trims the typed address before connecting. A pasted address with stray spaces would
     * otherwise fail URI parsing in UrlPolicy and be rejected.
     */
    public static class DialogSaveListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;
        private final EditText input;

        public DialogSaveListener(MainActivity activity, EditText input) {
            this.activity = activity;
            this.input = input;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.saveAndConnect(input.getText().toString().trim());
        }
    }

    public static class DialogExitListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        public DialogExitListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the activity after the exit confirmation.
            activity.finish();
        }
    }
}
