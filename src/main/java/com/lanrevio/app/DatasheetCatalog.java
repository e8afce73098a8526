/*
 * Fetches a JSON unit catalogue over HTTP, checks its structure, and keeps the last accepted copy
 * in an atomic file in app storage so it can be read offline. refresh downloads with a size cap,
 * validates the text before writing it, and returns the parsed root; cached re-reads the stored
 * bytes and validates them again. The static helpers work on that root: factionId resolves a
 * faction by alias, match finds one unit record in it, render turns a record into readable text,
 * and attach copies matches onto imported roster units, which coverage later summarises.
 */
package com.lanrevio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DatasheetCatalog {
    public static final String URL = "https://datasheets.example/wp-json/catalog/v1/datasheets?faction=all&references=1";
    /**
     * AtomicFile keeps a backup copy while a write is in progress, so an interrupted write leaves
     * the previous catalogue readable.
     */
    private final AtomicFile cache;

    public DatasheetCatalog(Context context) {
        cache = new AtomicFile(new File(context.getFilesDir(), "datasheets-all.json"));
    }

    /**
     * Returns null when neither the base file nor its .bak backup exists; the backup is checked
     * too because AtomicFile reads from it after an interrupted write. Stored content goes through
     * validate again, so a corrupt or incompatible file throws rather than returning a partial
     * root.
     */
    public JSONObject cached() throws Exception {
        return (cache.getBaseFile().exists() || new File(cache.getBaseFile() + ".bak").exists())
                ? validate(new String(cache.readFully(), StandardCharsets.UTF_8)) : null;
    }

    public JSONObject refresh() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx response falls into the non-200 branch below and
        // nothing from another location is cached.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Website catalogue is unavailable (" + connection.getResponseCode() + "). Saved datasheets remain available.");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each chunk is written, so the buffer never grows past
                    // 16,000,000 bytes; with 15,999,000 bytes already held, an 8,192-byte read
                    // throws.
                    if (output.size() + read > 16000000) throw new IOException("Catalogue exceeds supported size");
                    output.write(buffer, 0, read);
                }
            }
            // Validation runs before the cache is touched, so a malformed download leaves the
            // previously saved catalogue in place.
            JSONObject value = validate(output.toString("UTF-8"));
            FileOutputStream stream = null;
            // Stores the raw downloaded bytes rather than re-serialising the parsed object. On
            // failure failWrite discards the partial write, and the original exception is rethrown
            // to the caller.
            try { stream = cache.startWrite(); stream.write(output.toByteArray()); cache.finishWrite(stream); }
            catch (Exception error) { if (stream != null) cache.failWrite(stream); throw error; }
            return value;
        } finally { connection.disconnect(); }
    }

    /**
     * Accepts only schema 1, edition 11 and a non-blank version, with 1 to 3000 units and at least
     * one faction. A missing array or id makes the get calls throw JSONException rather than
     * IOException. The parsed root itself is returned.
     */
    public static JSONObject validate(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        if (root.optInt("schema") != 1 || root.optInt("edition") != 11 || root.optString("version").isBlank())
            throw new IOException("Website catalogue needs a compatible 11th-edition format");
        JSONArray units = root.getJSONArray("units");
        if (units.length() < 1 || units.length() > 3000) throw new IOException("Catalogue is incomplete");
        if (root.getJSONArray("factions").length() == 0) throw new IOException("Missing faction directory");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            // Each unit needs a non-blank name, non-empty profiles and factionIds, and an id not
            // seen before; ids.add returns false on a repeat, so one duplicate id rejects the
            // whole catalogue.
            if (unit.optString("name").isBlank() || !ids.add(unit.getString("id")) || unit.getJSONArray("profiles").length() == 0 || unit.getJSONArray("factionIds").length() == 0)
                throw new IOException("Invalid catalogue record");
        }
        return root;
    }

    /**
     * Normalises the given faction and every alias, and picks the faction whose alias is the
     * longest one contained in the input; returns null when none is contained. Only a strictly
     * longer alias replaces the current best, so on equal lengths the earlier faction in the array
     * is kept.
     */
    public static String factionId(JSONObject root, String actualFaction) throws JSONException {
        String normalizedFaction = Stratagems.normalize(actualFaction);
        String best = null; int bestLength = 0;
        JSONArray factions = root.getJSONArray("factions");
        for (int i = 0; i < factions.length(); i++) { JSONObject faction = factions.getJSONObject(i);
            JSONArray aliases = faction.getJSONArray("aliases");
            for (int j = 0; j < aliases.length(); j++) { String alias = Stratagems.normalize(aliases.getString(j));
                if (!alias.isEmpty() && normalizedFaction.contains(alias) && alias.length() > bestLength) { best = faction.getString("id"); bestLength = alias.length(); } } }
        return best;
    }

    /**
     * Returns null when the faction is unknown or no unit of that faction has a matching
     * normalised name or alias.
     */
    public static JSONObject match(JSONObject root, String faction, String unitName) throws JSONException {
        String factionId = factionId(root, faction);
        if (factionId == null) return null;
        JSONArray units = root.getJSONArray("units"); String wanted = Stratagems.normalize(unitName);
        JSONObject found = null; boolean foundOwn = false; boolean tie = false;
        for (int i = 0; i < units.length(); i++) { JSONObject unit = units.getJSONObject(i);
            JSONArray belongs = unit.getJSONArray("factionIds"); boolean contains = false;
            // Units whose factionIds do not include the resolved faction id are skipped.
            for (int j = 0; j < belongs.length(); j++) contains |= factionId.equals(belongs.getString(j));
            if (!contains) continue;
            boolean matches = Stratagems.normalize(unit.getString("name")).equals(wanted);
            JSONArray aliases = unit.optJSONArray("aliases");
            if (aliases != null) for (int j = 0; j < aliases.length(); j++) matches |= Stratagems.normalize(aliases.getString(j)).equals(wanted);
            if (!matches) continue;
            JSONArray preferred = unit.optJSONArray("preferredFactionIds"); boolean own = false;
            if (preferred != null) for (int j = 0; j < preferred.length(); j++) own |= factionId.equals(preferred.getString(j));
            // A record preferred for this faction wins over shared ones; equal candidates are ambiguous.
            if (found == null || (own && !foundOwn)) { found = unit; foundOwn = own; tie = false; }
            else if (own == foundOwn) tie = true;
        }
        // tie is cleared whenever a preferred record replaces a shared one, so two shared matches
        // followed by one preferred match return the preferred record, while two preferred
        // matches, or only shared ones with two or more, throw.
        if (tie) throw new IllegalArgumentException("Ambiguous datasheet: " + unitName);
        return found;
    }

    /**
     * Builds plain text with one block per profile listing its name, kind and each value pair in
     * the JSONObject's key order, then optional sections only for arrays that are present, ending
     * with the notice (empty when absent).
     */
    public static String render(JSONObject unit) throws JSONException {
        StringBuilder text = new StringBuilder(); JSONArray profiles = unit.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.getJSONObject(i);
            text.append(profile.getString("name")).append(" · ").append(profile.getString("kind")).append('\n');
            JSONObject values = profile.getJSONObject("values"); Iterator<String> keys = values.keys();
            while (keys.hasNext()) { String key = keys.next(); text.append(key).append(" ").append(values.getString(key)).append("   "); }
            text.append("\n\n"); }
        JSONArray keywords = unit.optJSONArray("keywords"); JSONArray abilities = unit.optJSONArray("abilityNames");
        if (keywords != null) text.append("KEYWORDS\n").append(join(keywords)).append("\n\n");
        if (abilities != null) text.append("POSSIBLE RULE REFERENCES\n").append(join(abilities)).append("\n\n");
        JSONArray references = unit.optJSONArray("abilityReferences"); JSONArray gear = unit.optJSONArray("wargearOptions");
        if (gear != null) { text.append("AVAILABLE WARGEAR OPTIONS\n");
            // LinkedHashSet drops repeated wargear names and keeps first-seen order; the reference
            // lines below are deduplicated the same way.
            Set<String> names = new LinkedHashSet<>();
            for (int i = 0; i < gear.length(); i++) names.add(gear.getJSONObject(i).getString("name"));
            text.append(String.join(", ", names)).append("\n\n"); }
        if (references != null) { text.append("ABILITIES & WARGEAR EFFECTS\n"); Set<String> lines = new LinkedHashSet<>();
            for (int i = 0; i < references.length(); i++) { JSONObject ref = references.getJSONObject(i);
                lines.add(ref.optString("name") + (ref.optString("equipment").isBlank() ? "" : " [option: " + ref.optString("equipment") + "]") + " — " + ref.optString("summary")); }
            for (String line : lines) text.append(line).append("\n\n"); }
        text.append(unit.optString("notice")); return text.toString();
    }

    /**
     * Throws for an unknown faction before changing any unit. Units that already hold reference
     * JSON are kept unless replaceReviewed is true; ambiguous or unmatched names are skipped and
     * leave that unit's fields unchanged.
     */
    public static void attach(JSONObject root, RosterImport.Roster roster, boolean replaceReviewed) throws Exception {
        if (factionId(root, roster.faction) == null) throw new IllegalArgumentException("Unknown faction: " + roster.faction);
        for (RosterImport.Unit unit : roster.units) {
            if (!replaceReviewed && !unit.referenceJson.isBlank()) continue;
            // Ambiguity from match is swallowed here so one unclear name does not stop the
            // remaining units.
            JSONObject match; try { match = match(root, roster.faction, unit.name); } catch (IllegalArgumentException ambiguous) { continue; }
            if (match == null) continue;
            unit.referenceJson = match.toString(); unit.datasheet = render(match);
            unit.sheetSource = "datasheets.example · " + match.optString("sourceUrl"); unit.sheetChecked = root.optString("version") + " · " + root.optString("checkedAt");
            JSONObject packs = root.optJSONObject("reviewedPacks");
            // The rules pack is set only when Stratagems.retaliation(roster) is true and the root
            // carries that named pack; otherwise unit.rulesPack keeps its earlier value.
            if (Stratagems.retaliation(roster) && packs != null && packs.optJSONObject("tau-retaliation") != null)
                unit.rulesPack = packs.getJSONObject("tau-retaliation").toString();
        }
    }

    /**
     * Reads only the unit's saved reference JSON, not the catalogue, and counts abilityReferences
     * with status review-required; two such entries give "Saved offline · 2 source effects need
     * review". Any parse failure returns the repair message instead of throwing.
     */
    public static String coverage(RosterImport.Unit unit) {
        if (unit.referenceJson.isBlank()) return "No structured offline reference";
        try { JSONArray refs = new JSONObject(unit.referenceJson).optJSONArray("abilityReferences"); int reviewRequired = 0;
            if (refs != null) for (int i = 0; i < refs.length(); i++) if (refs.getJSONObject(i).optString("status").equals("review-required")) reviewRequired++;
            return reviewRequired == 0 ? "Reference saved offline" : "Saved offline · " + reviewRequired + " source effects need review"; }
        catch (Exception invalid) { return "Reference needs repair"; }
    }

    /**
     * Joins the array entries with a comma and space in array order.
     */
    private static String join(JSONArray values) throws JSONException { List<String> items = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) items.add(values.getString(i)); return String.join(", ", items); }
}
