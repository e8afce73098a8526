/*
 * Tests RosterImport.parse against several text export shapes and RosterExchange against its file
 * format and limits. Each test feeds a literal string and checks the parsed fields, the warnings
 * and the exact refusal messages. The unit list is compared as one flattened string, and JSON
 * share files are built from small helpers that tests then alter before decoding. No state is
 * shared between tests.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RosterImport.parse (export shapes, header guesses, points warning, refusals) and RosterExchange (limits, warnings). */
@RunWith(RobolectricTestRunner.class)
public class RosterRulesTest {
    /**
     * Fails unless the runnable throws IllegalArgumentException exactly, so another exception type
     * fails the test. Returns the message so refusals can be compared by their full text.
     */
    static String err(ThrowingRunnable r){return assertThrows(IllegalArgumentException.class,r).getMessage();}
    /**
     * Flattens units in list order into "name=points;" pairs, so one string comparison checks
     * names, points and order at once, e.g. "Farseer=80;".
     */
    static String names(Roster r){StringBuilder b=new StringBuilder();for(Unit u:r.units)b.append(u.name).append('=').append(u.points).append(';');return b.toString();}

    @Test public void gwExportTakesTitleTotalHeaderGuessesAndDetails(){
        // The input has CRLF line endings, a title with a comma-grouped total, a bold bracketed
        // unit header with bullet lines under it, an Enhancement line after a parenthesised unit,
        // and a trailing export footer.
        Roster r=RosterImport.parse("My Army (2,000 points)\r\nT'au Empire\r\nStrike Force (2000 points)\r\nRetaliation Cadre\r\n\r\nCHARACTERS\r\n\r\n**Commander Farsight [100 pts]**\r\n  • Warlord\r\n  • 1x Dawn Blade\r\nBATTLELINE\r\nStrike Team (75 points)\r\nEnhancement: Puretide Engram Chip\r\nexported with App\r\n");
        assertEquals("Warhammer app / GW text",r.source); assertEquals("My Army",r.title); assertEquals(2000,r.declaredPoints);
        assertEquals("T'au Empire",r.faction); assertEquals("Retaliation Cadre",r.detachment);
        assertEquals("Commander Farsight=100;Strike Team=75;",names(r));
        // The expected details end each line with a bare \n although the input used \r\n. The
        // bullet lines stay attached to the unit above them.
        assertEquals("**Commander Farsight [100 pts]**\n  • Warlord\n  • 1x Dawn Blade\n",r.units.get(0).details);
        assertTrue(r.units.get(1).details.contains("Enhancement: Puretide"));
        // 100 + 75 = 175 against the title's "2,000", read as 2000 once the comma is dropped. The
        // points warning comes first, and exactly one other warning follows.
        assertEquals("Unit points total 175, export total 2000. Review missing units or enhancements.",r.warnings.get(0));
        assertEquals(2,r.warnings.size());
    }
    @Test public void newRecruitAndDashShapesStripCountPrefixes(){
        // Header lines carry a "+" prefix and end at "+++". Unit lines use "Char1: 1x", "Unit2:
        // 3x" prefixes and an en dash before the points.
        Roster r=RosterImport.parse("+ FACTION KEYWORD: Xenos - T'au Empire\n+ DETACHMENT: Retaliation Cadre\n+ TOTAL ARMY POINTS: 1,000pts\n+++\nChar1: 1x Commander Farsight (100 pts): Warlord\nUnit2: 3x Crisis Battlesuits (120 points)\nStealth Battlesuits – 60 pts\nStrike Force (1000 pts)\n");
        assertEquals("New Recruit",r.source); assertEquals("Xenos - T'au Empire",r.faction); assertEquals("Retaliation Cadre",r.detachment);
        // With no title line the title falls back to "Imported army". "1,000pts" with no space
        // still yields 1000.
        assertEquals(1000,r.declaredPoints); assertEquals("Imported army",r.title);
        // "Strike Force (1000 pts)" has a points suffix but is not listed as a unit. The count
        // prefixes are removed from the unit names.
        assertEquals("Commander Farsight=100;Crisis Battlesuits=120;Stealth Battlesuits=60;",names(r));
        // A lowercase "warmind" in the first line is enough to pick the Warmind source.
        assertEquals("Warmind",RosterImport.parse("warmind list\nUnits\nScout - 10 pts").source);
    }
    @Test public void guessesFillOnlyEmptyFieldsAndSkipGameLines(){
        // The edition line and "Incursion (1000 points)" produce no unit. The bare "Aeldari" line
        // is taken as the faction, and no detachment is guessed.
        Roster r=RosterImport.parse("Warhammer 40,000 11th Edition\nAeldari\nIncursion (1000 points)\nFarseer - 80 pts\n");
        assertEquals("Aeldari",r.faction); assertEquals("",r.detachment); assertEquals("Farseer=80;",names(r));
        assertTrue(r.warnings.contains("Detachment needs confirmation.")); assertFalse(r.warnings.contains("Faction needs confirmation."));
        // The labelled "Faction:" value wins over the unlabelled "Aeldari" line. Of the unlabelled
        // lines before "Units", the detachment is expected to be "Other Host", not "Biel-Tan".
        r=RosterImport.parse("Faction: Necrons\nAeldari\nBiel-Tan\nOther Host\nUnits\nWarriors - 90 pts\n");
        assertEquals("Necrons",r.faction); assertEquals("Other Host",r.detachment);
        // no declared total: no points warning; equal totals: no warning either
        r=RosterImport.parse("Units\nWarriors - 90 pts\n"); assertEquals(0,r.declaredPoints);
        // With neither faction nor detachment known, three warnings remain and the faction warning
        // is listed first.
        assertEquals(3,r.warnings.size()); assertTrue(r.warnings.get(0).startsWith("Faction needs"));
        // Even with faction, detachment and a matching total all given, one warning is still
        // expected. Its text is not asserted here.
        assertEquals(1,RosterImport.parse("Faction: A\nDetachment: B\nPoints: 90\nUnits\nWarriors - 90 pts").warnings.size());
    }
    @Test public void parseRefusals(){
        String paste="Paste an army text export (up to 150,000 characters).";
        // Null input and whitespace-only input get the same message as oversized input.
        assertEquals(paste,err(()->RosterImport.parse(null))); assertEquals(paste,err(()->RosterImport.parse(" \n ")));
        // full is exactly 150,000 characters, made of the unit text plus newline padding. One more
        // newline is refused, so the limit counts every character, trailing whitespace included.
        String unit="Units\nScout - 10 pts\n"; String full=unit+"\n".repeat(150_000-unit.length());
        assertEquals(1,RosterImport.parse(full).units.size()); assertEquals(paste,err(()->RosterImport.parse(full+"\n")));
        // A line holding a URL with a points suffix is not taken as a unit. Only the message
        // prefix is checked.
        assertTrue(err(()->RosterImport.parse("Units\nhello world\nhttps://x.example (10 pts)")).startsWith("No unit entries recognized."));
        // The points cap is inclusive at 100,000 (accepted below), while 100,001 is refused. A
        // value with only commas has no digits and is refused the same way.
        assertEquals("Invalid point value in export",err(()->RosterImport.parse("Units\nTitan [100,001 pts]")));
        assertEquals("Invalid point value in export",err(()->RosterImport.parse("Units\nTitan (,, pts)")));
        assertEquals(100000,RosterImport.parse("Units\nTitan [100,000 pts]").units.get(0).points);
    }

