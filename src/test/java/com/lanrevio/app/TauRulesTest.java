/*
 * Tests TauRules: reference pack validation and the choice between the bundled and cached pack,
 * unit and equipment matching, weapon keywords, usage keys and counts, and the order of checks in
 * blocked. Packs and rules are written as relaxed JSON literals. The tests on usage counts combine
 * keys in MatchModel.used with the unit's battleJson.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import static com.lanrevio.app.TauRules.*;
import com.lanrevio.app.RosterImport.Unit;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TauRules: pack validation and cache choice, matches, equipment, usage keys and counts, blocked order. */
@RunWith(RobolectricTestRunner.class)
public class TauRulesTest {
    /**
     * Accepts any Exception type, since pack validation can fail through a JSON error or a rule
     * check.
     */
    static String err(ThrowingRunnable r){return assertThrows(Exception.class,r).getMessage();}
    /**
     * Builds a valid pack with one source "s". Extra fields come after the defaults, and the tests
     * expect a repeated key to take the later value.
     */
    static String pack(String extra,String rules){return "{schema:1,edition:11,id:'tau-retaliation-pilot',version:'1',sources:{s:1}"+extra+",rules:["+rules+"]}";}
    static JSONObject j(String s)throws Exception{return new JSONObject(s);}
    /**
     * Makes a zero-point unit whose details carry the equipment lines under test.
     */
    static Unit unit(String name,String details){Unit u=new Unit(name,0);u.details=details;return u;}

