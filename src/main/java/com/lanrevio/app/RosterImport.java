/*
 * Turns pasted army-list text into a Roster by reading it line by line. Header lines for faction,
 * detachment, name and total points set roster fields, and a category heading switches into unit
 * mode. A line matching one of three name-plus-points patterns starts a new Unit, while indented,
 * bulleted or unmatched lines that follow are appended to that unit's details. Unmatched lines
 * seen before any unit are kept as header candidates and later fill a blank faction or detachment.
 * The result carries warnings, and IllegalArgumentException is thrown when no unit is found or a
 * point value is out of range.
 */
package com.lanrevio.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RosterImport {
    /**
     * Every string field except name starts empty, and each instance gets its own random id.
     */
    public static final class Unit {public String id=UUID.randomUUID().toString();public String name,details="",effects="",displayName="",datasheet="",sheetSource="",sheetChecked="",referenceJson="",rulesPack="",battleJson="";public int points;public Unit(String n,int p){name=n;points=p;}}
    public static final class Roster {public String source="Text",title="Imported army",faction="",detachment="",raw="";public int declaredPoints;public final List<Unit>units=new ArrayList<>();public final List<String>warnings=new ArrayList<>();}
    /**
     * GW takes a name followed by a bracketed or parenthesised number, e.g. "Squad A [95 pts]"
     * gives "Squad A" and "95". NR allows a "Unit3:" style prefix and a "2x" count but requires
     * the points word. DASH takes a name, a dash and a number with the points word. Patterns are
     * tried in that order.
     */
    private static final Pattern GW=Pattern.compile("^(.+?)\\s*[\\[(]([\\d,]+)\\s*(?:points?|pts?)?[\\])]\\s*(?::.*)?$",Pattern.CASE_INSENSITIVE), NR=Pattern.compile("^(?:(?:Char|Unit)\\d+\\s*:\\s*)?(?:\\d+x?\\s+)?(.+?)\\s*\\(([\\d,]+)\\s*(?:points?|pts?)\\)(?:\\s*:.*)?$",Pattern.CASE_INSENSITIVE), DASH=Pattern.compile("^(.+?)\\s+[—–-]\\s*([\\d,]+)\\s*(?:points?|pts?)\\s*$",Pattern.CASE_INSENSITIVE);
    public static Roster parse(String input){
        if(input==null||input.isBlank()||input.length()>150_000)throw new IllegalArgumentException("Paste an army text export (up to 150,000 characters).");
        // The first matching substring wins, so the order of these checks decides the label when
        // several appear.
        Roster out=new Roster(); out.raw=input; String lower=input.toLowerCase(Locale.ROOT); out.source=lower.contains("new recruit")||lower.contains("faction keyword:")?"New Recruit":lower.contains("warmind")?"Warmind":lower.contains("exported with app")||lower.contains("battleline")?"Warhammer app / GW text":"Text";
        // Carriage returns are removed so that CRLF text splits into the same lines as LF text.
        String[] lines=input.replace("\r","").split("\n"); boolean unitsStarted=false; Unit current=null; List<String>header=new ArrayList<>();
        // plain drops a leading "+", markdown bold and heading marks for matching, while original
        // keeps the indentation used later to spot detail lines.
        for(String original:lines){String line=original.strip().replaceFirst("^\\+\\s*",""); if(line.isEmpty()||line.matches("[+=_\\-]{3,}")||line.matches("(?i)^(exported with|created with|https?://).*"))continue; String plain=line.replaceAll("\\*\\*","").replaceFirst("^#{1,4}\\s+","").strip();
            if(plain.matches("(?i)^(faction keyword|faction|army faction)\\s*:.*"))out.faction=plain.substring(plain.indexOf(':')+1).strip();
            else if(plain.matches("(?i)^(detachment|detachment choice)\\s*:.*"))out.detachment=plain.substring(plain.indexOf(':')+1).strip();
            else if(plain.matches("(?i)^army name\\s*:.*"))out.title=plain.substring(plain.indexOf(':')+1).strip();
            else if(plain.matches("(?i)^(total army points|total points|points)\\s*:.*")){Matcher digits=Pattern.compile("[\\d,]+").matcher(plain.substring(plain.indexOf(':')+1));if(digits.find())out.declaredPoints=number(digits.group());}
            else if(plain.matches("(?i)^(characters?|battleline|other datasheets|dedicated transports?|allied units|infantry|vehicles|monsters|epic heroes|units)\\s*:?(?:\\s*\\(.*\\))?$")){unitsStarted=true;current=null;}
            else if(plain.matches("(?i)^(battle size|enhancement|warlord|number of units|secondary|game type|army composition).*")){ if(current!=null)current.details+=original+"\n";}
            else if(original.matches("^\\s*[•◦●▪].*")||original.matches("^\\s{2,}.*")||plain.matches("^[•◦●▪].*")){ if(current!=null)current.details+=original+"\n";}
            else{Matcher m=GW.matcher(plain);if(!m.matches())m=NR.matcher(plain);if(!m.matches())m=DASH.matcher(plain);
                if(m.matches()){String name=m.group(1).strip().replaceFirst("(?i)^(?:Char|Unit)\\d+\\s*:\\s*","").replaceFirst("^\\d+x\\s+",""); int points=number(m.group(2));
                    // Before units start, a match counts as the roster total line when no total is
                    // known yet or the name looks like a battle size or army. Only the first such
                    // line sets the values: "My Army (2000 points)" sets declaredPoints 2000 and
                    // title "My Army".
                    if(!unitsStarted&&(out.declaredPoints==0||name.matches("(?i).*(strike force|incursion|onslaught|combat patrol|army|roster).*"))){if(out.declaredPoints==0){out.declaredPoints=points;out.title=name;}}
                    else if(!name.matches("(?i).*(strike force|incursion|onslaught|total).*")){current=new Unit(name,points);current.details=original+"\n";out.units.add(current);unitsStarted=true;}
                }else if(!unitsStarted)header.add(plain); else if(current!=null)current.details+=original+"\n"; }
        }
        // Drops candidates that mention tool names, edition, battle size or totals, or that start
        // with "+" or a digit.
        List<String>useful=new ArrayList<>();for(String h:header)if(!h.matches("(?i).*(warhammer|warmind|new recruit|edition|battle size|strike force|incursion|onslaught|total|^[+].*|^\\d+.*).*"))useful.add(h);
        // The first remaining line becomes the faction and the last becomes the detachment; with
        // only one line, the detachment stays blank.
        if(out.faction.isBlank()&&!useful.isEmpty())out.faction=useful.get(0); if(out.detachment.isBlank()&&useful.size()>1)out.detachment=useful.get(useful.size()-1);
        if(out.units.isEmpty())throw new IllegalArgumentException("No unit entries recognized. Export plain text with unit points; share codes and PDFs are not text rosters.");
        // No totals warning is given when the export declared no points.
        int sum=out.units.stream().mapToInt(u->u.points).sum(); if(out.declaredPoints>0&&sum!=out.declaredPoints)out.warnings.add("Unit points total "+sum+", export total "+out.declaredPoints+". Review missing units or enhancements.");
        if(out.faction.isBlank())out.warnings.add("Faction needs confirmation."); if(out.detachment.isBlank())out.warnings.add("Detachment needs confirmation."); out.warnings.add("Review the detected faction, detachment and units before saving. Rules are matched separately."); return out;
    }
    /**
     * Commas are removed before parsing; overflow, non-digits and values outside 0 to 100000 all
     * end in the same IllegalArgumentException.
     */
    private static int number(String s){try{int n=Integer.parseInt(s.replace(",",""));if(n<0||n>100_000)throw new NumberFormatException();return n;}catch(NumberFormatException e){throw new IllegalArgumentException("Invalid point value in export");}}
}
