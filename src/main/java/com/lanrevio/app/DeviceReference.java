/*
 * Turns an imported roster unit into a compact JSON snapshot for a counter device, built from the
 * unit's saved reference JSON, its rules pack and its own fields. snapshot assembles text pages, a
 * short stat line, effects and a starting maximum; encode and encodeRoster empty the pages and
 * serialise the result as UTF-8 bytes, throwing when the bytes exceed LIMIT. Text placed in the
 * snapshot passes through ascii first.
 */
package com.lanrevio.app;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds counter snapshots and rejects any overflow instead of truncation. */
public final class DeviceReference {
    /**
     * Byte ceiling for one encoded payload, checked after UTF-8 encoding.
     */
    public static final int LIMIT = 10_000;
    public static final int ROSTER_LIMIT = 512 * 1024;

    /**
     * Swaps a few typographic characters for ASCII equivalents, then NFKD splits accented letters
     * into base letter plus combining mark, and the regex strips everything outside 0x20 to 0x7E
     * except newline, so "é" becomes "e". Characters with no ASCII decomposition are dropped.
     */
    private static String ascii(String text) {
        String replaced = text.replace("−", "-").replace("–", "-").replace("’", "'").replace("″", "\"").replace("·", " / ");
        return Normalizer.normalize(replaced, Normalizer.Form.NFKD).replaceAll("[^\\x20-\\x7E\\n]", "");
    }

    private static void page(JSONArray pages, String title, String body) throws JSONException {
        pages.put(new JSONObject().put("title", ascii(title)).put("body", ascii(body)));
    }

