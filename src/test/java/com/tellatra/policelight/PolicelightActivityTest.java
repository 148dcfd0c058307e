/*
 * Drives the police light activity under Robolectric and checks its layout, its strings in two
 * locales, the light's drawing and its background thread, the sound toggle and how pause releases
 * the MediaPlayer, and the title bar's back, share, feedback and help buttons. setUp launches the
 * manifest's launcher through PolicelightStart.launch and records every MediaPlayer that
 * Robolectric creates, so player() always returns the activity's newest one. Views are found by
 * their position in mContainer: child 0 is the title bar and child 1 is the body. Touches enter
 * through the root window, and the main looper is idled after each step so that posted work runs
 * before the assertions. The last test runs the same activity hosted on a plain Activity.
 */
package com.tellatra.policelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatra.policelight.view.LightView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * NATIVE graphics mode makes Canvas drawing and bitmap decoding produce real pixels, and the pixel
 * reads and Bitmap.sameAs comparisons below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolicelightActivityTest {
    /**
     * Players are added in the order they are created, and each resume creates a new one, so this
     * list grows during a test that pauses and resumes.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private PolicelightActivity activity;

    @Before
    public void setUp() throws Exception {
        // The listener is set before the launch so that it catches the player made during the
        // launch's resume; without it, player() would call get(-1) on an empty list and throw.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = PolicelightStart.launch();
        activity = (PolicelightActivity) controller.get();
        // Runs everything the launch posted to the main looper, so layout and sizes are settled
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lookup is positional, so inserting a view ahead of the title bar in mContainer would
     * break every test that uses this helper.
     */
    private ViewGroup titleBar() {
        return (ViewGroup) activity.mContainer.getChildAt(0);
    }

    private ViewGroup body() {
        return (ViewGroup) activity.mContainer.getChildAt(1);
    }

    private ImageView soundImg() {
        return body().findViewById(PolicelightActivity.ID_SOUNDIMG);
    }

    /**
     * Requires that at least one player exists, and returns the one created most recently.
     */
    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** A finger down and up on the middle of the view, through the window that holds it. */
    private static void tap(View view) {
        // The root view dispatches touches in window coordinates, so the target is taken from the
        // view's location in the window and not from its local bounds; for example, a 60x60 view
        // at (100, 40) is touched at (130, 70).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event lands 50 ms after the down event, at the same spot, so the two form a click
        // on the view under that point.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets any work that the click handler posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares pixels and not object identity, so two separately loaded copies of the same image
     * match; throws ClassCastException if either drawable is not a BitmapDrawable.
     */
    private boolean shows(Drawable shown, int drawable) {
        return ((BitmapDrawable) shown).getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(drawable)).getBitmap());
    }

    @Test
    public void launcherShowsTitleBarOverLightWithSoundIcon() {
        // mContainer is the first child of the content frame, so it was set directly as the
        // content view.
        assertSame(activity.mContainer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The title text sits at index 3 of the title bar.
        assertEquals("PoliceLight", ((TextView) titleBar().getChildAt(3)).getText().toString());
        assertTrue(body().getChildAt(0) instanceof LightView);
        assertTrue(shows(soundImg().getDrawable(), R.drawable.sound_off));
        assertTrue(shows(titleBar().findViewById(BaseActivity.ID_4_BTN_BACK).getBackground(), R.drawable.titlebar_back));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleTakesChineseStrings() {
        // The zh-rCN qualifier makes the resource lookup choose the Chinese strings over the
        // default ones.
        assertEquals("公安警灯", ((TextView) titleBar().getChildAt(3)).getText().toString());
    }

    @Test
    public void lightSwapsRedAndBlueOnEachRedraw() {
        LightView light = (LightView) body().getChildAt(0);
        // Draws twice into the same bitmap, reading one pixel near the top and one near the
        // bottom, each one pixel inside the edge; after the second draw the two colours must have
        // traded places, which shows that each draw toggles the colours.
        Bitmap bitmap = Bitmap.createBitmap(light.getWidth(), light.getHeight(), Bitmap.Config.ARGB_8888);
        light.draw(new Canvas(bitmap));
        int top = bitmap.getPixel(1, 1);
        int bottom = bitmap.getPixel(1, light.getHeight() - 2);
        assertEquals(Color.rgb(255, 37, 9), top);
        assertEquals(Color.rgb(8, 67, 255), bottom);
        light.draw(new Canvas(bitmap));
        assertEquals(bottom, bitmap.getPixel(1, 1));
        assertEquals(top, bitmap.getPixel(1, light.getHeight() - 2));
    }

    @Test
    public void lightThreadStartsOnceOnFirstFocusAsksForRedrawsAndEndsWithTheScreen() throws Exception {
        LightView light = (LightView) body().getChildAt(0);
        // Other tests in the same JVM may leave light threads running, so the set taken here is
        // subtracted later to isolate the thread this activity starts.
        Set<Thread> before = lightThreads();
        // Gaining focus, losing it and gaining it again must still yield exactly one new thread,
        // so a second focus gain does not start another.
        controller.windowFocusChanged(true);
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        Set<Thread> started = lightThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // Clears the flag so that only redraw requests made after this point count.
        shadowOf(light).clearWasInvalidated();
        // The light thread runs in real time, not on the paused looper, so the test actually
        // sleeps; the idle that follows runs any redraw the thread posted to the main thread.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(light).wasInvalidated());
        // Taking the screen down must end the thread's loop; join waits up to 2000 ms, and the
        // thread must not be alive afterwards.
        controller.pause().stop().destroy();
        Thread thread = started.iterator().next();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    /**
     * A thread counts as a light thread when any frame on its stack is LightView.run, which also
     * holds while it is sleeping or waiting inside run.
     */
    private static Set<Thread> lightThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().equals(LightView.class.getName()) && frame.getMethodName().equals("run")) {
                    threads.add(entry.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void soundIconTogglesThePlayer() {
        // The first tap shows the on icon and starts playback; the second shows the off icon and
        // pauses, leaving the player in PAUSED rather than stopped or released.
        tap(soundImg());
        assertTrue(shows(soundImg().getDrawable(), R.drawable.sound_on));
        assertTrue(player().isPlaying());
        tap(soundImg());
        assertTrue(shows(soundImg().getDrawable(), R.drawable.sound_off));
        assertFalse(player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
    }

    @Test
    public void resumePreparesALoopingSirenThatWaitsForTheToggle() {
        // The player created at launch is looping and PREPARED but not started; a pause followed
        // by a resume creates a fresh player that is also only PREPARED, so sound never starts by
        // itself after a resume.
        MediaPlayer first = player();
        assertTrue(first.isLooping());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(first).getState());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, player());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player()).getState());
    }

    @Test
    public void pauseWhilePlayingResetsToggleAndReleases() {
        // Pausing while the sound plays releases the player (END) and resets the icon to off;
        // after the resume, a single tap plays the new player, which shows the toggle was reset as
        // well.
        tap(soundImg());
        MediaPlayer playing = player();
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue(shows(soundImg().getDrawable(), R.drawable.sound_off));
        controller.resume();
        tap(soundImg());
        assertTrue(player().isPlaying());
    }

    @Test
    public void pauseWithoutSoundReleases() {
        // The player is released even if it never played.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertTrue(shows(soundImg().getDrawable(), R.drawable.sound_off));
    }

    @Test
    public void backFinishes() {
        tap(titleBar().findViewById(BaseActivity.ID_4_BTN_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsSubjectAndText() {
        tap(titleBar().findViewById(BaseActivity.ID_4_BTN_SHARE));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/*", intent.getType());
        // The share subject and text come from entries 3 and 4 of the activity's string array.
        assertEquals(activity.getStringArray()[3], intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getStringArray()[4], intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackOpensTheUrl() {
        tap(titleBar().findViewById(BaseActivity.ID_4_BTN_FEEDBACK));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Entry 5 of the string array becomes the data URI of the view intent.
        assertEquals(activity.getStringArray()[5], intent.getDataString());
    }

    @Test
    public void tapOnHelpIconBroadcastsHelp() {
        // The help button sends a broadcast rather than starting an activity; its extras carry the
        // app name, entries 1 and 2 of the string array, and the default display's width and
        // height.
        tap(titleBar().findViewById(BaseActivity.ID_4_BTN_HELP));
        Intent intent = lastBroadcast();
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals("PoliceLight", intent.getStringExtra("appName"));
        assertEquals(activity.getStringArray()[1], intent.getStringExtra("helpText"));
        assertEquals(activity.getStringArray()[2], intent.getStringExtra("appDescribe"));
        assertEquals(display.getWidth(), intent.getIntExtra("width", 0));
        assertEquals(display.getHeight(), intent.getIntExtra("height", 0));
    }

    /**
     * Returns the newest broadcast sent through the application and asserts that it is the help
     * action; fails with an index error if nothing was sent.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("tooxbox.action.JUMP_HELP", intent.getAction());
        return intent;
    }

    @Test
    public void hostedPluginRunsOnTheHostFromItsFilesDir() throws Exception {
        // A plain Activity taken through setup acts as the host; PolicelightStart.host copies the
        // resources and calls the plugin's lifecycle methods by hand.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PolicelightActivity plugin = PolicelightStart.host(host);
        shadowOf(Looper.getMainLooper()).idle();
        // The plugin's views are attached to the host's own window, so both share the host's decor
        // view as root.
        assertSame(host.getWindow().getDecorView(), plugin.mContainer.getRootView());
        ImageView sound = ((ViewGroup) plugin.mContainer.getChildAt(1)).findViewById(PolicelightActivity.ID_SOUNDIMG);
        // The sound icon must match the PNG decoded from the copied files under the host's files
        // dir, which shows that the hosted plugin loads its images from there.
        File res = new File(host.getFilesDir(), "policelight/res");
        Bitmap fromFiles = BitmapFactory.decodeFile(new File(res, "drawable-xhdpi/sound_off.png").getPath());
        assertTrue(fromFiles.sameAs(((BitmapDrawable) sound.getDrawable()).getBitmap()));
        // The hosted player plays because PolicelightStart.host registered media info for the
        // copied mp3.
        tap(sound);
        MediaPlayer hosted = player();
        assertTrue(hosted.isPlaying());
        tap(((ViewGroup) plugin.mContainer.getChildAt(0)).findViewById(BaseActivity.ID_4_BTN_HELP));
        Intent help = lastBroadcast();
        // The help extras report the host's display size.
        Display display = host.getWindowManager().getDefaultDisplay();
        assertEquals(display.getWidth(), help.getIntExtra("width", 0));
        assertEquals(display.getHeight(), help.getIntExtra("height", 0));
        // The host's lifecycle does not reach the plugin, so onPause is called directly; it must
        // release the hosted player.
        plugin.onPause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(hosted).getState());
    }
}
