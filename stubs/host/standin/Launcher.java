/*
 * The host's part of starting the app, on Robolectric in place of a phone: it brings up the SDK
 * server stand-in, starts GameActivity, lets the splash and the SDK's init run, opens each screen
 * the app starts, and prints what opened and the game URL loaded. Run it with the README's start
 * command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pellalix.channel.ConfigHelper;
import com.pellalix.h5.GameActivity;
import com.pellalix.h5.GamePlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkServer.start(ConfigHelper.getConfig("channel_orderKey"));
        System.out.println("opened " + game.getClass().getName());
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Robolectric hands the started intents back newest first.
            List<Intent> started = new ArrayList<Intent>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(0, next);
            }
            for (Intent intent : started) {
                open(intent);
            }
        }
        WebView page = (WebView) GamePlayer.getInstance().getWebPlayer().getView();
        System.out.println("game URL loaded: " + shadowOf(page).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("asked the system: " + intent.getAction());
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
            System.out.println("opened " + name);
        } catch (ClassNotFoundException e) {
            System.out.println("started " + name);
        }
    }
}
