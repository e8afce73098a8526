/*
 * Shows a short instruction screen while the phone's camera app takes a photo, then decodes a QR
 * code from the returned bitmap and finishes with its text. onCreate starts capture once, and
 * onActivityResult either finishes or keeps the screen open for another try. An unreadable or
 * missing photo does not finish; the status text explains and the main button becomes a retake.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Asks the phone's camera app for a photo of the counter's QR code, reads the code with ZXing and
 * returns its text, trimmed, as "puck_address". Cancelling the camera or this screen returns
 * RESULT_CANCELED.
 */
public class QrScannerActivity extends Activity {
    private static final int BG = 0xff0b1017; private static final int PANEL = 0xff192525;
    private static final int CYAN = 0xff8eddd2; private static final int INK = 0xffdef0ec; private static final int MUTED = 0xffa5b8b2;
    /**
     * PHOTO is the request code used to recognise the camera's reply.
     */
    private static final int BRASS = 0xffb6a16a; private static final int PHOTO = 1;
    /**
     * Kept as fields so onActivityResult can change the message and button label after a failed
     * read.
     */
    private TextView status; private Button take;

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable panel(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); d.setStroke(dp(1), 0xff4c5140); return d; }
    private TextView label(String text, int size, int color) { TextView t = new TextView(this); t.setText(text); t.setTextSize(size); t.setTextColor(color); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    private Button button(String text, boolean primary) { Button b = new Button(this); b.setText(text); b.setTextSize(16); b.setAllCaps(false); b.setTextColor(primary ? BG : INK); b.setBackground(panel(primary ? CYAN : PANEL)); b.setMinHeight(dp(58)); return b; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setPadding(dp(24), dp(20), dp(24), dp(28));
        TextView brand = label("LANREVIO", 16, BRASS); brand.setLetterSpacing(.22f); root.addView(brand);
        TextView headline = label("Scan your counter", 32, INK); headline.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(headline);
        status = label("Photograph the QR code on your LanreVio counter, flat and well lit.", 16, MUTED); root.addView(status);
        take = button("Take photo", true); take.setOnClickListener(v -> capture()); root.addView(take);
        Button cancel = button("Cancel", false); cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); }); root.addView(cancel);
        setContentView(root);
        // The camera opens straight away, but not again when the screen is recreated.
        if (state == null) capture();
    }

    private void capture() {
        // With no camera app the screen stays open with a message, and Take photo can try again.
        try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PHOTO); }
        catch (ActivityNotFoundException none) { status.setText("No camera app is available on this phone."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Replies to other request codes are ignored.
        super.onActivityResult(request, result, data); if (request != PHOTO) return;
        // Backing out of the camera cancels this screen too.
        if (result != RESULT_OK) { setResult(RESULT_CANCELED); finish(); return; }
        // The camera returns a small bitmap in the "data" extra; if it is missing, the photo
        // counts as unreadable.
        Bitmap photo = data == null ? null : data.getParcelableExtra("data");
        String text = photo == null ? null : decode(photo);
        if (text == null) { status.setText("No readable LanreVio QR code in that photo. Hold the code flat and well lit, then retake."); take.setText("Retake photo"); return; }
        // Surrounding whitespace is trimmed before the text is returned.
        setResult(RESULT_OK, new Intent().putExtra("puck_address", text.trim())); finish();
    }

    private static String decode(Bitmap photo) {
        // One ARGB int per pixel, row by row, with a stride equal to the width.
        int width = photo.getWidth(), height = photo.getHeight(); int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        // TRY_HARDER asks ZXing to search more thoroughly; any ReaderException, including no code
        // found, returns null.
        try { return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText(); }
        catch (ReaderException unreadable) { return null; }
    }
}
