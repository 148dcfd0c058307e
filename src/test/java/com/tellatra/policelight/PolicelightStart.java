/*
 * Brings the app up under Robolectric in the two ways it runs, and PolicelightActivityTest reuses
 * both as its setup. launch resolves and starts the manifest's launcher activity, while host
 * copies the plugin's images and sound into a host activity's files dir and calls the plugin's
 * setActivity, onCreate and onResume itself. Both register media info through giveMediaInfo before
 * any resume, because resume creates and prepares the player. The two tests render the resulting
 * window to a PNG with snapshot.
 */
package com.tellatra.policelight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The start: Robolectric plays Android, the host. Run both ways with
 * {@code mvn -B test -Dtest=PolicelightStart}, or one with {@code -Dtest=PolicelightStart#standalone}
 * or {@code -Dtest=PolicelightStart#hosted}; each writes a PNG of the window into target/.
 * Robolectric's MediaPlayer decodes nothing and refuses a data source it holds no media info for,
 * so as the host's part this class gives it media info for the app's two data sources: the raw
 * resource {@code police} and the files-dir {@code police.mp3}.
 * {@link #host} is the toolbox's stand-in: the toolbox is another program that hosts the plugin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolicelightStart {

    @Test
    public void standalone() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        // Focus is given before the snapshot so the light starts as it would on a device.
        controller.windowFocusChanged(true);
        snapshot(controller.get(), "policelight-standalone.png");
    }

    @Test
    public void hosted() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PolicelightActivity plugin = host(host);
        snapshot(host, "policelight-hosted.png");
        // Releases the hosted player, since the host's lifecycle never calls the plugin.
        plugin.onPause();
    }

    /** Starts the activity that the manifest names as launcher, as Android does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; if there is none, it is null
        // and getComponent throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Registered before the resume below, which prepares the player and would be refused for
        // an unknown data source.
        giveMediaInfo(context, null);
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Goes all the way to visible so that views are attached, measured and laid out before
        // tests read their sizes or draw them.
        return Robolectric.buildActivity(launcher, intent).create().start().resume().visible();
    }

    /**
     * The toolbox's part: lays the plugin's res tree under the host's files dir, listens for the
     * help broadcast, and runs the plugin on the host through setActivity, onCreate and onResume.
     */
    static PolicelightActivity host(Activity host) throws IOException {
        // The receiver only prints the help extras; a help broadcast without extras would make
        // keySet throw.
        host.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    System.out.println("help broadcast: " + key + " = " + extras.get(key));
                }
            }
        }, new IntentFilter("tooxbox.action.JUMP_HELP"), Context.RECEIVER_EXPORTED);
        // The plugin is built with new, not by Robolectric, so each lifecycle step below must be
        // called by hand.
        PolicelightActivity plugin = new PolicelightActivity();
        // The folder name comes from getPluginApkname; the hosted test expects it under
        // policelight/res.
        File res = new File(host.getFilesDir(), plugin.getPluginApkname() + "/res");
        for (String folder : new String[] {"drawable-xhdpi", "raw"}) {
            File dir = new File(res, folder);
            dir.mkdirs();
            // Reads from src/main/res relative to the working directory, so the tests must run
            // from the project root; listFiles returns null when a folder is missing, and the loop
            // then throws.
            for (File file : new File("src/main/res", folder).listFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        giveMediaInfo(host, new File(res, "raw/police.mp3"));
        // setActivity comes first so the plugin works on the host, and the toolbox flag is passed
        // in the Bundle given to onCreate.
        plugin.setActivity(host);
        Bundle savedState = new Bundle();
        savedState.putBoolean(BaseActivity.EXTRA_START_FROM_TOOLBOX, true);
        plugin.onCreate(savedState);
        plugin.onResume();
        return plugin;
    }

    /** Media info for the raw resource's URI and, hosted, for the mp3 that a file descriptor reads. */
    static void giveMediaInfo(Context context, File mp3) {
        // The first argument is the duration in milliseconds and the second the preparation delay;
        // the same info serves both data sources.
        ShadowMediaPlayer.MediaInfo siren = new ShadowMediaPlayer.MediaInfo(2460, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://"
                + context.getPackageName() + "/" + R.raw.police)), siren);
        if (mp3 != null) {
            // Stores info under the mp3's absolute path, and the transform turns a file descriptor
            // back into that path so that a player fed a descriptor finds the info; the offset is
            // ignored.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), siren);
            DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        }
    }

    /** The file that a descriptor has open, as Linux names it. */
    static String pathOf(FileDescriptor fd) {
        try {
            // Reads FileDescriptor's private descriptor number by reflection and resolves the
            // /proc/self/fd link, which exists only on Linux; any failure is rethrown as
            // IllegalStateException.
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void snapshot(Activity activity, String name) throws IOException {
        // Idles first so pending layout and drawing finish; the bitmap is sized to the decor view,
        // and the PNG goes into target/, which must already exist.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name);
    }
}
