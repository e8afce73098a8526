/*
 * Exercises DatasheetCatalog against small catalogues written as lenient JSON text. validate turns
 * text into a checked catalogue, and factionId maps a roster faction name to a faction id. match
 * picks one unit record for a faction and unit name, attach copies matched records and rendered
 * text into a roster's units, and coverage summarises a unit's saved reference. Most tests start
 * from root(), which validates the shared FACTIONS and UNITS fixtures. Those fixtures hold
 * overlapping aliases, duplicate unit names and preferred-faction records, so each assertion
 * reaches one particular branch.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import static com.lanrevio.app.DatasheetCatalog.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DatasheetCatalog: validate, longest faction alias, preferred record and ties, attach, render, coverage. */
@RunWith(RobolectricTestRunner.class)
public class DatasheetCatalogTest {
    /**
     * Requires the call to throw any exception and returns its message, so tests compare the exact
     * user-facing text.
     */
    static String err(ThrowingRunnable r){return assertThrows(Exception.class,r).getMessage();}
    /**
     * The minimal one-profile list that each plain unit record carries; the last refusal in
     * validateRefusals shows that an empty profile list is rejected.
     */
    static final String P="profiles:[{name:'P',kind:'Unit',values:{W:'2'}}]";
    /**
     * 'Ynnari Aeldari' contains the alias 'Aeldari', so the longest match has to decide. '!!' has
     * no letters or digits. The two Tau aliases differ only by a space, and "T'au Empire" is
     * expected to resolve to the earlier one.
     */
    static final String FACTIONS="{id:'aeldari',aliases:['Eldar','Aeldari']},{id:'ynnari',aliases:['Ynnari Aeldari']},{id:'blank',aliases:['!!']},{id:'tau',aliases:['Tau Empire']},{id:'tau2',aliases:['TauEmpire']}";
    /**
     * Wave Serpent 1 belongs to both factions, while 2 belongs only to ynnari and is preferred
     * there. Falcon 4 and 5 are identical aeldari records, which forces an ambiguity. Farseer
     * exists only for ynnari, and Crisis Battlesuits is the single tau record used for the rules
     * pack.
     */
    static final String UNITS="{id:'1',name:'Wave Serpent',factionIds:['aeldari','ynnari'],"+P+"},{id:'2',name:'Wave Serpent',factionIds:['ynnari'],preferredFactionIds:['ynnari'],"+P+"},"
        +"{id:'3',name:'Warlock',aliases:['Warlocks'],factionIds:['aeldari'],sourceUrl:'https://datasheets.example/warlock',profiles:[{name:'Warlock',kind:'Unit',values:{M:'7\"',W:'2'}}],keywords:['Infantry','Psyker'],wargearOptions:[{name:'Singing spear'},{name:'Singing spear'}],abilityReferences:[{name:'Runes',summary:'5+ FNP'},{name:'Runes',summary:'5+ FNP'},{name:'Spear',equipment:'Singing spear',summary:'Anti'}],notice:'Check source'},"
        +"{id:'4',name:'Falcon',factionIds:['aeldari'],"+P+"},{id:'5',name:'Falcon',factionIds:['aeldari'],"+P+"},{id:'6',name:'Farseer',factionIds:['ynnari'],"+P+"},{id:'7',name:'Crisis Battlesuits',factionIds:['tau'],"+P+"}";
    /**
     * top is spliced in after checkedAt, so a test can add keys such as a second schema; it then
     * strips the original key with replace.
     */
    static String cat(String top,String factions,String units){return "{schema:1,edition:11,version:'v2',checkedAt:'today'"+top+",factions:["+factions+"],units:["+units+"]}";}
    /**
     * The reviewedPacks entry 'tau-retaliation' is the content that attach later copies into a
     * unit's rulesPack as {"x":1}.
     */
    static JSONObject root()throws Exception{return validate(cat(",reviewedPacks:{'tau-retaliation':{x:1}}",FACTIONS,UNITS));}
    static Roster roster(String faction,String... names){Roster r=new Roster();r.faction=faction;for(String n:names)r.units.add(new Unit(n,1));return r;}

