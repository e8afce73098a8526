package com.lanrevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrevio.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Stand-in for Android starting the app on a phone: the host's part and no more. It starts the
 * web services and places one unpaired counter nearby, gives the phone Bluetooth with the app's
 * permissions granted, launches MainActivity as Android would, lets the main looper run, prints
 * the texts of the windows on screen and saves the top window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    @Test public void start() throws Exception {
        WebServices.start(); Counter.reset(); Counter.at("C0:FF:EE:00:00:01");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup(); shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class)); View top = null;
        for (View window : manager.getViews()) { top = window; System.out.println("== window"); print(window); }
        Bitmap screen = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888); top.draw(new Canvas(screen));
        File file = new File("target/screen.png"); file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
