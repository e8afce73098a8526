/*
 * Saves and loads a MatchModel as one JSON document with schema 1 through AtomicFile. save()
 * writes every model field, each roster and each undo snapshot, and load() reads them back into a
 * fresh MatchModel while validating the phase fields. Either failure is rethrown as
 * IllegalStateException and the file on disk is left in place.
 */
package com.lanrevio.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable local save using one JSON document and AtomicFile's complete previous backup. */
public final class MatchStore {
    private final AtomicFile file;
    /**
     * The file lives in the app's private files directory, and AtomicFile keeps a .bak copy beside
     * it during a write.
     */
    public MatchStore(Context context){file=new AtomicFile(new File(context.getFilesDir(),"voxcommand.json"));}

    public MatchModel load(){
        // With neither the save nor its backup present there is nothing to read, so a fresh match
        // starts; a backup alone is still worth reading because AtomicFile reads from it.
        if(!file.getBaseFile().exists()&&!new File(file.getBaseFile()+".bak").exists())return new MatchModel();
        try{
            JSONObject o=new JSONObject(new String(file.readFully(),StandardCharsets.UTF_8));
            // Any other schema number is rejected rather than partially read.
            if(o.getInt("schema")!=1)throw new IOException("Unsupported save format");
            // rulesFrozen, mission and assignedUnit are optional and default to false or empty,
            // while the other fields throw if missing.
            MatchModel m=new MatchModel(); m.rulesFrozen=o.optBoolean("rulesFrozen"); m.round=o.getInt("round"); m.active=o.getInt("active"); m.first=o.getInt("first"); m.phase=o.getInt("phase"); m.ruleset=o.getString("ruleset"); m.mission=o.optString("mission"); m.assignedUnit=o.optString("assignedUnit");
            // round must be at least 1, active 0 or 1, and phase an index into PHASES (0–4).
            if(m.round<1||m.active<0||m.active>1||m.phase<0||m.phase>=MatchModel.PHASES.length)throw new IOException("Invalid saved game");
            JSONArray ps=o.getJSONArray("players");
            // Reads exactly two player entries, so a shorter array throws. A roster is rebuilt
            // only when its key exists; each unit requires id, name, points and details, and its
            // other strings default to empty.
            for(int i=0;i<2;i++){JSONObject p=ps.getJSONObject(i);MatchModel.Player q=m.players[i];q.name=p.getString("name");q.cp=p.getInt("cp");q.spent=p.getInt("spent");q.primary=p.getInt("primary");q.secondary=p.getInt("secondary");if(p.has("roster")){JSONObject j=p.getJSONObject("roster");RosterImport.Roster r=new RosterImport.Roster();r.title=j.getString("title");r.source=j.getString("source");r.faction=j.getString("faction");r.detachment=j.getString("detachment");r.declaredPoints=j.getInt("points");r.raw=j.getString("raw");JSONArray us=j.getJSONArray("units");for(int k=0;k<us.length();k++){JSONObject u=us.getJSONObject(k);RosterImport.Unit x=new RosterImport.Unit(u.getString("name"),u.getInt("points"));x.id=u.getString("id");x.details=u.getString("details");x.effects=u.optString("effects");x.displayName=u.optString("displayName");x.datasheet=u.optString("datasheet");x.sheetSource=u.optString("sheetSource");x.sheetChecked=u.optString("sheetChecked");x.referenceJson=u.optString("referenceJson");x.rulesPack=u.optString("rulesPack");x.battleJson=u.optString("battleJson");r.units.add(x);}JSONArray w=j.optJSONArray("warnings");if(w!=null)for(int k=0;k<w.length();k++)r.warnings.add(w.getString(k));q.roster=r;}}
            JSONArray log=o.getJSONArray("log");for(int i=0;i<log.length();i++)m.log.add(log.getString(i));
            JSONArray used=o.getJSONArray("used");for(int i=0;i<used.length();i++)m.used.add(used.getString(i));
            // Undo history is optional in the file. Each snapshot needs exactly eight values in
            // cp, spent, primary, secondary order per player, and a missing battle object loads as
            // an empty map.
            JSONArray undo=o.optJSONArray("undo");if(undo!=null)for(int i=0;i<undo.length();i++){JSONObject s=undo.getJSONObject(i);int[]values=new int[8];JSONArray a=s.getJSONArray("values");for(int k=0;k<8;k++)values[k]=a.getInt(k);Set<String>su=new HashSet<>();JSONArray uu=s.getJSONArray("used");for(int k=0;k<uu.length();k++)su.add(uu.getString(k));Map<String,String>battle=new HashMap<>();JSONObject bb=s.optJSONObject("battle");if(bb!=null)for(String id:BattleTools.keys(bb))battle.put(id,bb.getString(id));m.undo.add(new MatchModel.Snapshot(s.getInt("round"),s.getInt("active"),s.getInt("first"),s.getInt("phase"),values,su,battle));}
            return m;
        }catch(Exception e){throw new IllegalStateException("Saved match could not be read. Its file has been preserved.",e);}
    }

    /**
     * The whole document is built before startWrite(), so a serialization error leaves out null
     * and the existing file untouched. A failure while writing calls failWrite(), which discards
     * the partial write and keeps the previous save. Snapshots store their battle maps as JSON
     * objects keyed by unit id, matching what load() reads.
     */
    public void save(MatchModel m){FileOutputStream out=null;try{JSONObject o=new JSONObject().put("schema",1).put("rulesFrozen",m.rulesFrozen).put("round",m.round).put("active",m.active).put("first",m.first).put("phase",m.phase).put("ruleset",m.ruleset).put("mission",m.mission).put("assignedUnit",m.assignedUnit).put("log",new JSONArray(m.log)).put("used",new JSONArray(m.used));JSONArray ps=new JSONArray();for(MatchModel.Player p:m.players){JSONObject j=new JSONObject().put("name",p.name).put("cp",p.cp).put("spent",p.spent).put("primary",p.primary).put("secondary",p.secondary);if(p.roster!=null){RosterImport.Roster r=p.roster;JSONObject ro=new JSONObject().put("title",r.title).put("source",r.source).put("faction",r.faction).put("detachment",r.detachment).put("points",r.declaredPoints).put("raw",r.raw).put("warnings",new JSONArray(r.warnings));JSONArray us=new JSONArray();for(RosterImport.Unit u:r.units)us.put(new JSONObject().put("id",u.id).put("name",u.name).put("points",u.points).put("details",u.details).put("effects",u.effects).put("displayName",u.displayName).put("datasheet",u.datasheet).put("sheetSource",u.sheetSource).put("sheetChecked",u.sheetChecked).put("referenceJson",u.referenceJson).put("rulesPack",u.rulesPack).put("battleJson",u.battleJson));ro.put("units",us);j.put("roster",ro);}ps.put(j);}o.put("players",ps);JSONArray undo=new JSONArray();for(MatchModel.Snapshot s:m.undo){JSONArray vals=new JSONArray();for(int v:s.values())vals.put(v);undo.put(new JSONObject().put("round",s.round()).put("active",s.active()).put("first",s.first()).put("phase",s.phase()).put("values",vals).put("used",new JSONArray(s.used())).put("battle",new JSONObject(s.battle())));}o.put("undo",undo);out=file.startWrite();out.write(o.toString().getBytes(StandardCharsets.UTF_8));file.finishWrite(out);}catch(Exception e){if(out!=null)file.failWrite(out);throw new IllegalStateException("Could not save match; previous save preserved.",e);}}
}