    @Test public void validateRefusals()throws Exception{
        String fmt="Website catalogue needs a compatible 11th-edition format", rec="Invalid catalogue record", u="{id:'1',name:'A',factionIds:['f'],"+P+"}";
        // Only schema 2 remains once schema:1 is removed, and a blank version is refused with the
        // same format message.
        assertEquals(fmt,err(()->validate(cat(",schema:2",FACTIONS,u).replace("schema:1,",""))));
        assertEquals(fmt,err(()->validate(cat("",FACTIONS,u).replace("version:'v2'","version:' '"))));
        assertEquals("Catalogue is incomplete",err(()->validate(cat("",FACTIONS,""))));
        StringBuilder many=new StringBuilder(); for(int i=0;i<3001;i++)many.append(i>0?",":"").append("{id:'"+i+"',name:'A',factionIds:['f'],"+P+"}");
        // 3001 records are refused with the same message as an empty unit list.
        assertEquals("Catalogue is incomplete",err(()->validate(cat("",FACTIONS,many.toString()))));
        assertEquals("Missing faction directory",err(()->validate(cat("","",u))));
        // A duplicate id, a blank name, no faction ids and no profiles each fail with the one
        // generic record message.
        assertEquals(rec,err(()->validate(cat("",FACTIONS,u+","+u))));
        assertEquals(rec,err(()->validate(cat("",FACTIONS,u.replace("name:'A'","name:' '")))));
        assertEquals(rec,err(()->validate(cat("",FACTIONS,u.replace("factionIds:['f']","factionIds:[]")))));
        assertEquals(rec,err(()->validate(cat("",FACTIONS,"{id:'1',name:'A',factionIds:['f'],profiles:[]}"))));
    }
    @Test public void longestAliasWinsFirstOnTieBlankSkipped()throws Exception{
        JSONObject r=root();
        // "Ynnari Aeldari" matches both aliases, and the longer one wins. "Craftworld ELDAR" still
        // finds 'Eldar', which shows that case is ignored and extra words are allowed.
        assertEquals("ynnari",factionId(r,"Ynnari Aeldari")); assertEquals("aeldari",factionId(r,"Craftworld ELDAR"));
        assertEquals("tau",factionId(r,"T'au Empire")); assertNull(factionId(r,"Orks"));
    }
    @Test public void matchPrefersOwnRecordAndRefusesTies()throws Exception{
        JSONObject r=root();
        // 'wave-serpent' matches 'Wave Serpent'. For Aeldari only record 1 qualifies; for Ynnari
        // both qualify, and record 2 wins because ynnari is among its preferred factions.
        assertEquals("1",match(r,"Aeldari","wave-serpent").getString("id")); assertEquals("2",match(r,"Ynnari Aeldari","Wave Serpent").getString("id"));
        assertEquals("3",match(r,"Aeldari","Warlocks").getString("id"));
        assertEquals("Ambiguous datasheet: Falcon",err(()->match(r,"Aeldari","Falcon")));
        // Missing matches return null here, whereas attach throws on an unknown faction.
        assertNull(match(r,"Aeldari","Farseer")); assertNull(match(r,"Orks","Warlock"));
        // Once both Wave Serpent records prefer ynnari, preference no longer separates them, and
        // the tie is refused.
        JSONObject two=validate(cat("",FACTIONS,UNITS.replace("factionIds:['aeldari','ynnari']","factionIds:['aeldari','ynnari'],preferredFactionIds:['ynnari']")));
        assertEquals("Ambiguous datasheet: Wave Serpent",err(()->match(two,"Ynnari Aeldari","Wave Serpent")));
    }
    @Test public void attachKeepsReviewedSkipsAmbiguousAndSetsPackOnlyForRetaliation()throws Exception{
        // Unit 1 (Wave Serpent) starts with a reference "old", to show whether attach overwrites
        // existing references.
        JSONObject r=root(); Roster a=roster("Aeldari","Warlock","Wave Serpent","Falcon","Avatar"); a.units.get(1).referenceJson="old";
        assertEquals("Unknown faction: Orks",err(()->attach(r,roster("Orks","Warlock"),true)));
        attach(r,a,false); Unit w=a.units.get(0);
        // sheetSource joins the URL's host and the full URL, and sheetChecked joins the catalogue
        // version and checkedAt with " · ".
        assertEquals("3",new JSONObject(w.referenceJson).getString("id")); assertEquals("datasheets.example · https://datasheets.example/warlock",w.sheetSource); assertEquals("v2 · today",w.sheetChecked);
        // In the rendered sheet, the duplicate wargear and the duplicate Runes ability appear
        // once. An ability tied to equipment gets an "[option: …]" tag, and the notice comes last.
        assertEquals("Warlock · Unit\nM 7\"   W 2   \n\nKEYWORDS\nInfantry, Psyker\n\nAVAILABLE WARGEAR OPTIONS\nSinging spear\n\nABILITIES & WARGEAR EFFECTS\nRunes — 5+ FNP\n\nSpear [option: Singing spear] — Anti\n\nCheck source",w.datasheet);
        // With false, the existing "old" reference is kept. The ambiguous Falcon and the unknown
        // Avatar are left empty instead of failing the whole attach, and Aeldari gets no
        // rulesPack.
        assertEquals("old",a.units.get(1).referenceJson); assertEquals("",a.units.get(2).referenceJson); assertEquals("",a.units.get(3).referenceJson); assertEquals("",w.rulesPack);
        // Passing true replaces existing references, here with record 1.
        attach(r,a,true); assertEquals("1",new JSONObject(a.units.get(1).referenceJson).getString("id"));
        Roster t=roster("T'au Empire","Crisis Battlesuits"); t.detachment="Kauyon"; t.units.get(0).rulesPack="keep";
        // With a Kauyon detachment, an existing rulesPack is left untouched.
        attach(r,t,false); assertEquals("keep",t.units.get(0).rulesPack);
        // A Retaliation Cadre detachment with true writes the reviewed pack JSON into the unit.
        t.detachment="Retaliation Cadre"; attach(r,t,true); assertEquals("{\"x\":1}",t.units.get(0).rulesPack);
    }
    @Test public void coverageLines()throws Exception{
        Unit u=new Unit("Warlock",1); assertEquals("No structured offline reference",coverage(u));
        u.referenceJson="{bad"; assertEquals("Reference needs repair",coverage(u));
        // Two of the three ability references are marked review-required, hence "2 source effects
        // need review".
        u.referenceJson="{abilityReferences:[{status:'review-required'},{status:'ok'},{status:'review-required'}]}"; assertEquals("Saved offline · 2 source effects need review",coverage(u));
        u.referenceJson="{abilityReferences:[]}"; assertEquals("Reference saved offline",coverage(u));
    }
}
