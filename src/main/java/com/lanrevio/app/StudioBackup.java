/*
 * Checks an uploaded phone backup before it is restored. validate tests the size, format tag and
 * schema. It then checks each embedded file name against FILES and each preference key against
 * allowedPreference, with extra content checks for the saved match, the studio state and the
 * counter preferences. It returns the parsed object, or throws IllegalArgumentException, or
 * JSONException when a required field is missing.
 */
package com.lanrevio.app;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioBackup{
    /**
     * Counted in characters, not bytes, although the error message speaks of MB.
     */
    public static final int LIMIT=18_000_000;
    public static final Set<String> FILES=Set.of("voxcommand.json","datasheets-all.json","tau-rules.json","studio-state.json","stratagem-catalog.json");
    /**
     * counter_ and board_ keys must end in six colon-separated hex pairs, e.g.
     * "counter_0A:1B:2C:3D:4E:5F"; reader_, workspace_ and reference_ accept any suffix.
     */
    public static boolean allowedPreference(String k){return k.equals("puck")||k.equals("next_counter")||k.startsWith("reader_")||k.matches("counter_[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")||k.matches("board_[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")||k.startsWith("workspace_")||k.startsWith("reference_");}
    /**
     * Each file is stored as a JSON string and reparsed; only the match and studio files get
     * content checks. Each preference is an object whose value must match its declared type.
     * next_counter may range from 1 to 256 and counter_ keys from 1 to 255.
     */
    public static JSONObject validate(String raw)throws Exception{if(raw.length()>LIMIT)throw new IllegalArgumentException("Phone backup exceeds 18 MB");JSONObject b=new JSONObject(raw);if(!b.optString("format").equals("VoxPhoneBackup")||b.optInt("schema")!=1)throw new IllegalArgumentException("Unsupported phone backup");JSONObject files=b.getJSONObject("files"),prefs=b.getJSONObject("preferences");for(String name:BattleTools.keys(files)){if(!FILES.contains(name))throw new IllegalArgumentException("Unsupported backup file");JSONObject j=new JSONObject(files.getString(name));if(name.equals("voxcommand.json")&&(j.optInt("schema")!=1||j.getJSONArray("players").length()!=2||j.getInt("round")<1||j.getInt("phase")<0||j.getInt("phase")>4||j.getInt("active")<0||j.getInt("active")>1))throw new IllegalArgumentException("Invalid saved match");if(name.equals("studio-state.json")&&(!j.optString("format").equals("VoxStudio")||j.optInt("schema")!=1))throw new IllegalArgumentException("Invalid Studio state");}for(String k:BattleTools.keys(prefs)){if(!allowedPreference(k))throw new IllegalArgumentException("Unsupported preference");JSONObject p=prefs.getJSONObject(k);String t=p.getString("type");Object v=p.get("value");if(!((t.equals("string")&&v instanceof String)||(t.equals("int")&&v instanceof Number)||(t.equals("long")&&v instanceof Number)||(t.equals("boolean")&&v instanceof Boolean)||(t.equals("float")&&v instanceof Number)||(t.equals("strings")&&v instanceof JSONArray)))throw new IllegalArgumentException("Invalid preference type");if(k.equals("puck")&&(!t.equals("string")||!p.getString("value").matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")))throw new IllegalArgumentException("Invalid saved counter address");if((k.equals("next_counter")||k.startsWith("counter_"))&&(!t.equals("int")||p.getInt("value")<1||p.getInt("value")>(k.equals("next_counter")?256:255)))throw new IllegalArgumentException("Invalid counter number");}return b;}
}
