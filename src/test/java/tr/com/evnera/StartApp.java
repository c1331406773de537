/*
 * Builds MainActivity with the same setup() call the tests use. It prints the app label,
 * component, resumed state, whether the mode selector is showing, the mode button's text and the
 * last URL the WebView loaded. It asserts nothing, so it passes whenever start-up does not throw.
 */
package tr.com.evnera;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, from the project's manifest and resources, and prints
 * what came up. Not one of the tests: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View selector = activity.findViewById(R.id.modeSelectionLayout);
        Button mode = activity.findViewById(R.id.btnMode);
        // loadLabel falls back to the package name when no label is set.
        System.out.println("Started " + activity.getApplicationInfo().loadLabel(activity.getPackageManager())
                + " (" + activity.getComponentName().flattenToShortString() + "), resumed: " + activity.isResumed());
        System.out.println("Mode selector shown: " + (selector.getVisibility() == View.VISIBLE)
                + "; mode button: " + mode.getText()
                + "; page loaded: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