    /**
     * Builds a minimal unit object holding only a name and points.
     */
    static JSONObject unit(String name,int pts)throws Exception{return new JSONObject().put("name",name).put("points",pts);}
    /**
     * Builds a share file that decodes cleanly: format "LanreVioRoster", schema 1, edition 11, the
     * declared total and the given units in order.
     */
    static JSONObject shared(int declared,JSONObject... units)throws Exception{JSONArray a=new JSONArray();for(JSONObject u:units)a.put(u);return new JSONObject().put("format","LanreVioRoster").put("schema",1).put("edition",11).put("declaredPoints",declared).put("units",a);}
    /**
     * Serialises the object and returns the refusal message from decoding it.
     */
    static String decodeErr(JSONObject j){return err(()->RosterExchange.decode(j.toString()));}

    @Test public void exchangeRoundTripGivesFreshIdsAndWarnings()throws Exception{
        Roster r=RosterImport.parse("Faction: T'au Empire\nDetachment: Retaliation Cadre\nPoints: 200\nUnits\nCrisis Battlesuits - 120 pts\n  • 3x Missile Pod\n");
        // Fills every reference field with a distinct value so the round trip can show that each
        // one survives encode and decode.
        Unit u=r.units.get(0); u.datasheet="sheet"; u.sheetSource="src"; u.sheetChecked="v1"; u.referenceJson="{}"; u.rulesPack="{\"a\":1}";
        Roster back=RosterExchange.decode(RosterExchange.encode(r)); Unit b=back.units.get(0);
        assertEquals("Shared LanreVio roster",back.source); assertEquals("T'au Empire",back.faction); assertEquals("Retaliation Cadre",back.detachment); assertEquals(200,back.declaredPoints);
        assertEquals(u.details,b.details); assertEquals("sheet",b.datasheet); assertEquals("src",b.sheetSource); assertEquals("v1",b.sheetChecked); assertEquals("{}",b.referenceJson); assertEquals("{\"a\":1}",b.rulesPack);
        // Decoding gives each unit a new id instead of keeping the shared one.
        assertNotEquals(u.id,b.id);
        // 120 listed against 200 declared produces the mismatch warning first, followed by one
        // other warning.
        assertEquals("Listed unit points 120 differ from declared 200.",back.warnings.get(0)); assertEquals(2,back.warnings.size());
        // A file marked edition 10 still decodes, but the edition warning comes first.
        Roster old=RosterExchange.decode(shared(5,unit("A",5)).put("edition",10).toString());
        assertEquals(2,old.warnings.size()); assertTrue(old.warnings.get(0).startsWith("Shared roster was marked for a different edition."));
    }
    @Test public void exchangeRefusalsAndLimits()throws Exception{
        String nope="This is not a supported LanreVio roster file";
        // A changed format name and a schema of 2 are both refused with the same text.
        assertEquals(nope,decodeErr(shared(0,unit("A",0)).put("format","Other"))); assertEquals(nope,decodeErr(shared(0,unit("A",0)).put("schema",2)));
        // Declared points must lie in 0..100,000, so both -1 and 100,001 fail.
        assertEquals("Invalid roster points",decodeErr(shared(100_001,unit("A",0)))); assertEquals("Invalid roster points",decodeErr(shared(-1,unit("A",0))));
        assertEquals("Roster must contain 1–300 units",decodeErr(shared(0)));
        // The unit count is checked at both ends: zero units and 301 units are refused, while
        // exactly 300 decode.
        JSONObject[] many=new JSONObject[301]; for(int i=0;i<301;i++)many[i]=unit("U"+i,0);
        assertEquals("Roster must contain 1–300 units",decodeErr(shared(0,many)));
        assertEquals(300,RosterExchange.decode(shared(0,java.util.Arrays.copyOf(many,300)).toString()).units.size());
        // A name of only a space and unit points of 100,001 both give the generic "Invalid unit".
        assertEquals("Invalid unit",decodeErr(shared(0,unit(" ",0)))); assertEquals("Invalid unit",decodeErr(shared(0,unit("A",100_001))));
        // Names are capped at 200 characters: 201 is refused and 200 comes back intact.
        assertEquals("name is too long",decodeErr(shared(0,unit("n".repeat(201),0))));
        assertEquals("n".repeat(200),RosterExchange.decode(shared(0,unit("n".repeat(200),0)).toString()).units.get(0).name);
        // The size check runs on the raw text, so LIMIT+1 spaces are refused before any JSON
        // parsing.
        assertEquals("Roster file is too large",err(()->RosterExchange.decode(" ".repeat(RosterExchange.LIMIT+1))));
        // Encoding is refused when its output would exceed LIMIT; a rulesPack of LIMIT characters
        // alone is enough to push it over.
        Roster big=new Roster(); Unit u=new Unit("A",0); u.rulesPack="r".repeat(RosterExchange.LIMIT); big.units.add(u);
        assertEquals("Roster is too large to share",err(()->RosterExchange.encode(big)));
    }
}
