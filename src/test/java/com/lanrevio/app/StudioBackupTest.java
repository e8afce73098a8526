/*
 * Tests StudioBackup.validate on phone backup JSON. Each case starts from a document that passes,
 * then replaces one file or preference under test. Most checks compare the exact refusal message,
 * and raw turns acceptance into an empty string.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StudioBackup.validate: size, format, file list and bodies, preference keys, types and values. */
@RunWith(RobolectricTestRunner.class)
public class StudioBackupTest {
    /**
     * MATCH is a minimal saved match written as relaxed JSON with unquoted keys. MAC mixes upper
     * and lower hex digits.
     */
    static final String MATCH="{schema:1,players:[{},{}],round:1,phase:4,active:1}", MAC="AA:bb:CC:dd:EE:01";
    /**
     * Builds the file map with a valid match, studio state and rules file, then puts the entry
     * under test last so it can replace any of them.
     */
    static JSONObject files(String name,String body)throws Exception{return new JSONObject().put("voxcommand.json",MATCH).put("studio-state.json","{format:'VoxStudio',schema:1}").put("tau-rules.json","{}").put(name,body);}
    static JSONObject pref(String type,Object value)throws Exception{return new JSONObject().put("type",type).put("value",value);}
    /**
     * Builds one valid preference of each type, then puts the key under test last so it can
     * override a baseline entry.
     */
    static JSONObject prefs(String key,JSONObject p)throws Exception{return new JSONObject().put("puck",pref("string",MAC)).put("next_counter",pref("int",256)).put("counter_"+MAC,pref("int",255))
        .put("board_"+MAC,pref("long",5)).put("reader_x",pref("boolean",true)).put("workspace_1",pref("strings",new org.json.JSONArray())).put("reference_z",pref("float",1.5)).put(key,p);}
    /**
     * Returns "" when validation passes, or else the message of whatever exception it threw.
     */
    static String raw(String s){try{StudioBackup.validate(s);return "";}catch(Exception e){return e.getMessage();}}
    static String check(JSONObject files,JSONObject prefs)throws Exception{return raw(new JSONObject().put("format","VoxPhoneBackup").put("schema",1).put("files",files).put("preferences",prefs).toString());}
    static String file(String name,String body)throws Exception{return check(files(name,body),prefs("reader_y",pref("string","s")));}
    static String pr(String key,JSONObject p)throws Exception{return check(files("datasheets-all.json","{}"),prefs(key,p));}

    @Test public void acceptsFullBackupAndRefusesSizeAndFormat()throws Exception{
        assertEquals("",file("stratagem-catalog.json","{}"));
        // LIMIT+1 spaces are refused on size before any parsing.
        assertEquals("Phone backup exceeds 18 MB",raw(" ".repeat(StudioBackup.LIMIT+1)));
        // Schema 2 and a different format name get the same refusal.
        assertEquals("Unsupported phone backup",raw("{format:'VoxPhoneBackup',schema:2,files:{},preferences:{}}"));
        assertEquals("Unsupported phone backup",raw("{format:'Other',schema:1,files:{},preferences:{}}"));
    }
    @Test public void filesMustBeKnownJsonAndMatchAndStudioChecked()throws Exception{
        // A name with a path prefix is not in the known file set.
        assertEquals("Unsupported backup file",file("../voxcommand.json","{}"));
        // A body that is not JSON is refused; only the fact of a message is checked.
        assertNotEquals("",file("datasheets-all.json","not json"));
        String m="Invalid saved match";
        // Each variant breaks one rule: schema 2, one player, round 0, phase outside 0..4, or
        // active player 2.
        for(String bad:new String[]{MATCH.replace("schema:1","schema:2"),MATCH.replace("[{},{}]","[{}]"),MATCH.replace("round:1","round:0"),MATCH.replace("phase:4","phase:5"),MATCH.replace("phase:4","phase:-1"),MATCH.replace("active:1","active:2")})
            assertEquals(bad,m,file("voxcommand.json",bad));
        // The studio state needs the "VoxStudio" format and schema 1, so a missing format fails
        // too.
        assertEquals("Invalid Studio state",file("studio-state.json","{format:'VoxStudio',schema:2}")); assertEquals("Invalid Studio state",file("studio-state.json","{schema:1}"));
    }
    @Test public void preferencesNeedKnownKeysMatchingTypesAndCounterRanges()throws Exception{
        // A counter_ key with an all-digit six-group address is accepted.
        assertEquals("",pr("counter_01:02:03:04:05:06",pref("int",1)));
        // Refused keys cover five groups, a non-hex group, a suffix after a valid address, and
        // names outside the known prefixes.
        for(String k:new String[]{"theme","counter_AA:BB:CC:DD:EE","counter_AA:BB:CC:DD:EE:GG","board_"+MAC+":00","pucks"})assertEquals(k,"Unsupported preference",pr(k,pref("string","x")));
        // The declared type must match the JSON value: a string is not an int or a boolean,
        // "double" is not a known type, and "strings" needs an array.
        assertEquals("Invalid preference type",pr("reader_y",pref("int","1"))); assertEquals("Invalid preference type",pr("reader_y",pref("boolean","true")));
        assertEquals("Invalid preference type",pr("reader_y",pref("double",1.0))); assertEquals("Invalid preference type",pr("reader_y",pref("strings","a")));
        // puck must be a string holding a full six-group address.
        assertEquals("Invalid saved counter address",pr("puck",pref("int",1))); assertEquals("Invalid saved counter address",pr("puck",pref("string","AA:BB:CC:DD:EE")));
        String n="Invalid counter number";
        // next_counter must lie in 1..256, while counter_ values top out at 255 (the baseline
        // holds 255). A counter_ entry stored as long is refused even with a small value.
        assertEquals(n,pr("next_counter",pref("int",257))); assertEquals(n,pr("next_counter",pref("int",0))); assertEquals(n,pr("counter_"+MAC,pref("int",256)));
        assertEquals(n,pr("counter_"+MAC,pref("long",3)));
    }
}
