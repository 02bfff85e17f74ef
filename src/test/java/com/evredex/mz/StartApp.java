/*
 * Builds the app's start as a user would meet it, then reports it as text. start() works in a
 * fixed order: first the server and system property, then the TBS settings, then the activity;
 * then it answers the permission request and polls the screen until it stops changing. screen()
 * turns the visible views into one line each, so two polls can be compared as strings. Nothing is
 * asserted; the run fails only when a step throws, such as an absent permission request or view,
 * and otherwise its result is the printed output.
 */
package com.evredex.mz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

/**
 * The host's part of the README's start command: runs the stand-in game server with CConstant's
 * setting pointed at it, launches the app from its launcher intent, allows what it asks as the
 * system would, and prints what the screen shows once it settles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(0);
        // Set before the activity is built, so any read of mz.server during setup() already sees
        // the server's URL.
        System.setProperty("mz.server", server.url());
        QbSdk.initTbsSettings(new HashMap<>(Collections.singletonMap("SET_SENDREQUEST_AND_UPLOAD", "false"))); // no calls to Tencent
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evredex.mz");
        // setup() takes the activity through create, start and resume and makes it visible, so any
        // permission request made in those steps is recorded on its shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Only the latest request is answered; if setup() asked for nothing this is null and the
        // next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("asks: " + String.join(", ", asked.requestedPermissions));
        // Granting on the application first means any permission check made inside the callback
        // below already answers granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Java fills a new int array with zeros, and PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED

        String screen = "";
        // Each poll that matches the last one adds 100 to stable, and any change resets it to 0.
        // The loop ends after 15 equal polls in a row, reaching 1500, or at the 20 s deadline. At
        // the deadline it keeps whatever the last poll saw, settled or not.
        for (long stable = 0, end = System.currentTimeMillis() + 20000; stable < 1500 && System.currentTimeMillis() < end; ) {
            // idle() runs what is queued on the main looper; the sleep gives worker threads real
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            String now = screen(activity);
            stable = now.equals(screen) ? stable + 100 : 0;
            screen = now;
        }
        System.out.println("screen:\n" + screen);
        server.stop();
    }

    /**
     * Views are checked in a fixed order, so the same visible state always gives the same string.
     */
    private static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are scanned, and each shown ImageButton adds
        // its own line.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageButton && content.getChildAt(i).isShown()) {
                out.append("  login button\n");
            }
        }
        // The layout must hold R.id.checkBox and R.id.loadingView; a missing one gives null and
        // the isShown() call throws.
        CheckBox tick = activity.findViewById(R.id.checkBox);
        if (tick.isShown()) {
            out.append("  agreement check box, ").append(tick.isChecked() ? "ticked" : "not ticked").append('\n');
        }
        if (activity.findViewById(R.id.loadingView).isShown()) {
            out.append("  loading view\n");
        }
        ViewGroup game = activity.findViewById(R.id.game_container);
        if (game.getChildCount() > 0) {
            // The first child of the container is cast to the X5 WebView. Its getView() must
            // return a system android.webkit.WebView for the shadow below to report the last URL
            // it loaded.
            View page = ((WebView) game.getChildAt(0)).getView();
            // isShown() is false while the container or any ancestor is hidden, which this line
            // reports as waiting.
            out.append("  game page (").append(game.isShown() ? "shown" : "waiting for the game to be ready")
                    .append("): ").append(shadowOf((android.webkit.WebView) page).getLastLoadedUrl()).append('\n');
        }
        // The latest toast stays recorded after it leaves the screen, so once one appears it is in
        // every later poll.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
