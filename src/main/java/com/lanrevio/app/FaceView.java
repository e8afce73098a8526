/*
 * Renders a round preview of a counter face in a fixed 466×466 design space, scaled to fit the
 * view. The constructor loads four background bitmaps and a JSON array of border templates from
 * assets, and leaves a slot null or the templates unset when loading fails. show() stores the
 * appearance and counts, updates the accessibility description and invalidates the view. onDraw
 * then clips to a circle and paints the background, the template outline, arc-laid header and stat
 * text, and centred sample unit lines. Every helper shares one Paint, so each sets the style, size
 * and colour it needs before drawing.
 */
package com.lanrevio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FaceView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Indexed by appearance.background(). A null entry is skipped in onDraw, and only the dark
     * base fill shows.
     */
    private final Bitmap[] images = new Bitmap[4];
    /**
     * Indexed by appearance.template(). Each element is an array of objects with "points", "shade"
     * and "width".
     */
    private JSONArray themes;
    private Appearance appearance = new Appearance(0, 2, 6, true, 1);
    private int wounds = 12;
    private int maximum = 12;
    /**
     * Any value above 100 is drawn as "--%", so the default of 255 shows no percentage until
     * show() supplies a charge.
     */
    private int battery = 0xff;

    public FaceView(Context context) {
        super(context);
        // Each background is opened and decoded on its own, so one bad asset leaves only its own
        // slot null.
        for (int i = 0; i < images.length; i++) try (InputStream in = context.getAssets().open("background-" + i + ".jpg")) {
            images[i] = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {}
        try (InputStream in = context.getAssets().open("epic-templates.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            themes = new JSONArray(out.toString("UTF-8"));
        } catch (Exception ignored) {}
    }

    public void show(Appearance value, int current, int max, int charge) {
        appearance = value;
        wounds = current;
        maximum = max;
        battery = charge;
        // The template index also picks the name from Appearance.TEMPLATES, so it must be in range
        // for that array as well as for themes.
        setContentDescription("Counter " + value.counter() + ", " + Appearance.TEMPLATES[value.template()] + ", " + current + " of " + max + " wounds; sample unit preview");
        invalidate();
    }

    /**
     * Blends each channel linearly, giving the first colour the weight amount, and returns an
     * opaque colour. For example, mix(0xffff0000, black, .3f) gives red 255*.3 = 76.5, truncated
     * to 76.
     */
    private int mix(int first, int second, float amount) {
        return Color.rgb((int) (Color.red(first) * amount + Color.red(second) * (1 - amount)),
                (int) (Color.green(first) * amount + Color.green(second) * (1 - amount)),
                (int) (Color.blue(first) * amount + Color.blue(second) * (1 - amount)));
    }

    /**
     * Draws centred at x=233 in three passes: a near-black shadow shifted 4 right and 5 down, a
     * 4-unit dark outline, then the fill colour on top.
     */
    private void text(Canvas canvas, String value, float y, int size, int color) {
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff030509);
        canvas.drawText(value, 237, y + 5, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xff080b10);
        canvas.drawText(value, 233, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(value, 233, y, paint);
    }

    /**
     * Lays each glyph of value along a circle of the given radius around the face centre. Top text
     * runs left to right across the top of the circle and bottom text across the bottom.
     */
    private void curved(Canvas canvas, String value, boolean bottom, int color, int radius, int maxSize) {
        int size = maxSize;
        paint.setTypeface(Typeface.create("sans-serif", bottom ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        // Adds one unit per character to match the +1 added to each glyph advance below, so the
        // centring width equals the arc length actually used.
        float width = paint.measureText(value) + value.length();
        float target = bottom ? 500 : 350;
        // Shrinks one size step at a time until the text fits a 350-unit top arc or a 500-unit
        // bottom arc, with 20 as the floor. A call with maxSize 20 never shrinks.
        while (width > target && size > 20) {
            paint.setTextSize(--size);
            width = paint.measureText(value) + value.length();
        }
        float travel = -width / 2;
        for (int i = 0; i < value.length(); i++) {
            String glyph = value.substring(i, i + 1);
            float advance = paint.measureText(glyph) + 1;
            // Turns the arc distance of the glyph's centre into degrees (s·180/πr). A glyph centre
            // 50 units right of the middle on radius 160 sits about 17.9° off the vertical axis.
            float offset = (travel + advance / 2) * 180 / (float) (radius * Math.PI);
            travel += advance;
            // In canvas coordinates, -90° is the top and 90° the bottom. Adding the offset at the
            // top, or subtracting it at the bottom, moves later glyphs to the right in both cases.
            float angle = bottom ? 90 - offset : -90 + offset;
            double radians = Math.toRadians(angle);
            canvas.save();
            canvas.translate(233 + radius * (float) Math.cos(radians), 233 + radius * (float) Math.sin(radians));
            // The rotation is zero at the middle of each arc, so glyphs there stay upright and the
            // others tilt along the tangent.
            canvas.rotate(bottom ? angle - 90 : angle + 90);
            paint.setStyle(Paint.Style.FILL);
            if (bottom) {
                paint.setColor(mix(color, 0xff000000, .3f));
                canvas.drawText(glyph, 2, 7, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xff080b10);
            canvas.drawText(glyph, 0, 4, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawText(glyph, 0, 4, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fits the largest square in the view, centres it, and maps the 466-unit design onto it.
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.scale(size / 466, size / 466);
        Path circle = new Path();
        circle.addCircle(233, 233, 233, Path.Direction.CW);
        // Clipping keeps the background and border paths inside the round face.
        canvas.clipPath(circle);
        canvas.drawColor(0xff0b1017);
        paint.setStyle(Paint.Style.FILL);
        if (images[appearance.background()] != null) canvas.drawBitmap(images[appearance.background()], null, new Rect(0, 0, 466, 466), paint);
        int accent = Appearance.PALETTE[appearance.color()];
        int border = Appearance.PALETTE[appearance.borderColor()];
        // A null themes array or a malformed path ends the outline drawing early, but the text
        // below is still drawn.
        try {
            JSONArray paths = themes.getJSONArray(appearance.template());
            for (int i = 0; i < paths.length(); i++) {
                JSONObject path = paths.getJSONObject(i);
                JSONArray points = path.getJSONArray("points");
                Path drawn = new Path();
                for (int j = 0; j < points.length(); j++) {
                    JSONArray point = points.getJSONArray(j);
                    // The first point starts the path and each later point adds a straight
                    // segment. The path is left open.
                    if (j == 0) drawn.moveTo(point.getInt(0), point.getInt(1));
                    else drawn.lineTo(point.getInt(0), point.getInt(1));
                }
                int shade = path.getInt("shade");
                // Shade 0 gives 35% border with 65% black, shade 2 gives 61% border with 39%
                // white, and any other value gives the plain border colour.
                paint.setColor(shade == 0 ? mix(border, 0xff000000, .35f) : shade == 2 ? mix(border, 0xffffffff, .61f) : border);
                paint.setStrokeWidth(path.getInt("width"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(drawn, paint);
            }
        } catch (Exception ignored) {}
        // With battery shown and a charge of 87, the top arc reads "COUNTER n   ~87%".
        curved(canvas, "COUNTER " + appearance.counter() + (appearance.battery() ? "   " + (battery <= 100 ? "~" + battery + "%" : "--%") : ""), false, accent, 194, 20);
        curved(canvas, "Stealth Team 1", false, accent, 160, 36);
        text(canvas, String.valueOf(wounds), 188, 72, accent);
        canvas.save();
        paint.setTextSize(36);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Stretches horizontally around x=233 so that "4/4 Models" at bold 36 spans 374 units. It
        // measures with the same typeface and size that text() then sets.
        canvas.scale(374 / paint.measureText("4/4 Models"), 1, 233, 196);
        text(canvas, "4/4 Models", 231, 36, accent);
        canvas.restore();
        text(canvas, "Battle-shocked", 280, 36, accent);
        text(canvas, "Guided", 322, 36, accent);
        curved(canvas, "M --  T --  SV --", true, accent, 177, 28);
        curved(canvas, "W --  LD --  OC --", true, accent, 201, 28);
        // Matches the save at the start of onDraw and undoes the translate, scale and clip.
        canvas.restore();
    }
}
