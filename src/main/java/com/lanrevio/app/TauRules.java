/*
 * Loads, validates and caches a T'au reference pack as JSON, then decides whether a pack rule
 * applies to a roster unit and whether it can be used right now. load reads the bundled asset and
 * prefers the cached file in app storage when that file has a higher revision. refresh downloads a
 * pack, validates it and writes it to the same cache file. Rule matching combines unit names,
 * equipment lines parsed from the unit details and weapon keywords from the pack. blocked combines
 * phase timing, round, usage limit and recorded uses into a reason string, which is empty when the
 * rule may be used.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parser and usage ledger for bundled or website-provided T'au reference packs. */
public final class TauRules {
    /**
     * Endpoint that refresh downloads the pack from.
     */
    public static final String URL = "https://tally-rules.example/wp-json/tally/v1/rules/tau-retaliation";
    /**
     * A bundled asset that fails to read or validate throws to the caller. A cached file that
     * fails either step is ignored, and the bundled pack is returned.
     */
    public static JSONObject load(Context context) throws Exception {
        JSONObject bundled;
        try (InputStream input = context.getAssets().open("tau-retaliation.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole asset in 4 KiB chunks with no size cap; only downloads are capped,
            // in refresh.
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            bundled = validate(output.toString("UTF-8"));
        }
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "tau-rules.json"));
        if (file.getBaseFile().exists()) try {
            return newer(bundled, validate(new String(file.readFully(), StandardCharsets.UTF_8)));
        } catch (Exception ignored) { }
        return bundled;
    }
    public static JSONObject newer(JSONObject bundled, JSONObject cached) {
        // A missing revision counts as 1, and ties keep the bundled pack. For example, bundled 3
        // with cached 3 returns bundled, while cached 4 returns cached.
        return cached.optInt("revision", 1) > bundled.optInt("revision", 1) ? cached : bundled;
    }
    public static JSONObject validate(String raw) throws Exception {
        JSONObject pack = new JSONObject(raw);
        // optInt yields 0 and optString yields an empty string when a key is absent, so a pack
        // missing schema, edition or id fails here.
        if (pack.optInt("schema") != 1 || pack.optInt("edition") != 11 || !pack.optString("id").equals("tau-retaliation-pilot") ||
                pack.optString("version").isBlank()) throw new IOException("Incompatible T’au reference pack");
        JSONArray rules = pack.getJSONArray("rules");
        // A pack must hold between 1 and 100 rules, inclusive.
        if (rules.length() < 1 || rules.length() > 100) throw new IOException("Invalid reference count");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Each rule id must be unique, each summary non-blank, and each source a key of the
            // sources object. getString throws when a key is missing, which also rejects the whole
            // pack.
            if (!ids.add(rule.getString("id")) || rule.getString("summary").isBlank() || !pack.getJSONObject("sources").has(rule.getString("source")))
                throw new IOException("Invalid reference");
        }
        return pack;
    }
    public static JSONObject refresh(Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Website unavailable; installed references remain available.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The size is checked before each chunk is written, so reading stops as soon
                    // as the body would pass 200,000 bytes.
                    if (output.size() + count > 200_000) throw new IOException("Reference pack too large");
                    output.write(buffer, 0, count);
                }
            }
            JSONObject pack = validate(output.toString("UTF-8"));
            // Only a strictly older revision is rejected, so an equal revision is written again.
            // load rereads both the asset and the cache to find the current revision.
            if (pack.optInt("revision", 1) < load(context).optInt("revision", 1)) throw new IOException("Website pack is older than the installed references; current references kept.");
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "tau-rules.json"));
            FileOutputStream stream = null;
            // On any write error, failWrite discards the partial write and leaves the previous
            // cache file in place before the error is rethrown.
            try { stream = file.startWrite(); stream.write(output.toByteArray()); file.finishWrite(stream); }
            catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
            return pack;
        } finally { connection.disconnect(); }
    }

    public static boolean battlesuit(String unit) {
        String value = Stratagems.normalize(unit);
        // A unit counts as a battlesuit when its normalized name contains "battlesuit" or equals
        // "commanderfarsight".
        return value.contains("battlesuit") || value.equals("commanderfarsight");
    }
    private static String normalized(String value) {
        String result = Stratagems.normalize(value);
        // Folds "piranhas" into "piranha" so both spellings produce the same key.
        return result.equals("piranhas") ? "piranha" : result;
    }
    public static Map<String, Integer> equipment(RosterImport.Unit unit) {
        Map<String, Integer> result = new LinkedHashMap<>();
        // Matches an optional bullet, a count followed by "x", then a name. For example, "• 2x Gun
        // Drone" gives a count of 2 and the name "Gun Drone".
        Pattern line = Pattern.compile("^\\s*[•*−-]?\\s*(\\d+)x\\s+(.+?)\\s*$", Pattern.CASE_INSENSITIVE);
        for (String raw : unit.details.split("\\R")) {
            Matcher match = line.matcher(raw);
            if (match.matches()) {
                // Digit runs too long for an int throw here, and that line is skipped.
                int count; try{count=Integer.parseInt(match.group(1));}catch(Exception error){continue;}
                // Counts outside 1 to 999 are dropped. Repeated lines with the same normalized
                // name are summed.
                if(count > 0 && count < 1000) result.merge(normalized(match.group(2)), count, Integer::sum);
                continue;
            }
            String text = raw.strip().replaceFirst("^[•*−-]\\s*", "");
            // A line starting "Enhancement:" records the text after the colon with a count of 1,
            // replacing any earlier value.
            if (text.toLowerCase(Locale.ROOT).startsWith("enhancement:")) result.put(normalized(text.substring(text.indexOf(':') + 1)), 1);
        }
        return result;
    }
    public static int equipmentCount(RosterImport.Unit unit, String name) {
        String key = normalized(name); Map<String, Integer> parsed = equipment(unit);
        // Adds the entry for the key with "s" appended, so singular and plural lines both count
        // toward one name.
        return parsed.getOrDefault(key, 0) + parsed.getOrDefault(key + "s", 0);
    }
    public static boolean matches(JSONObject rule, RosterImport.Unit unit) {
        String unitName = normalized(unit.name);
        String expected = normalized(rule.optString("unit"));
        // && binds tighter than ||. "all" matches every unit, "battlesuit" matches units that pass
        // battlesuit, and any other value needs an exact normalized name match.
        boolean result = expected.equals("all") || expected.equals("battlesuit") && battlesuit(unit.name) || unitName.equals(expected);
        JSONArray list = rule.optJSONArray("units");
        // Names in the optional units array are alternatives, OR-ed into the result.
        if (list != null) for (int i = 0; i < list.length(); i++) result |= unitName.equals(normalized(list.optString(i)));
        // When requiresEquipment is present, the unit must carry at least one of that item.
        return result && (!rule.has("requiresEquipment") || equipmentCount(unit, rule.optString("requiresEquipment")) > 0);
    }
    public static boolean matches(JSONObject pack, JSONObject rule, RosterImport.Unit unit) {
        if (!matches(rule, unit)) return false;
        if (!rule.has("requiresKeyword")) return true;
        // Passes when any keyword of the unit's equipped weapons starts with the normalized
        // requiresKeyword.
        return weaponKeywords(pack, unit).stream().anyMatch(value -> normalized(value).startsWith(normalized(rule.optString("requiresKeyword"))));
    }
    public static Set<String> weaponKeywords(JSONObject pack, RosterImport.Unit unit) {
        Set<String> result = new LinkedHashSet<>(); JSONObject all = pack.optJSONObject("weaponKeywords");
        if (all == null) return result;
        // The pack keys its weapon lists by exact unit name, and "Piranha" is looked up under
        // "Piranhas".
        String key = unit.name.equals("Piranha") ? "Piranhas" : unit.name;
        JSONArray weapons = all.optJSONArray(key);
        if (weapons == null) return result;
        Map<String, Integer> equipped = equipment(unit);
        // A drone in the equipment adds the weapon it carries, so that weapon's keywords are
        // collected as well.
        if (equipmentCount(unit, "Gun Drone") > 0) equipped.put("twinpulsecarbine", 1);
        if (equipmentCount(unit, "Missile Drone") > 0) equipped.put("missilepod", 1);
        for (int i = 0; i < weapons.length(); i++) {
            JSONObject data = weapons.optJSONObject(i);
            // Removes "➤", trims the label and keeps only the text before the first " - ". The
            // result is then normalized and looked up in the equipped map.
            String name = data.optString("weapon").replace("➤", "").strip().split(" - ")[0];
            if (!equipped.containsKey(normalized(name))) continue;
            JSONArray values = data.optJSONArray("keywords");
            if (values != null) for (int j = 0; j < values.length(); j++) result.add(values.optString(j));
        }
        return result;
    }
    public static boolean timing(JSONObject rule, MatchModel game, int player) {
        int own = rule.optInt("ownPhases"), enemy = rule.optInt("enemyPhases");
        // Uses ownPhases when the player is the active one, otherwise enemyPhases, as a bitmask
        // over phase indexes. For example, ownPhases 6 sets bits 1 and 2, so phase 2 gives 6 & 4,
        // which is non-zero and allowed.
        return (player == game.active ? own : enemy) != 0 && ((player == game.active ? own : enemy) & (1 << game.phase)) != 0;
    }
    public static int usageLimit(JSONObject rule, RosterImport.Unit unit) {
        if (rule.has("limitFromEquipment")) return equipmentCount(unit, rule.optString("limitFromEquipment"));
        // An explicit usageLimit wins; otherwise onceBattle gives 1 and anything else gives 0.
        return rule.optInt("usageLimit", rule.optBoolean("onceBattle") ? 1 : 0);
    }
    /** Key marking a once-per-battle use of the rule by this unit. */
    public static String usageKey(JSONObject rule, int army, RosterImport.Unit unit) {
        return "ability:battle:" + army + ":" + unit.id + ":" + rule.optString("id");
    }
    public static String usageKey(JSONObject rule, MatchModel game, int army, RosterImport.Unit unit) {
        // Round-scoped keys include the round number, so each round starts fresh. With sharedArmy,
        // "army" replaces the unit id so every unit of the army shares one count.
        if (!rule.optString("usageScope").equals("round")) return usageKey(rule, army, unit);
        return "ability:round:" + game.round + ":" + army + ":" + (rule.optBoolean("sharedArmy") ? "army" : unit.id) + ":" + rule.optString("id");
    }
    public static int usedCount(JSONObject rule, MatchModel game, int army, RosterImport.Unit unit) {
        String key = usageKey(rule, game, army, unit); int used = game.used.contains(key) ? 1 : 0;
        // The first use is stored under the bare key and use n (n ≥ 2) under key + ":use:n". For
        // example, with limit 3 and only the bare key and ":use:3" present, used is 2.
        for (int index = 2; index <= usageLimit(rule, unit); index++) if (game.used.contains(key + ":use:" + index)) used++;
        try {
            if (!unit.battleJson.isBlank()) {
                JSONObject state = new JSONObject(unit.battleJson);
                JSONObject entry = state.optJSONObject("uses") == null ? null : state.getJSONObject("uses").optJSONObject(rule.optString("id"));
                // A uses entry in the unit's battle state counts as limit minus remaining, and the
                // larger of the two counts wins. Round-scoped entries count only when their round,
                // default 1, equals the current round. Parse errors are ignored.
                if (entry != null && (!rule.optString("usageScope").equals("round") || entry.optInt("round", 1) == game.round)) used=Math.max(used, entry.optInt("limit") - entry.optInt("remaining"));
            }
        } catch (Exception ignored) { }
        return used;
    }
    public static String blocked(JSONObject rule, MatchModel game, int army, RosterImport.Unit unit) {
        // Checks run in order, and the first failing one supplies the reason.
        if(rule.optBoolean("unverified")) return "Review required";
        if (!timing(rule, game, army)) return "Different phase or turn";
        if (game.round < rule.optInt("minimumRound", 1)) return "Not available this round";
        int limit = usageLimit(rule, unit);
        if (limit < 1) return "Reference only";
        return usedCount(rule, game, army, unit) >= limit ? "No uses remaining" : "";
    }
}