    /**
     * Pages come in a fixed order: imported equipment, one per profile, ability references, the
     * review notice, rules-pack cards, then version. Without reference JSON only the first,
     * rules-pack and version pages appear and stats stays "Stats not saved".
     */
    public static JSONObject snapshot(RosterImport.Unit unit) throws Exception {
        JSONArray pages = new JSONArray();
        page(pages, "Imported equipment", unit.details);
        String stats = "Stats not saved"; JSONObject root = null;
        if (!unit.referenceJson.isBlank()) {
            root = new JSONObject(unit.referenceJson); JSONArray profiles = root.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.getJSONObject(i); JSONObject values = profile.getJSONObject("values");
                StringBuilder body = new StringBuilder(); Iterator<String> keys = values.keys();
                while (keys.hasNext()) { String key = keys.next(); body.append(key).append(" ").append(values.getString(key)).append("   "); }
                page(pages, profile.optString("name") + " / " + profile.optString("kind"), body.toString());
                // Only the first profile of kind "Unit" supplies the stat line; once stats differs
                // from the placeholder, later ones are ignored.
                if (stats.equals("Stats not saved") && profile.optString("kind").equals("Unit")) {
                    StringBuilder compact = new StringBuilder(); String[] chosen = {"M", "T", "Sv", "W", "LD", "OC"};
                    for (String key : chosen) if (!values.optString(key).isBlank()) compact.append(key.toUpperCase(Locale.ROOT)).append(" ").append(values.optString(key)).append("  ");
                    stats = compact.toString().strip();
                }
            }
            Set<String> ballistic = new LinkedHashSet<>();
            for (int i = 0; i < profiles.length(); i++) {
                // A name such as "Rifle - overcharge" is cut at " - " so every mode is counted
                // against the base equipment name.
                JSONObject profile = profiles.getJSONObject(i); String baseName = profile.optString("name").split(" - ")[0];
                if (profile.optString("kind").equals("Ranged Weapons") && TauRules.equipmentCount(unit, baseName) > 0) {
                    String bs = profile.getJSONObject("values").optString("BS");
                    if (!bs.isBlank()) ballistic.add(bs);
                }
            }
            // One distinct BS value is shown as is; two or more, such as 4+ and 5+, are shown as
            // "varies".
            if (!ballistic.isEmpty()) stats += "  BS " + (ballistic.size() == 1 ? ballistic.iterator().next() : "varies");
            JSONArray refs = root.optJSONArray("abilityReferences");
            Set<String> missing = new LinkedHashSet<>();
            if (refs != null) for (int i = 0; i < refs.length(); i++) {
                JSONObject ref = refs.getJSONObject(i); String equipment = ref.optString("equipment");
                // References tied to equipment the unit does not carry are skipped; references
                // without equipment always apply.
                if (!equipment.isBlank() && TauRules.equipmentCount(unit, equipment) == 0) continue;
                if (ref.optString("status").equals("review-required")) missing.add(ref.optString("name"));
                else page(pages, ref.optString("name"), ref.optString("summary"));
            }
            if (!missing.isEmpty()) page(pages, "Effects needing review", String.join("; ", missing)
                    + ". These source entries have no reviewed effect summary. Reviewed cards, where available, follow.");
        }
        if (!unit.rulesPack.isBlank()) { JSONObject pack = TauRules.validate(unit.rulesPack); JSONArray rules = pack.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) { JSONObject rule = rules.getJSONObject(i); if (TauRules.matches(pack, rule, unit)) page(pages, rule.getString("name"), rule.getString("summary")); } }
        page(pages, "Reference version", unit.sheetChecked + "\n" + unit.sheetSource
                + "\nAvailable weapon options are not automatically equipped. Resolve model allocation and modifiers manually.");
        // The unit label is stored before effects are built because BoardLabels.from reads it back
        // from result.
        JSONObject result = new JSONObject().put("schema", 1).put("unit", unit.displayName.isBlank() ? BoardLabels.suggested(unit.name) : unit.displayName).put("stats", ascii(stats)).put("pages", pages);
        result.put("unitId", unit.id).put("fullName", ascii(unit.name));
        result.put("effects", new JSONArray(BoardLabels.from(result.getString("unit"), unit.effects).effects()));
        // The starting maximum comes from the W value of the first Unit profile; a missing or
        // non-integer value falls back to 10, and the result is clamped to 1..999, so "0" gives 1.
        int wounds = 10; if (root != null) { JSONArray profiles = root.getJSONArray("profiles"); for (int i = 0; i < profiles.length(); i++) { JSONObject profile = profiles.getJSONObject(i);
                if (profile.optString("kind").equals("Unit")) { try { wounds = Integer.parseInt(profile.getJSONObject("values").optString("W", "10")); } catch (NumberFormatException error) { wounds = 10; } break; } } }
        result.put("initialMaximum", Math.max(1, Math.min(999, wounds))).put("battle", BattleTools.state(unit)).put("version", unit.sheetChecked);
        return result;
    }

    public static byte[] encode(RosterImport.Unit unit) throws Exception {
        // Pages are emptied so the payload carries only the label, stats, effects and state; the
        // full pages stay on the phone.
        JSONObject result = snapshot(unit).put("pages", new JSONArray());
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8); if (bytes.length > LIMIT) throw new IllegalArgumentException("This unit reference exceeds the counter's 10 KB storage limit. It remains available in full on the phone; no partial reference was sent."); return bytes;
    }

    public static byte[] encodeRoster(RosterImport.Roster roster, String unitId) throws Exception {
        RosterImport.Unit selected = null; Set<String> ids = new HashSet<>();
        // A repeated id rejects the whole roster even when it is not the selected unit, so unitId
        // maps to exactly one unit.
        for (RosterImport.Unit unit : roster.units) { if (!ids.add(unit.id)) throw new IllegalArgumentException("Duplicate roster identity"); if (unit.id.equals(unitId)) selected = unit; }
        if (selected == null) throw new IllegalArgumentException("Choose a unit to assign to this counter first.");
        JSONObject display = snapshot(selected); display.put("pages", new JSONArray());
        JSONArray units = new JSONArray().put(display);
        // Wraps the single selected display in a schema-2 envelope with roster title, faction and
        // preferred id; the size check applies to the whole envelope.
        byte[] bytes = new JSONObject().put("schema", 2).put("snapshotId", BattleTools.manifest(roster))
                .put("title", ascii(roster.title)).put("faction", ascii(roster.faction)).put("preferredUnitId", unitId).put("units", units)
                .toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IllegalArgumentException("This unit display exceeds 10 KB. Its full references remain on the phone.");
        return bytes;
    }
}
