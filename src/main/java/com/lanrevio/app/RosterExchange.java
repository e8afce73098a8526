/*
 * Converts a parsed roster to and from a versioned JSON text for sharing. encode writes a fixed
 * header plus one object per unit and pretty-prints it with a two-space indent. decode checks the
 * format tag and schema, caps every string field and range-checks the points before it rebuilds
 * the Roster. It adds warnings rather than failing when the totals or the edition differ. Both
 * methods use the same key names, so renaming a key in one means renaming it in the other.
 */
package com.lanrevio.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RosterExchange {
    /**
     * Character cap used for both encode output and decode input, so any text encode returns
     * passes decode's size check.
     */
    public static final int LIMIT=5_000_000;
    public static String encode(RosterImport.Roster r) throws JSONException {
        JSONObject j=new JSONObject().put("format","LanreVioRoster").put("schema",1).put("edition",11).put("title",r.title).put("faction",r.faction).put("detachment",r.detachment).put("declaredPoints",r.declaredPoints);
        JSONArray units=new JSONArray();
        for(RosterImport.Unit u:r.units)units.put(new JSONObject().put("name",u.name).put("points",u.points).put("equipment",u.details).put("datasheet",u.datasheet).put("source",u.sheetSource).put("checked",u.sheetChecked).put("referenceJson",u.referenceJson).put("rulesPack",u.rulesPack));
        j.put("units",units); String result=j.toString(2);
        // The length is checked after pretty-printing, so indentation counts toward the limit.
        if(result.length()>LIMIT)throw new IllegalArgumentException("Roster is too large to share"); return result;
    }
    /**
     * A missing key yields an empty string rather than an error; only a value longer than the
     * limit throws, and the message names the key.
     */
    private static String text(JSONObject j,String key,int limit)throws JSONException{String value=j.optString(key,"");if(value.length()>limit)throw new IllegalArgumentException(key+" is too long");return value;}
    public static RosterImport.Roster decode(String input) throws JSONException {
        if(input.length()>LIMIT)throw new IllegalArgumentException("Roster file is too large");
        JSONObject j=new JSONObject(input); if(!j.optString("format").equals("LanreVioRoster")||j.optInt("schema")!=1)throw new IllegalArgumentException("This is not a supported LanreVio roster file");
        // declaredPoints uses getInt, so a missing or non-numeric value throws JSONException,
        // unlike the optional text fields.
        RosterImport.Roster r=new RosterImport.Roster(); r.source="Shared LanreVio roster"; r.title=text(j,"title",200); r.faction=text(j,"faction",200); r.detachment=text(j,"detachment",200); r.declaredPoints=j.getInt("declaredPoints");
        if(r.declaredPoints<0||r.declaredPoints>100_000)throw new IllegalArgumentException("Invalid roster points");
        // An empty units array is rejected, as is one with more than 300 entries.
        JSONArray units=j.getJSONArray("units"); if(units.length()<1||units.length()>300)throw new IllegalArgumentException("Roster must contain 1–300 units"); int total=0;
        for(int i=0;i<units.length();i++){
            JSONObject x=units.getJSONObject(i); String name=text(x,"name",200); int pts=x.getInt("points"); if(name.isBlank()||pts<0||pts>100_000)throw new IllegalArgumentException("Invalid unit");
            // The Unit constructor gives each unit a new random id, and encode never writes ids,
            // so ids change on every share round trip.
            RosterImport.Unit u=new RosterImport.Unit(name,pts); u.details=text(x,"equipment",20_000); u.datasheet=text(x,"datasheet",30_000); u.sheetSource=text(x,"source",1000); u.sheetChecked=text(x,"checked",200); u.referenceJson=text(x,"referenceJson",200_000); u.rulesPack=text(x,"rulesPack",200_000); r.units.add(u); total+=pts;
        }
        // A mismatch is only a warning: units of 500 and 480 against a declared 1000 give a total
        // of 980 and one warning.
        if(total!=r.declaredPoints)r.warnings.add("Listed unit points "+total+" differ from declared "+r.declaredPoints+".");
        // A missing edition reads as 0 and also triggers the warning; the closing reminder is
        // added to every decoded roster.
        if(j.optInt("edition")!=11)r.warnings.add("Shared roster was marked for a different edition. Review rules before playing."); r.warnings.add("Shared datasheets are player-provided references. Confirm their source and date; missing datasheets are marked explicitly."); return r;
    }
}
