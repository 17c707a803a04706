package com.pellalix.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pellalix.channel.ChannelAgent;
import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.activity.InitActivity;
import com.ralvelix.umarksdk.floatviews.FloatManager;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SdkServer;

/**
 * Runs the app the way a player does: a fresh process, the real start, and the screens it opens.
 */
public final class AppDriver {
    /**
     * Started once per JVM and kept across fresh processes. It uses the same order key the app
     * reads from channel.properties.
     */
    public static SdkServer server;
    /** InitActivity as startGame opened it. */
    public static Activity initActivity;
    /**
     * Intents taken from the shadow but not yet followed, oldest first.
     */
    private static final ArrayDeque<Intent> started = new ArrayDeque<Intent>();

    private AppDriver() {
    }

    /**
     * Starts GameActivity in a fresh process, opens InitActivity and lets its permission request,
     * the SDK's init and the splash run. The login screen it then starts is left to follow.
     */
    public static GameActivity startGame() {
        newProcess();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        initActivity = follow(InitActivity.class);
        // 4 s of main-looper time lets the permission delay, the init and the splash run.
        idle(4000);
        return game;
    }

    /** The app's singletons start empty, as after GameActivity.onExit ends the process. */
    public static void newProcess() {
        // Each pair is a class and the static field that holds its singleton, which is set back to
        // null.
        for (Object[] singleton : new Object[][] {{GamePlayer.class, "instance"},
                {GameInterface.class, "instance"}, {ChannelAgent.class, "instance"},
                {RalveLixSdk.class, "instance"}, {FloatManager.class, "floatManager"}}) {
            setStatic((Class<?>) singleton[0], (String) singleton[1], null);
        }
        // Intents queued by an earlier test must not be followed by this one.
        started.clear();
        if (server == null) {
            Properties config = new Properties();
            // The path is relative to the working directory, which must be the module root.
            try (FileInputStream in = new FileInputStream("src/main/assets/channel.properties")) {
                config.load(in);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server = SdkServer.start(config.getProperty("channel_orderKey"));
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            // This lets private statics be written, but setting a static final field still throws.
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next screen the app started, which must be of the given class. */
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull("no screen was started, expected " + expected.getSimpleName(), intent);
        // An intent with no component fails with the whole intent in the message.
        assertEquals(expected.getName(), String.valueOf(intent.getComponent()
                == null ? intent : intent.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The oldest started intent not yet taken, or null. Permission requests are the system's
     * dialog, not a screen, and are left out.
     */
    public static Intent nextStarted() {
        List<Intent> newestFirst = new ArrayList<Intent>();
        Intent intent;
        // Draining the shadow on every call keeps intents started between calls in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                newestFirst.add(intent);
            }
        }
        // Reversed so that started queues the intents oldest first.
        Collections.reverse(newestFirst);
        started.addAll(newestFirst);
        return started.poll();
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as server answers arrive. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 20 s of wall-clock time, because answers arrive from real server and worker
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what worker threads posted to the main looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Gives the other threads time to answer before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until a toast with this text shows. */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks a code screen for an SMS code and closes it before the server answers. */
    public static void closeBeforeCodeArrives(Class<? extends Activity> type, String phone) {
        // A fresh screen built directly, not one the app started.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        ((EditText) view(screen.get(), "et_phone")).setText(phone);
        click(screen.get(), "btn_getcode");
        screen.pause().stop().destroy();
        // Reset after closing, so only a toast produced by the answer counts.
        ShadowToast.reset();
        waitForToast("短信已发送,请注意查收");
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity activity, String idName) {
        V view = (V) activity.findViewById(ResourcesUtils.getIdByName(activity, "id", idName));
        assertNotNull(idName, view);
        return view;
    }

    public static void click(Activity activity, String idName) {
        view(activity, idName).performClick();
    }

    /** The page's WebView inside the game's X5 view. */
    public static WebView page() {
        return (WebView) GamePlayer.getInstance().getWebPlayer().getView();
    }

    /** The last JavaScript the app ran in the page. */
    public static String lastJs() {
        return shadowOf(page()).getLastEvaluatedJavascript();
    }
}
