/*
 * Shows a unit's offline reference one page at a time, reading the "pages" array of the JSON that
 * DeviceReference.snapshot returns for the unit. The constructor builds a title, a selectable
 * body, and a row with Previous, a "page n of m" count and Next, then opens the saved page. Every
 * page change goes through show, which clamps the index, stores it and refreshes the texts and
 * buttons. If the snapshot cannot be read, the constructor stops after putting the error in the
 * body, so no button row is built and show is never called.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * The References tab's reader: the pages of the unit's offline reference, one at a time. The page
 * shown is kept under "reader_" + unit id, so the reader reopens where it was left.
 */
public final class ReferenceReader extends LinearLayout {
    /**
     * pages stays null when the reference could not be read; page always holds an index already
     * clamped by show.
     */
    private final SharedPreferences prefs; private final String key; private JSONArray pages; private int page;
    /**
     * previous and next are not final because they are only created after the pages load.
     */
    private final TextView title, body, count; private Button previous, next;

    public ReferenceReader(Activity activity, SharedPreferences prefs, RosterImport.Unit unit) {
        // The key includes the unit id, so each unit remembers its own page.
        super(activity); this.prefs = prefs; key = "reader_" + unit.id; setOrientation(VERTICAL);
        GradientDrawable box = new GradientDrawable(); box.setColor(0xff192d2d); box.setCornerRadius(dp(10)); box.setStroke(dp(1), 0xff82704e); setBackground(box); setPadding(dp(8), dp(6), dp(8), dp(6));
        // The title and body are added before the read so an error message still has a place to
        // appear; count is added later, inside the button row.
        title = text(19, 0xffb6a16a); body = text(16, 0xffdef0ec); count = text(13, 0xffa5b8b2); body.setTextIsSelectable(true); addView(title); addView(body);
        // An unreadable reference shows its error here instead of pages.
        try { pages = DeviceReference.snapshot(unit).getJSONArray("pages"); } catch (Exception error) { body.setText(error.getMessage() == null ? "This reference could not be read." : error.getMessage()); return; }
        LinearLayout row = new LinearLayout(activity); previous = button("← Previous", -1); next = button("Next →", 1);
        // Width 0 with weight 1 on each child splits the row into three equal columns.
        row.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); row.addView(count, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); row.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); count.setGravity(android.view.Gravity.CENTER); addView(row);
        // A unit opened for the first time has no saved value, so it starts at page 0.
        show(prefs.getInt(key, 0));
    }
    /**
     * Converts density-independent units to pixels, e.g. 10 at density 2.0 gives 20.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(int size, int color) { TextView view = new TextView(getContext()); view.setTextSize(size); view.setTextColor(color); view.setPadding(dp(8), dp(7), dp(8), dp(7)); return view; }
    /**
     * The listener reads page at click time, so each tap steps from the current page, and show
     * keeps the result in range.
     */
    private Button button(String label, int step) { Button button = new Button(getContext()); button.setText(label); button.setAllCaps(false); button.setTextColor(0xff58e6d0); button.setBackgroundColor(Color.TRANSPARENT); button.setMinHeight(dp(48)); button.setOnClickListener(v -> show(page + step)); return button; }
    /** A saved page past the end (the reference got shorter) opens the last page. */
    private void show(int wanted) {
        // With 5 pages, a wanted value of 7 becomes min(4, 7) = 4 and −1 becomes 0. The clamped
        // index is saved asynchronously with apply.
        page = Math.max(0, Math.min(pages.length() - 1, wanted)); prefs.edit().putInt(key, page).apply();
        // A page without a title or body shows an empty string.
        title.setText(pages.optJSONObject(page).optString("title")); body.setText(pages.optJSONObject(page).optString("body"));
        // The count is one-based. Previous is disabled on the first page and Next on the last.
        count.setText("page " + (page + 1) + " of " + pages.length()); enable(previous, page > 0); enable(next, page < pages.length() - 1);
    }
    /**
     * Disabled buttons are also dimmed to 35% opacity.
     */
    private static void enable(Button button, boolean on) { button.setEnabled(on); button.setAlpha(on ? 1 : .35f); }
}
