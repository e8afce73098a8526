// Stand-in for the phone's camera app, the app that answers MediaStore.ACTION_IMAGE_CAPTURE. No camera app runs under
// Robolectric, so this takes the capture request an activity made and answers it as a camera app does: a small photo
// Bitmap in the result's "data" extra (a QR code of the given text, drawn with ZXing's QRCodeWriter, or a plain white
// card for blank text), or a cancel.
package com.lanrevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanrevio.app.QrScannerActivity;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class Camera {
    private record Caller(Activity activity, Intent request) {}
    /** Scanners opened by scan(), each with the screen that asked for it, until their result is handed back. */
    private static final Map<Activity, Caller> callers = new HashMap<>();
    private Camera() {}

    /**
     * From the screen that asked for the QR scanner (request made, e.g. by tapping "Scan LanreVio QR →"): opens the
     * scanner as Android would and photographs a QR code of text. Returns the scanner, still open when its photo had
     * no readable code; once it finishes, its result goes back to that screen.
     */
    public static Activity scan(Activity caller, String text) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started == null || !new ComponentName(caller, QrScannerActivity.class).equals(started.intent.getComponent())) throw new IllegalStateException("The QR scanner was not asked for");
        Activity scanner = Robolectric.buildActivity(QrScannerActivity.class, started.intent).setup().get();
        callers.put(scanner, new Caller(caller, started.intent)); photo(scanner, text); return scanner;
    }

    /** Answers the activity's pending photo request with a QR code of text; blank text gives a photo with no code. */
    public static void photo(Activity asker, String text) throws Exception {
        int size = 240; Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); photo.eraseColor(Color.WHITE);
        if (!text.isBlank()) { BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) if (code.get(x, y)) photo.setPixel(x, y, Color.BLACK); }
        answer(asker, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /** The user backs out of the camera app without a photo. */
    public static void cancel(Activity asker) { answer(asker, Activity.RESULT_CANCELED, null); }

    private static void answer(Activity asker, int result, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) throw new IllegalStateException("No photo was asked for");
        shadowOf(asker).receiveResult(request.intent, result, data); shadowOf(Looper.getMainLooper()).idle();
        Caller caller = callers.get(asker);
        if (caller == null || !asker.isFinishing()) return;
        callers.remove(asker); shadowOf(caller.activity()).receiveResult(caller.request(), shadowOf(asker).getResultCode(), shadowOf(asker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
