/*
 * Robolectric tests of how the game starts up and how it passes its callbacks on to the channel
 * agent. The first test builds GameActivity and checks several things: the page bridge and URL,
 * the MainAgent, and a splash that covers a hidden web player. It then checks that SDK init and
 * the register screen follow only after the splash ends and the init screen runs. The second test
 * saves an account before the start, so the account list opens instead. The third test swaps
 * ChannelAgent's static instance for a recorder, drives every lifecycle and input callback, and
 * then checks that each hook name arrived.
 */
package com.pellalix.h5;

import static com.pellalix.h5.AppDriver.follow;
import static com.pellalix.h5.AppDriver.idle;
import static com.pellalix.h5.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pellalix.channel.ChannelAgent;
import com.pellalix.youma.MainAgent;
import com.ralvelix.umarksdk.activity.AccountListActivity;
import com.ralvelix.umarksdk.activity.InitActivity;
import com.ralvelix.umarksdk.activity.RegisterActivity;
import com.ralvelix.umarksdk.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startPlaysSplashLoadsGameInitsSdkThenOpensRegister() {
        // The process reset comes before the activity is created, so the singletons read below
        // (GamePlayer, GameInterface, ChannelAgent) are the ones this create sets up.
        AppDriver.newProcess();
        // The controller only calls create() here, not start or resume, so the test can inspect
        // the state before the activity is visible and before the splash timer has run.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
        assertNotNull(shadowOf(page()).getJavascriptInterface("JsInterface"));
        assertEquals("https://h5.example/game/index.html", shadowOf(page()).getLastLoadedUrl());
        assertTrue(ChannelAgent.getInstance() instanceof MainAgent);
        View webPlayer = GamePlayer.getInstance().getWebPlayer();
        ViewGroup root = (ViewGroup) webPlayer.getParent();
        // The splash and the web player share one parent. Once the splash ends the count drops to
        // 1 (checked after idling), and the web player changes from GONE to VISIBLE.
        assertEquals("splash over the hidden page", 2, root.getChildCount());
        assertEquals(View.GONE, webPlayer.getVisibility());
        assertFalse("init waits for the SDK's report", GameInterface.getInstance().isInit());
        // Robolectric only records started intents, so the first one is kept to build InitActivity
        // by hand later. The second nextStarted returning null shows that no login screen was
        // queued while the splash is still up.
        Intent initScreen = AppDriver.nextStarted();
        assertNull("no login before the splash ends", AppDriver.nextStarted());

        // The activity is brought to visible first, and then 4000 ms are let pass. This lets the
        // splash finish and lets the init screen's permission request reach the game activity.
        game.start().resume().visible();
        idle(4000);
        assertEquals(1, root.getChildCount());
        assertEquals(View.VISIBLE, webPlayer.getVisibility());
        // InitActivity is built from the intent captured before the splash ended, because nothing
        // launches it on its own under Robolectric.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, initScreen).setup().get();
        // The permission request is recorded on the game activity, not on InitActivity, and it
        // carries request code 541886.
        assertEquals(541886, shadowOf(game.get()).getLastRequestedPermission().requestCode);
        // After a further 400 ms the init screen is finishing and GameInterface reports init. Only
        // then does the first login screen appear in the queue.
        idle(400);
        assertTrue("permission result ends the init screen", init.isFinishing());
        assertTrue(GameInterface.getInstance().isInit());
        // With no saved account, the next screen is RegisterActivity. Compare this with the
        // account list that the next test gets.
        follow(RegisterActivity.class);
    }

    @Test
    public void savedAccountOpensAccountListAfterSplash() {
        // Type 2 is the type that AccountScreensTest expects for accounts registered by name. Any
        // saved row is enough to change the screen that opens after the splash.
        DBUtils.addUser(RuntimeEnvironment.getApplication(), "abc123", "pass123", 2);
        // A saved account makes the step after the splash open AccountListActivity instead of
        // RegisterActivity.
        AppDriver.startGame();
        follow(AccountListActivity.class);
    }

    @Test
    public void everyCallbackReachesTheChannelAgent() {
        AppDriver.newProcess();
        RecordingAgent agent = new RecordingAgent();
        // The recorder is put into ChannelAgent's static "instance" before the activity exists.
        // GameActivity therefore talks to it from onCreate onward, instead of the MainAgent seen
        // in the first test.
        AppDriver.setStatic(ChannelAgent.class, "instance", agent);
        // setup() runs create, start, postCreate, resume and visible. This gives the recorder
        // onCreate, initialize, onStart and onResume.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // This chain adds onPause, onStop and onRestart, then calls onStart and onResume a second
        // time.
        game.pause().stop().restart().start().resume();
        game.newIntent(new Intent());
        shadowOf(game.get()).callOnActivityResult(1, 0, new Intent());
        game.configurationChange(new Configuration());
        game.saveInstanceState(new Bundle());
        // Once the recorder's onKeyDown returns true, the assertion expects the activity's
        // onKeyDown to return true as well.
        agent.keyConsumed = true;
        assertTrue(game.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        // Empty arrays are enough here, because the recorder ignores the arguments of every hook.
        game.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        game.get().onBackPressed();
        game.destroy();
        // onRestoreInstanceState is recorded by the agent but is not in this list, since the run
        // saves state and never recreates the activity.
        for (String hook : new String[] {"onCreate", "initialize", "onStart", "onResume", "onPause",
                "onStop", "onRestart", "onNewIntent", "onActivityResult", "onConfigurationChanged",
                "onSaveInstanceState", "onKeyDown", "onRequestPermissionsResult", "onBackPressed",
                "onDestroy"}) {
            // The message includes the whole recorded list, so a failure shows which hooks did
            // arrive.
            assertTrue(hook + " in " + agent.calls, agent.calls.contains(hook));
        }
    }

    /** A channel agent that notes each hook it is given. */
    static class RecordingAgent extends ChannelAgent {
        /**
         * Hook names are kept in arrival order, with repeats (onStart and onResume each appear
         * twice). The check only tests that each name is present.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * The value the recorder's onKeyDown returns. It is false until the test sets it.
         */
        boolean keyConsumed;

        @Override public String getAgentID() { return "recording"; }
        @Override public void onCreate(Bundle b) { calls.add("onCreate"); }
        @Override public void initialize() { calls.add("initialize"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onNewIntent(Intent i) { calls.add("onNewIntent"); }
        @Override public void onActivityResult(int r, int c, Intent d) { calls.add("onActivityResult"); }
        @Override public void onConfigurationChanged(Configuration c) { calls.add("onConfigurationChanged"); }
        @Override public void onSaveInstanceState(Bundle b) { calls.add("onSaveInstanceState"); }
        @Override public void onRestoreInstanceState(Bundle b) { calls.add("onRestoreInstanceState"); }
        @Override public void onBackPressed() { calls.add("onBackPressed"); }
        @Override public boolean onKeyDown(int k, KeyEvent e) { calls.add("onKeyDown"); return keyConsumed; }
        @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) { calls.add("onRequestPermissionsResult"); }
    }
}