    @Test public void validateRefusesForeignPacksAndBadRules()throws Exception{
        String r="{id:'a',summary:'x',source:'s'}", bad="Incompatible T’au reference pack";
        // A valid pack is returned with its rules intact.
        assertEquals(1,validate(pack("",r)).getJSONArray("rules").length());
        // Schema, edition, pack id and a blank version all give the same compatibility refusal.
        assertEquals(bad,err(()->validate(pack(",schema:2",r)))); assertEquals(bad,err(()->validate(pack(",edition:10",r))));
        assertEquals(bad,err(()->validate(pack(",id:'other'",r)))); assertEquals(bad,err(()->validate(pack(",version:' '",r))));
        // The rule count must lie in 1..100, so zero rules and 101 rules both fail.
        assertEquals("Invalid reference count",err(()->validate(pack("",""))));
        StringBuilder many=new StringBuilder(); for(int i=0;i<101;i++)many.append(i>0?",":"").append("{id:'r"+i+"',summary:'x',source:'s'}");
        assertEquals("Invalid reference count",err(()->validate(pack("",many.toString()))));
        // A duplicate rule id, a blank summary, and a source missing from the pack's sources all
        // give "Invalid reference".
        assertEquals("Invalid reference",err(()->validate(pack("",r+","+r))));
        assertEquals("Invalid reference",err(()->validate(pack("","{id:'a',summary:' ',source:'s'}"))));
        assertEquals("Invalid reference",err(()->validate(pack("","{id:'a',summary:'x',source:'web'}"))));
    }
    @Test public void loadPrefersStrictlyNewerValidCache()throws Exception{
        Context c=RuntimeEnvironment.getApplication(); File f=new File(c.getFilesDir(),"tau-rules.json");
        // With no cache file, the bundled pack with version "1.0.0" is loaded.
        assertEquals("1.0.0",load(c).getString("version"));
        // A cache with revision 2 replaces the bundled pack, while one with revision 1 does not.
        Files.writeString(f.toPath(),pack(",revision:2","{id:'a',summary:'x',source:'s'}")); assertEquals("1",load(c).getString("version"));
        Files.writeString(f.toPath(),pack(",revision:1","{id:'a',summary:'x',source:'s'}")); assertEquals("1.0.0",load(c).getString("version"));
        // A cache that fails validation is ignored even at revision 9.
        Files.writeString(f.toPath(),pack(",revision:9,edition:10","{id:'a',summary:'x',source:'s'}")); assertEquals("1.0.0",load(c).getString("version"));
        // newer returns one of the two given objects unchanged: the bundled one unless the cache
        // has the higher revision.
        JSONObject b=j("{}"), cached=j("{revision:2}"); assertSame(b,newer(b,j("{}"))); assertSame(cached,newer(b,cached));
    }
    @Test public void matchesByKindNameOrListAndAlwaysChecksEquipment()throws Exception{
        JSONObject suits=j("{unit:'battlesuit'}");
        // The 'battlesuit' kind takes Commander Farsight, but a name that merely contains
        // "Farsight" does not match.
        assertTrue(matches(suits,unit("Crisis Battlesuits",""))); assertTrue(matches(suits,unit("Commander Farsight","")));
        assertFalse(matches(suits,unit("Farsight Enclaves Team",""))); assertFalse(matches(suits,unit("Strike Team","")));
        // A plural rule name matches a singular unit name.
        assertTrue(matches(j("{unit:'Piranhas'}"),unit("Piranha","")));
        JSONObject list=j("{unit:'Hammerhead',units:['Stealth Battlesuits','Ghostkeel'],requiresEquipment:'Fusion Blaster'}");
        // The unit list admits Ghostkeel, and a plural "Fusion Blasters" satisfies the equipment
        // requirement. Without it, the match fails.
        assertTrue(matches(list,unit("Ghostkeel","• 1x Fusion Blasters"))); assertFalse(matches(list,unit("Ghostkeel","1x Burst Cannon")));
        // The equipment requirement is applied even to 'all' and to a unit named in the rule's
        // unit field.
        assertFalse(matches(list,unit("Hammerhead",""))); assertFalse(matches(j("{unit:'all',requiresEquipment:'Fusion Blaster'}"),unit("Strike Team","")));
    }
    @Test public void equipmentCountsSumsAndEnhancementsReplace(){
        Unit u=unit("Crisis Battlesuits","• 2x Missile Pod\n- 1x missile pods\n3x Burst Cannon\n 0x Plasma Rifle\n1000x Drone\n99999999999x Gun\n2x Puretide Engram Chip\n• Enhancement: Puretide Engram Chip\n1x Burst Cannon");
        // Keys are lowercased with spaces removed, and singular and plural stay separate. Burst
        // cannon sums 3 + 1 = 4. The 0x, 1000x and 99999999999x lines add nothing, and the
        // Enhancement line sets the chip to 1 instead of 2.
        assertEquals("{missilepod=2, missilepods=1, burstcannon=4, puretideengramchip=1}",equipment(u).toString());
        // Counting "Missile Pod" adds the singular and plural keys, 2 + 1 = 3, and the skipped
        // drone counts 0.
        assertEquals(3,equipmentCount(u,"Missile Pod")); assertEquals(0,equipmentCount(u,"Drone"));
    }
    @Test public void keywordRequirementUsesEquippedWeaponsAndDrones()throws Exception{
        JSONObject p=j("{weaponKeywords:{'Stealth Battlesuits':[{weapon:'➤ Burst cannon - focused',keywords:['Assault','Sustained Hits 1']},{weapon:'Fusion blaster',keywords:['Melta 2']},{weapon:'Twin pulse carbine',keywords:['Twin-linked']}],Piranhas:[{weapon:'Missile pod',keywords:['Rapid Fire 1']}]}}");
        Unit stealth=unit("Stealth Battlesuits","3x Burst Cannon\n1x Gun Drone");
        // The burst cannon line matches the decorated "➤ Burst cannon - focused" entry, and the
        // Gun Drone brings the twin pulse carbine's keyword. The unequipped fusion blaster adds no
        // Melta.
        assertEquals("[Assault, Sustained Hits 1, Twin-linked]",weaponKeywords(p,stealth).toString());
        assertTrue(matches(p,j("{unit:'Stealth Battlesuits',requiresKeyword:'Sustained Hits'}"),stealth));
        assertFalse(matches(p,j("{unit:'Stealth Battlesuits',requiresKeyword:'Melta'}"),stealth));
        // A "Piranha" unit uses the "Piranhas" entry, and the Missile Drone brings the missile pod
        // keyword.
        assertEquals("[Rapid Fire 1]",weaponKeywords(p,unit("Piranha","2x Missile Drone")).toString());
    }
    @Test public void usageKeysLimitsAndCounts()throws Exception{
        MatchModel m=new MatchModel(); m.round=2; Unit u=unit("Crisis Battlesuits","2x Missile Pod"), v=unit("Stealth Battlesuits","");
        JSONObject battle=j("{id:'b',usageLimit:3}"), round=j("{id:'r',usageScope:'round',onceBattle:true}"), shared=j("{id:'s',usageScope:'round',sharedArmy:true,limitFromEquipment:'Missile Pod'}");
        // The limit comes from usageLimit (3), from onceBattle (1), or from the count of the named
        // equipment (2). With none of these it is 0.
        assertEquals(3,usageLimit(battle,u)); assertEquals(1,usageLimit(round,u)); assertEquals(2,usageLimit(shared,u)); assertEquals(0,usageLimit(j("{}"),u));
        // Battle-scoped keys are "ability:battle:<player>:<unitId>:<id>".
        String k="ability:battle:1:"+u.id+":b"; assertEquals(k,usageKey(battle,m,1,u));
        // Round-scoped keys add the round number, and sharedArmy puts "army" in place of the unit
        // id, so any unit gives the same key.
        assertEquals("ability:round:2:1:"+u.id+":r",usageKey(round,m,1,u)); assertEquals("ability:round:2:1:army:s",usageKey(shared,m,1,v));
        // With the base key and two ":use:" keys recorded, the count is 2.
        m.used.add(k); m.used.add(k+":use:3"); m.used.add(k+":use:4"); assertEquals(2,usedCount(battle,m,1,u));
        // The battleJson record (limit 3, remaining 0) gives 3 used. With remaining 3 the count
        // falls back to 2, so the larger of the two counts is taken.
        u.battleJson="{uses:{b:{limit:3,remaining:0}}}"; assertEquals(3,usedCount(battle,m,1,u));
        u.battleJson="{uses:{b:{limit:3,remaining:3}}}"; assertEquals(2,usedCount(battle,m,1,u));
        // A round-scoped record from round 1 counts nothing in round 2, while one from round 2
        // counts 1.
        u.battleJson="{uses:{r:{limit:1,remaining:0,round:1}}}"; assertEquals(0,usedCount(round,m,1,u));
        u.battleJson="{uses:{r:{limit:1,remaining:0,round:2}}}"; assertEquals(1,usedCount(round,m,1,u));
        // Unparsable battleJson is ignored, and the count comes from the used keys alone.
        u.battleJson="{broken"; assertEquals(2,usedCount(battle,m,1,u));
        // The shared key counts for player 1 only.
        m.used.add("ability:round:2:1:army:s"); assertEquals(1,usedCount(shared,m,1,u)); assertEquals(0,usedCount(shared,m,0,u));
    }
    @Test public void blockedChecksInOrder()throws Exception{
        MatchModel m=new MatchModel(); Unit u=unit("Crisis Battlesuits","");
        // unverified is reported before any phase or usage check.
        assertEquals("Review required",blocked(j("{unverified:true,ownPhases:0,usageLimit:1}"),m,0,u));
        // Phase masks carry one bit per phase, so in phase 0 ownPhases 2 excludes player 0 and
        // enemyPhases 1 admits player 1. The phase check fails before minimumRound is considered.
        assertEquals("Different phase or turn",blocked(j("{ownPhases:2,enemyPhases:1,minimumRound:2,usageLimit:1}"),m,0,u));
        assertEquals("",blocked(j("{ownPhases:2,enemyPhases:1,usageLimit:1}"),m,1,u));
        // minimumRound 2 refuses use in the fresh match's round.
        assertEquals("Not available this round",blocked(j("{ownPhases:1,minimumRound:2}"),m,0,u));
        // A rule with no usage limit is only shown for reference.
        assertEquals("Reference only",blocked(j("{ownPhases:1}"),m,0,u));
        // A onceBattle rule with one recorded use is exhausted, while a limit of 2 still allows a
        // second use.
        m.used.add("ability:battle:0:"+u.id+":x"); assertEquals("No uses remaining",blocked(j("{id:'x',ownPhases:1,onceBattle:true}"),m,0,u));
        assertEquals("",blocked(j("{id:'x',ownPhases:1,usageLimit:2}"),m,0,u));
    }
}
