/*
 * Keeps each roster unit's battle-time state as a JSON object stored in the unit's battleJson
 * string, and turns roster data into readable summaries, hashes and readiness reports. state
 * builds or loads that object, and withUseDefinitions adds limited-use counters from the unit's
 * rules pack. validate enforces bounds and recomputes derived fields, and save writes the object
 * back along with a comma-joined effects string that state later reads again. Round, turn and
 * phase are packed into one step number by step and unpacked by when. canonical gives a key-sorted
 * string form of any JSON value, which digest hashes and changes compares.
 */
package com.lanrevio.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BattleTools {
    /**
     * Copies the key iterator into a list so callers can sort it, as canonical does, since
     * JSONObject gives no fixed key order.
     */
    public static List<String> keys(JSONObject source) {
        List<String> result = new ArrayList<>();
        source.keys().forEachRemaining(result::add);
        return result;
    }

    /**
     * Reads the W value of the first profile whose kind is Unit in the saved reference and clamps
     * it to 1..999, so a W of 0 becomes 1 and 1500 becomes 999. A blank reference, no Unit
     * profile, or a profile without W all give 10. A non-blank reference must have a profiles
     * array, otherwise getJSONArray throws.
     */
    public static int baseWounds(RosterImport.Unit unit) throws Exception {
        if (!unit.referenceJson.isBlank()) {
            JSONArray profiles = new JSONObject(unit.referenceJson).getJSONArray("profiles");
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.getJSONObject(index);
                if (profile.optString("kind").equals("Unit")) {
                    return Math.max(1, Math.min(999, profile.getJSONObject("values").optInt("W", 10)));
                }
            }
        }
        return 10;
    }
    public static JSONObject state(RosterImport.Unit unit) throws Exception {
        // A stored state wins; it is re-validated and gets counters for any rules added since it
        // was saved.
        if (!unit.battleJson.isBlank()) {
            return withUseDefinitions(unit, validate(new JSONObject(unit.battleJson)));
        }
        // With nothing stored, the unit starts as one model carrying all its wounds and is
        // unconfigured, so readiness reports it as needing model setup.
        int wounds = baseWounds(unit);
        // Starting conditions come from the saved comma-separated effects text. The label name is
        // the display name or, if that is blank, a shortened ASCII form of the unit name, and
        // BoardLabels throws if either breaks its length or character rules.
        JSONObject state = new JSONObject()
                .put("models", 1).put("startingModels", 1)
                .put("maximum", wounds).put("modelWounds", wounds).put("wounds", wounds)
                .put("configured", false)
                .put("favorite", false)
                .put("effects", new JSONArray(BoardLabels.from(unit.displayName.isBlank() ? BoardLabels.suggested(unit.name) : unit.displayName, unit.effects).effects()))
                .put("reminders", new JSONArray())
                .put("uses", new JSONObject());
        return withUseDefinitions(unit, state);
    }
    /**
     * Adds a counter under each rule id whose usage limit is positive and whose rule matches the
     * unit, with remaining equal to limit and scope defaulting to battle. Ids already present are
     * left alone, so remaining uses survive reloading the state. Validation runs first so that
     * uses exists, and again afterwards so the new counters are checked against the 40-counter
     * cap.
     */
    public static JSONObject withUseDefinitions(RosterImport.Unit unit, JSONObject state) throws Exception {
        validate(state);
        if (!unit.rulesPack.isBlank()) {
            JSONObject rules = TauRules.validate(unit.rulesPack);
            JSONArray definitions = rules.getJSONArray("rules");
            for (int index = 0; index < definitions.length(); index++) {
                JSONObject rule = definitions.getJSONObject(index);
                int limit = TauRules.usageLimit(rule, unit);
                if (limit > 0 && TauRules.matches(rules, rule, unit) && !state.getJSONObject("uses").has(rule.getString("id"))) {
                    state.getJSONObject("uses").put(rule.getString("id"),
                            new JSONObject().put("name", rule.getString("name"))
                                    .put("limit", limit).put("remaining", limit)
                                    .put("scope", rule.optString("usageScope", "battle")));
                }
            }
        }
        return validate(state);
    }

    /**
     * Checks the state in place and fills defaults: models defaults to 1, startingModels to models
     * and modelWounds to maximum. Missing uses, reminders, favorite and configured get empty or
     * false values. Throws IllegalArgumentException on the first rule broken, and by then the
     * object may already have been partly changed.
     */
    public static JSONObject validate(JSONObject state) throws Exception {
        int maximum = state.getInt("maximum"), wounds = state.getInt("wounds");
        int models = state.optInt("models", 1), opening = state.optInt("startingModels", models);
        // Wounds must lie in 0..maximum, the current model count cannot exceed the starting count,
        // and a unit with no models must have no wounds.
        if (maximum < 1 || maximum > 999 || wounds < 0 || wounds > maximum
                || models < 0 || models > 999 || opening < 1 || opening > 999
                || models > opening || models == 0 && wounds != 0) {
            throw new IllegalArgumentException("Check models and wounds");
        }
        int perModel = state.optInt("modelWounds", maximum);
        // The total must split evenly: 5 starting models of 2 wounds need a maximum of 10, while a
        // maximum of 9 with 2 wounds per model is rejected.
        if (perModel < 1 || perModel > 999 || opening * perModel != maximum) {
            throw new IllegalArgumentException("Total maximum must equal models × wounds per model");
        }
        // Models is derived from remaining wounds by rounding up, whatever count was stored: 7
        // wounds at 3 per model gives (7 + 2) / 3 = 3 models, and 0 wounds gives 0.
        state.put("modelWounds", perModel).put("models", wounds == 0 ? 0 : (wounds + perModel - 1) / perModel);
        JSONArray effects = state.getJSONArray("effects");
        if (effects.length() > 32) {
            throw new IllegalArgumentException("Up to 32 conditions supported");
        }
        // Pads conditions to at least three slots with empty strings, matching the three condition
        // slots BoardLabels.bytes writes; save drops the blanks again.
        while (effects.length() < 3) {
            effects.put("");
        }
        for (int index = 0; index < effects.length(); index++) {
            // Each entry, blank padding included, must be at most 15 characters of printable
            // ASCII, from space to tilde.
            if (effects.getString(index).length() > 15 || !effects.getString(index).matches("[ -~]*")) {
                throw new IllegalArgumentException("Conditions must fit 15 printable characters");
            }
        }
        if (!state.has("uses")) {
            state.put("uses", new JSONObject());
        }
        if (!state.has("reminders")) {
            state.put("reminders", new JSONArray());
        }
        state.put("startingModels", opening).put("favorite", state.optBoolean("favorite"))
                .put("configured", state.optBoolean("configured"));
        JSONObject uses = state.getJSONObject("uses");
        // The caps are 40 use counters and 30 reminders.
        if (uses.length() > 40 || state.getJSONArray("reminders").length() > 30) {
            throw new IllegalArgumentException("Too many counters or reminders");
        }
        for (String key : keys(uses)) {
            JSONObject counter = uses.getJSONObject(key);
            int counterMaximum = counter.getInt("limit"), counterRemaining = counter.getInt("remaining");
            // A counter needs a limit of 1..999, a remaining count between 0 and its limit, and a
            // name of at most 80 characters.
            if (counterMaximum < 1 || counterMaximum > 999 || counterRemaining < 0
                    || counterRemaining > counterMaximum || counter.getString("name").length() > 80) {
                throw new IllegalArgumentException("Invalid use counter");
            }
        }
        for (int index = 0; index < state.getJSONArray("reminders").length(); index++) {
            JSONObject reminder = state.getJSONArray("reminders").getJSONObject(index);
            // Due values are step numbers and must stay within 0..9999; label and source are
            // capped at 80 characters.
            if (reminder.getInt("due") < 0 || reminder.getInt("due") > 9999
                    || reminder.getString("label").length() > 80
                    || reminder.getString("source").length() > 80) {
                throw new IllegalArgumentException("Invalid reminder");
            }
        }
        return state;
    }

    /**
     * Validates before storing, so an invalid state throws and leaves battleJson and effects
     * unchanged. The effects text is rebuilt from the non-blank slots joined by comma and space,
     * so ["Shaken", "", ""] gives Shaken, which BoardLabels.from splits back when no battle state
     * is stored.
     */
    public static void save(RosterImport.Unit unit, JSONObject state) throws Exception {
        unit.battleJson = validate(state).toString();
        List<String> current = new ArrayList<>();
        for (int index = 0; index < state.getJSONArray("effects").length(); index++) {
            String effect = state.getJSONArray("effects").getString(index);
            if (!effect.isBlank()) {
                current.add(effect);
            }
        }
        unit.effects = String.join(", ", current);
    }

    /**
     * Restores the current state to the start of a battle: full wounds, the starting model count,
     * three empty conditions, no reminders, and every counter refilled and stamped with round 1.
     * Favorite and configured flags and the counter definitions are kept. save revalidates, and
     * models stays equal to startingModels because maximum is startingModels times modelWounds.
     */
    public static void resetBattle(RosterImport.Unit unit) throws Exception {
        JSONObject state = state(unit);
        state.put("wounds", state.getInt("maximum")).put("models", state.getInt("startingModels"))
                .put("effects", new JSONArray().put("").put("").put(""))
                .put("reminders", new JSONArray());
        for (String key : keys(state.getJSONObject("uses"))) {
            JSONObject counter = state.getJSONObject("uses").getJSONObject(key);
            counter.put("remaining", counter.getInt("limit")).put("round", 1);
        }
        save(unit, state);
    }

    /**
     * Refills one counter and stamps it with the match's current round, then clears the match-wide
     * record of that rule's uses so it can be used again. The counter is changed in place and
     * nothing is saved here.
     */
    public static void resetUse(MatchModel match, RosterImport.Unit unit, String id, JSONObject counter) throws Exception {
        counter.put("remaining", counter.getInt("limit")).put("round", match.round);
        if (unit.rulesPack.isBlank()) {
            return;
        }
        JSONArray rules = TauRules.validate(unit.rulesPack).getJSONArray("rules");
        // Both players' rosters are checked. For each roster that holds the unit, every rule with
        // this id yields its usage key, and entries equal to that key or starting with key:use:
        // are removed from match.used.
        for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
            if (match.players[playerIndex].roster == null || !match.players[playerIndex].roster.units.contains(unit)) {
                continue;
            }
            for (int index = 0; index < rules.length(); index++) {
                JSONObject rule = rules.getJSONObject(index);
                if (!id.equals(rule.optString("id"))) {
                    continue;
                }
                String key = TauRules.usageKey(rule, match, playerIndex, unit);
                match.used.removeIf(value -> value.equals(key) || value.startsWith(key + ":use:"));
            }
        }
    }

    /**
     * Packs the match position into one number: ten per round, five for the second player's turn,
     * plus the phase index. Round 2 with the non-first player active in phase 3 gives 10 + 5 + 3 =
     * 18.
     */
    public static int step(MatchModel match) {
        return (match.round - 1) * 10 + (match.active == match.first ? 0 : 5) + match.phase;
    }

    /**
     * Reverses step: 18 gives round 18 / 10 + 1 = 2, turn 18 % 10 / 5 + 1 = 2, and PHASES[18 % 5],
     * which is PHASES[3].
     */
    public static String when(int value) {
        return "Round " + (value / 10 + 1) + ", turn " + (value % 10 / 5 + 1) + ", " + MatchModel.PHASES[value % 5];
    }

    /**
     * Builds a multi-line text view: model and wound totals, the raw conditions array, one line
     * per use counter, and one line per unacknowledged reminder with its due step shown through
     * when. Missing uses or reminders are skipped rather than causing a failure.
     */
    public static String summary(JSONObject state) throws Exception {
        StringBuilder result = new StringBuilder(state.optInt("models", 1) + " / " + state.optInt("startingModels", 1)
                + " models; total " + state.getInt("wounds") + " / " + state.getInt("maximum") + " wounds");
        result.append("\nConditions: ").append(state.getJSONArray("effects"));
        JSONObject uses = state.optJSONObject("uses");
        if (uses != null) {
            for (String key : keys(uses)) {
                JSONObject counter = uses.getJSONObject(key);
                result.append("\n").append(counter.getString("name")).append(": ")
                        .append(counter.getInt("remaining")).append('/').append(counter.getInt("limit"));
            }
        }
        JSONArray reminders = state.optJSONArray("reminders");
        if (reminders != null) {
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.getJSONObject(index);
                if (!reminder.optBoolean("ack")) {
                    result.append("\nReminder: ").append(reminder.getString("label"))
                            .append(" from ").append(reminder.getString("source"))
                            .append(" · ").append(when(reminder.getInt("due")));
                }
            }
        }
        return result.toString();
    }

    /**
     * Serializes any JSON value with object keys sorted, so equal objects give the same string
     * whatever order their keys were inserted in. Every member and element is followed by a comma,
     * the last one included: {"b":1,"a":[2]} becomes {"a":[2,],"b":1,}. The result is compared and
     * hashed here, not parsed.
     */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            List<String> names = keys(object);
            Collections.sort(names);
            StringBuilder result = new StringBuilder("{");
            for (String name : names) {
                result.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))).append(',');
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder result = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                result.append(canonical(array.get(index))).append(',');
            }
            return result.append(']').toString();
        }
        // Scalars are wrapped in a one-element array and the brackets are cut off, so strings and
        // numbers get the library's own quoting and formatting.
        String encoded = new JSONArray().put(value).toString();
        return encoded.substring(1, encoded.length() - 1);
    }

    /**
     * Returns the lowercase hex SHA-256 of the canonical form, 64 characters long.
     */
    public static String digest(Object value) throws Exception {
        byte[] hashed = MessageDigest.getInstance("SHA-256").digest(canonical(value).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : hashed) {
            // Masking with 255 keeps each byte in 0..255, so it prints as exactly two digits.
            result.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return result.toString();
    }

    /**
     * Fingerprints the roster for comparison with a device snapshot. Any change to a unit's id,
     * reference, rules pack, sheetChecked value or details changes the hash, and so does
     * reordering units, because the array keeps roster order.
     */
    public static String manifest(RosterImport.Roster roster) throws Exception {
        JSONArray entries = new JSONArray();
        for (RosterImport.Unit unit : roster.units) {
            entries.put(new JSONObject().put("id", unit.id)
                    .put("reference", unit.referenceJson)
                    .put("rules", unit.rulesPack)
                    .put("version", unit.sheetChecked)
                    .put("equipment", unit.details));
        }
        return digest(entries);
    }

    /**
     * Each unit adds at most one to missing or review: no saved reference counts as missing, and a
     * reference with a review-required ability or no abilityReferences array counts for review.
     * Separately, a unit whose state is not configured adds to setup. The verdict is ready only
     * when all three counts are zero and the device snapshot matches.
     */
    public static String readiness(RosterImport.Roster roster, JSONObject deviceState) throws Exception {
        int missing = 0, review = 0, setup = 0;
        StringBuilder details = new StringBuilder();
        for (RosterImport.Unit unit : roster.units) {
            String detail = "";
            if (unit.referenceJson.isBlank()) {
                missing++;
                detail = "No saved profiles";
            } else {
                JSONArray abilities = new JSONObject(unit.referenceJson).optJSONArray("abilityReferences");
                if (abilities != null) {
                    for (int index = 0; index < abilities.length(); index++) {
                        if (abilities.getJSONObject(index).optString("status").equals("review-required")) {
                            review++;
                            detail = "Some effects still need review";
                            // Stops at the first review-required ability so that a unit is counted
                            // only once.
                            break;
                        }
                    }
                } else {
                    review++;
                    detail = "Effect coverage unknown";
                }
            }
            if (!state(unit).optBoolean("configured")) {
                setup++;
                detail += (detail.isEmpty() ? "" : "; ") + "confirm model count";
            }
            if (!detail.isEmpty()) {
                details.append("\n• ").append(unit.name).append(": ").append(detail);
            }
        }
        // The device must report the same manifest hash and the same unit count. A null
        // deviceState is never packed and gets its own counter message.
        boolean packed = deviceState != null && manifest(roster).equals(deviceState.optString("snapshotId"))
                && deviceState.optInt("rosterUnits") == roster.units.size();
        String verdict = missing == 0 && review == 0 && setup == 0 && packed
                ? "READY FOR OFFLINE PLAY" : "OFFLINE CHECK NEEDS ATTENTION";
        return verdict + "\nPhone: " + (roster.units.size() - missing) + " / " + roster.units.size()
                + " units have saved profiles.\n" + review + " units have incomplete effect coverage; "
                + setup + " need model setup.\nCounter: " + (deviceState == null ? "not freshly verified"
                : packed ? "matching roster and rules snapshot confirmed" : "different or missing snapshot") + details;
    }

    /**
     * Compares each unit's saved reference with its record in the updated catalog and lists the
     * categories that differ. Units with no catalog match or no saved reference are reported as
     * such rather than compared. The all-clear message appears only when nothing was appended,
     * meaning every unit matched and none differed.
     */
    public static String changes(RosterImport.Roster roster, JSONObject updated) throws Exception {
        StringBuilder result = new StringBuilder();
        for (RosterImport.Unit unit : roster.units) {
            JSONObject match = DatasheetCatalog.match(updated, roster.faction, unit.name);
            if (match == null) {
                result.append("\n").append(unit.name).append(": no matching updated record");
                continue;
            }
            if (unit.referenceJson.isBlank()) {
                result.append("\n").append(unit.name).append(": new reference");
                continue;
            }
            JSONObject current = new JSONObject(unit.referenceJson);
            List<String> categories = new ArrayList<>();
            for (String key : new String[]{"profiles", "abilityReferences", "wargearOptions"}) {
                // Canonical forms make the comparison ignore key order inside profiles, abilities
                // and wargear, but array order still counts.
                if (!canonical(current.opt(key)).equals(canonical(match.opt(key)))) {
                    categories.add(key.equals("profiles") ? "stats / weapons"
                            : key.equals("abilityReferences") ? "abilities" : "wargear options");
                }
            }
            if (!categories.isEmpty()) {
                result.append("\n").append(unit.name).append(": ").append(String.join(", ", categories));
            }
        }
        return result.length() == 0 ? "No unit profile, ability or wargear changes." : result.toString();
    }
}
