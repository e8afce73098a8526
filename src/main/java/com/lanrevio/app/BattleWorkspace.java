/*
 * Drives a full-screen battle dialog that watches a set of paired counters, keeps a saved board
 * reading per counter in shared preferences, and sends wound, condition, unit, phase and undo
 * commands through the Host. The Host pushes readings in through observe() and command outcomes
 * through receipt(); these refresh the saved boards, settle pending phase, undo and outbox
 * records, and redraw the open tab. Every command first passes snapshot(), which needs a ready
 * connection and a saved game whose revision matches the live state, and every confirm button
 * re-checks the address and revision captured when its view was drawn. A group command steps
 * through the chosen counters one at a time, using observe() callbacks and a 60-second timeout per
 * counter.
 */
package com.lanrevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the dialog views and all pending-command state, so each call must come on the main thread;
 * the handler posts to the main looper for that reason.
 */
public final class BattleWorkspace {
  /**
   * Callbacks the workspace relies on for the connection to the selected counter. ready(),
   * state(), snapshot() and address() describe the current target, and the command methods report
   * back later through receipt().
   */
  public interface Host {
    void connect(String address);
    void refresh();
    void action(int command, int argument);
    void intro();
    void wounds(int current, int maximum);
    void conditions(List<String> values, JSONArray reminders);
    List<String> conditions();
    Protocol.State state();
    String snapshot();
    String address();
    boolean ready();
  }
  private final Activity activity;
  private final SharedPreferences prefs;
  private final Host host;
  private final MatchStore matches;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null while no dialog is open; observe() and the batch code check it before they redraw.
   */
  private Dialog window;
  /**
   * Id of the unit the References tab was last drawn for. observe() compares it with the selected
   * unit so the reader is rebuilt only when that unit changes.
   */
  private String referenceUnit = "";
  private TextView target;
  private LinearLayout body;
  /**
   * Stay null until show() builds the dialog; updateQuickControls() returns early while they are
   * null.
   */
  private Button quickWounds,quickConditions;
  private String tab = "Army";
  /**
   * Target addresses of the current group command, visited in order by batchIndex.
   */
  private final List<String> batch = new ArrayList<>();
  /**
   * Insertion-ordered, so the saved results list the counters in the order they were processed.
   */
  private final Map<String,String> batchResults = new LinkedHashMap<>();
  /**
   * An empty stage means no batch is running; otherwise it is "connecting" or "confirming" for the
   * counter at batchIndex.
   */
  private String batchCondition = "";
  private String batchStage = "";
  /**
   * Id of the outbox entry whose command awaits a receipt; empty when none is in flight.
   */
  private String outboxSending = "";
  /**
   * Phone phase to store once the counter confirms a "Set phase" command; it is never saved before
   * that.
   */
  private MatchModel pendingPhase;
  /**
   * History receipt whose phone phase an in-flight Undo should roll back on confirmation.
   */
  private JSONObject pendingUndoPhase;
  private String pendingPhaseAddress = "";
  /**
   * Each counter attempt takes a new token value; a delayed timeout only acts if the token is
   * still the value it captured.
   */
  private long batchToken;
  private int batchIndex;
  /**
   * True while a tab holds user input or a live reader; observe() then skips redraws that would
   * wipe what was typed.
   */
  private boolean editing;
  public BattleWorkspace(Activity activity, SharedPreferences prefs, Host host) { this.activity=activity; this.prefs=prefs; this.host=host; matches=new MatchStore(activity); }
  /**
   * Converts dp to pixels with the screen density, e.g. 48 dp at density 2.75 is 132 px after
   * rounding.
   */
  private int dp(int value) { return Math.round(value*activity.getResources().getDisplayMetrics().density); }
  private LinearLayout column() { LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  private TextView text(String value,int size) { TextView view=new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(0xffdef0ec); view.setPadding(dp(8),dp(7),dp(8),dp(7)); return view; }
  private GradientDrawable panel() { GradientDrawable box=new GradientDrawable(); box.setColor(0xff192d2d); box.setCornerRadius(dp(10)); box.setStroke(dp(1),0xff82704e); return box; }
  /**
   * Any exception thrown by the action, including guard failures, is caught here and shown as an
   * alert rather than crashing the click handler.
   */
  private Button button(String label,Action action) { Button button=new Button(activity); button.setText(label); button.setAllCaps(false); button.setTextColor(0xff58e6d0); button.setBackground(panel()); button.setMinHeight(dp(48)); button.setOnClickListener(view -> { try { action.run(); } catch(Exception error) { error(error); }}); return button; }
  private interface Action { void run() throws Exception; }
  private void add(LinearLayout parent,android.view.View view) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(3),dp(4),dp(3),dp(4)); parent.addView(view,p); }
  /**
   * Shows a fixed fallback text when the exception has no message.
   */
  private void error(Exception error) { new AlertDialog.Builder(activity).setMessage(error.getMessage()==null?"This action could not be completed.":error.getMessage()).setPositiveButton("Close",null).show(); }
  /**
   * A missing or unparsable preference gives an empty object, so callers never see a parse error.
   */
  private JSONObject json(String key) { try { return new JSONObject(prefs.getString(key,"{}")); } catch(Exception ignored) { return new JSONObject(); }}
  /**
   * Same fallback as json(): a missing or malformed value becomes an empty array.
   */
  private JSONArray array(String key) { try { return new JSONArray(prefs.getString(key,"[]")); } catch(Exception ignored) { return new JSONArray(); }}
  /**
   * Stores the value's JSON text; apply() writes asynchronously.
   */
  private void save(String key,Object value) { prefs.edit().putString(key,value.toString()).apply(); }
  /**
   * Looks the number up under the upper-cased address; an unnumbered address shows as "Counter 0".
   */
  private String number(String address) { return "Counter "+prefs.getInt("counter_"+address.toUpperCase(Locale.ROOT),0); }
  /**
   * Finds counters by their 25-character "counter_" keys, i.e. a 17-character suffix, and orders
   * them by their stored number, lowest first.
   */
  private List<String> addresses() { List<String> ids=new ArrayList<>(); for(String key:prefs.getAll().keySet()) if(key.startsWith("counter_")&&key.length()==25) ids.add(key.substring(8)); ids.sort(Comparator.comparingInt(id->prefs.getInt("counter_"+id,0))); return ids; }
  /**
   * Skips blank entries and joins the rest with a middle dot; a null array gives an empty string.
   */
  private String conditionText(JSONArray array) { List<String> values=new ArrayList<>(); if(array!=null) for(int i=0;i<array.length();i++) if(!array.optString(i).isBlank()) values.add(array.optString(i)); return String.join(" · ",values); }
  /**
   * Zero means nothing saved. A future timestamp clamps to 0s, and 125 seconds gives "2m ago" by
   * integer division.
   */
  private String age(long milliseconds) { if(milliseconds==0) return "No saved reading"; long seconds=Math.max(0,(System.currentTimeMillis()-milliseconds)/1000); return seconds<60?seconds+"s ago":seconds/60+"m ago"; }
  /**
   * Precondition for every command: the connection is ready, a saved game has been read, and its
   * "revision" equals the live state's revision, otherwise the message explains which step is
   * missing.
   */
  private JSONObject snapshot() throws Exception { if(!host.ready()||host.state()==null) throw new IllegalStateException("Wait for the selected counter to connect."); if(host.snapshot()==null||host.snapshot().isBlank()) throw new IllegalStateException("Reading the counter’s saved game…"); JSONObject value=new JSONObject(host.snapshot()); if(value.getLong("revision")!=host.state().revision()) throw new IllegalStateException("Refresh the counter before this action."); return value; }
  /**
   * Looks up activeUnitId inside the snapshot's "units" map; a missing unit throws like any other
   * snapshot failure.
   */
  private JSONObject active() throws Exception { JSONObject snapshot=snapshot(); return snapshot.getJSONObject("units").getJSONObject(snapshot.getString("activeUnitId")); }
  /**
   * Confirm steps call this with values captured when their view opened, so a counter switch or
   * any newer revision between review and send blocks the command.
   */
  private void guard(String address,long revision) { if(!host.ready()||!address.equals(host.address())||host.state()==null||host.state().revision()!=revision) throw new IllegalStateException("The target or its state changed. Review this action again."); }
  /**
   * A batch counts as running only while batchStage holds a stage name.
   */
  public boolean batchActive() { return !batchStage.isEmpty(); }
  // Bumping the token invalidates the pending batch timeout.
  public void pause() { if(batchActive()) { batchResults.put(batch.get(batchIndex),"Paused / confirmation may be unknown"); batchStage=""; batchToken++; save("workspace_batch_results",new JSONObject(batchResults)); }}
  /**
   * Wraps around the ordered list, e.g. with 3 counters at index 0 and direction -1 it picks
   * (0-1+3)%3 = 2. An unknown current address counts as index 0, and nothing happens with fewer
   * than two counters or during a batch.
   */
  public void cycle(int direction) { List<String> ids=addresses(); if(ids.size()<2||batchActive()) return; int at=Math.max(0,ids.indexOf(host.address())); host.connect(ids.get((at+direction+ids.size())%ids.size())); }
  /**
   * Writes the saved board only for a ready target with status 0. The basic wound, battery and
   * condition fields are saved even when the inner snapshot step fails, because that failure is
   * swallowed before save().
   */
  public void observe() { if(host.ready()&&host.state()!=null&&host.state().status()==0&&host.address()!=null) try { Protocol.State state=host.state(); JSONObject board=json("board_"+host.address()); board.put("unit",state.labels()==null?"Unit":state.labels().unit()).put("wounds",state.wounds()).put("maximum",state.maximum()).put("revision",state.revision()).put("battery",state.battery()).put("seen",System.currentTimeMillis()).put("conditions",new JSONArray(host.conditions())); try { JSONObject snapshot=snapshot(); board.put("snapshot",snapshot).put("activeUnitId",snapshot.getString("activeUnitId")); if(snapshot.has("health")) board.put("health",snapshot.getJSONObject("health")); JSONObject unit=active(); board.put("models",unit.optInt("models")).put("startingModels",unit.optInt("startingModels")); } catch(Exception ignored){} save("board_"+host.address(),board); } catch(Exception ignored){}
    // Posted rather than called directly, so the batch step runs after the current callback has
    // finished.
    if(batchActive()) handler.post(this::advanceBatch);
    // On the References tab only a change of selected unit forces a redraw, which keeps the reader
    // from being rebuilt on every reading. Other tabs redraw unless editing is set.
    if(window!=null&&window.isShowing()) { target.setText(selectedTitle()); updateQuickControls(); if(tab.equals("References")) { RosterImport.Unit selected=selectedUnit(); if(selected!=null&&!selected.id.equals(referenceUnit)) { editing=false; render(); }} else if(!editing) render(); }
  }
  /**
   * Marks the title "last known" whenever the Host is not ready, so a saved reading is never shown
   * as confirmed.
   */
  private String selectedTitle() { Protocol.State state=host.state(); return number(host.address()==null?"":host.address())+" · "+(state==null||state.labels()==null?"connecting":state.labels().unit())+(host.ready()?" · confirmed":" · last known"); }
  /**
   * Keeps the newest 99 old receipts plus this one, so history holds at most 100 entries. A "Set
   * phase" receipt records the phone phase before and after, which lets a later Undo roll it back.
   * For a confirmed Undo the rollback happens only when the phone still shows the recorded next
   * phase; the pending undo is cleared whatever the outcome.
   */
  public void receipt(String label,Protocol.State before,Protocol.State after,String outcome) { try { JSONArray old=array("workspace_history"); JSONArray events=new JSONArray(); for(int i=Math.max(0,old.length()-99);i<old.length();i++) events.put(old.get(i)); JSONObject receipt=new JSONObject().put("label",label).put("address",host.address()).put("at",System.currentTimeMillis()).put("outcome",outcome).put("beforeRevision",before==null?-1:before.revision()).put("afterRevision",after==null?-1:after.revision()).put("beforeWounds",before==null?-1:before.wounds()).put("afterWounds",after==null?-1:after.wounds()).put("unit",before==null||before.labels()==null?"":before.labels().unit()); if(label.equals("Set phase")&&pendingPhase!=null) { MatchModel previous=matches.load(); receipt.put("phoneRound",previous.round).put("phoneActive",previous.active).put("phonePhase",previous.phase).put("nextRound",pendingPhase.round).put("nextActive",pendingPhase.active).put("nextPhase",pendingPhase.phase); } events.put(receipt); save("workspace_history",events); if(label.equals("Undo")&&pendingUndoPhase!=null) { if(outcome.equals("Confirmed")) { MatchModel now=matches.load(); if(now.round==pendingUndoPhase.getInt("nextRound")&&now.active==pendingUndoPhase.getInt("nextActive")&&now.phase==pendingUndoPhase.getInt("nextPhase")) { now.round=pendingUndoPhase.getInt("phoneRound"); now.active=pendingUndoPhase.getInt("phoneActive"); now.phase=pendingUndoPhase.getInt("phonePhase"); matches.save(now); }} pendingUndoPhase=null; }
    // The first receipt after an outbox send settles that entry: "Applied" only on "Confirmed",
    // otherwise flagged for review. The sending marker and editing are cleared either way, so the
    // redraw that follows the receipt shows the settled entry.
    if(!outboxSending.isEmpty()) { JSONArray entries=array("workspace_outbox"); for(int i=0;i<entries.length();i++) { JSONObject entry=entries.getJSONObject(i); if(entry.getString("id").equals(outboxSending)) entry.put("status",outcome.equals("Confirmed")?"Applied":"Needs review · "+outcome); } save("workspace_outbox",entries); outboxSending=""; editing=false; }
    // The phone phase advances only on a confirmed receipt from the counter it was sent to; any
    // "Set phase" receipt clears the pending phase.
    if(label.equals("Set phase")&&pendingPhase!=null) { if(outcome.equals("Confirmed")&&pendingPhaseAddress.equals(host.address())) matches.save(pendingPhase); pendingPhase=null; pendingPhaseAddress=""; }} catch(Exception error){ error(error); } }
  /**
   * Switching tabs on an open dialog just redraws; otherwise the whole full-screen dialog is built
   * first.
   */
  public void show(String page) {
    tab=page;
    // Resets editing so the new tab draws even if the old one was holding input.
    if(window!=null&&window.isShowing()) { editing=false; render(); return; }
    window=new Dialog(activity); LinearLayout layout=column(); layout.setBackgroundColor(0xff0b1017); layout.setPadding(dp(14),dp(22),dp(14),dp(14));
    target=text(selectedTitle(),18); target.setTypeface(null,Typeface.BOLD); layout.addView(target);
    // Each tab button clears editing before drawing, so a tab always opens fresh.
    HorizontalScrollView tabs=new HorizontalScrollView(activity); LinearLayout tabRow=new LinearLayout(activity); for(String item:new String[]{"Army","Actions","Conditions","References","Turn","History","Outbox"}) tabRow.addView(button(item,()->{editing=false;tab=item;render();})); tabs.addView(tabRow); layout.addView(tabs);
    // Zero height with weight 1 lets the scrolling body take all the space left between the header
    // and the bottom buttons.
    ScrollView scroll=new ScrollView(activity); body=column(); scroll.addView(body); layout.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout quick=new LinearLayout(activity); quickWounds=button("Damage / heal",this::commandPad); quickConditions=button("Conditions",()->show("Conditions")); quick.addView(quickWounds,new LinearLayout.LayoutParams(0,dp(52),1)); quick.addView(quickConditions,new LinearLayout.LayoutParams(0,dp(52),1)); layout.addView(quick);
    layout.addView(button("Back to counter",()->window.dismiss()));
    // The dismiss listener nulls window, which stops observe() and nextBatch() from drawing into a
    // closed dialog. The screen is kept on while the dialog is shown.
    window.setContentView(layout); window.setOnDismissListener(dialog->{editing=false;window=null;}); window.show(); window.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); window.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); render();
  }
  /**
   * Both quick buttons are enabled only when snapshot() passes and no batch is running.
   */
  private void updateQuickControls() { if(quickWounds==null) return; boolean ready=false; try { snapshot(); ready=!batchActive(); } catch(Exception ignored) {} quickWounds.setEnabled(ready); quickConditions.setEnabled(ready); }
  /**
   * Redraws the current tab from scratch.
   */
  private void render() {
    if(body==null) return; updateQuickControls(); body.removeAllViews(); target.setText(selectedTitle());
    // Any exception from a tab builder replaces its content with the message and a refresh button;
    // an unrecognised tab name leaves the body empty.
    try { switch(tab) { case "Army":army();break; case "Actions":actions();break; case "Conditions":conditions();break; case "References":references();break; case "Turn":turn();break; case "History":history();break; case "Outbox":outbox();break; }
    } catch(Exception error) { add(body,text(error.getMessage(),16)); add(body,button("Refresh selected counter",host::refresh)); }
  }
  /**
   * Builds one card per counter from its saved board reading, plus the navigation and batch
   * controls.
   */
  private void army() {
    add(body,text("ARMY OVERVIEW · tap a card to control it",15));
    // Battery text appears only for values up to 100; a missing value defaults to 255 and is
    // hidden. Cards are disabled during a batch, and the click check repeats that rule.
    for(String address:addresses()) { JSONObject item=json("board_"+address); boolean selected=address.equals(host.address()); String modelText=item.has("models")?" · "+item.optInt("models")+"/"+item.optInt("startingModels")+" models":""; String reading=(selected&&host.ready()?"Selected / confirmed":"Saved reading · "+age(item.optLong("seen"))); if(item.optInt("battery",255)<=100) reading+=" · battery ~"+item.optInt("battery")+"%"; Button card=button(number(address)+" · "+item.optString("unit","No unit read yet")+"\n"+item.optInt("wounds")+" / "+item.optInt("maximum")+" wounds"+modelText+"\n"+conditionText(item.optJSONArray("conditions"))+"\n"+reading,()->{ if(batchActive()) throw new IllegalStateException("Finish or cancel the batch before switching."); host.connect(address); }); card.setEnabled(!batchActive()); add(body,card); }
    if(addresses().isEmpty()) add(body,text("Pair a counter from the home screen first.",16));
    add(body,button("‹ Previous counter",()->cycle(-1))); add(body,button("Next counter ›",()->cycle(1)));
    // The cancel button calls pause(), which marks the current counter paused and invalidates its
    // timeout.
    add(body,button("Review a group command",this::batchReview)); if(batchActive()) add(body,button("Cancel remaining batch",()->{pause();render();}));
    // Lists the last saved batch results, including those of a finished batch.
    JSONObject results=json("workspace_batch_results"); for(String key:BattleTools.keys(results)) add(body,text(number(key)+": "+results.optString(key),14));
  }
  /**
   * Command buttons for the selected counter, then one button per unit in the saved game's
   * unitOrder.
   */
  private void actions() throws Exception {
    // The rim-pulse button runs snapshot() first, so it fails with a message until the counter is
    // ready; the sound cue asks for confirmation before sending.
    add(body,button("Open one-handed command pad",this::commandPad)); add(body,button("Find this counter · rim pulse",()->{snapshot();host.action(97,0);})); add(body,button("Find this counter · pulse + sound",()->new AlertDialog.Builder(activity).setMessage("Play a brief locator cue at the counter's saved volume?").setNegativeButton("Cancel",null).setPositiveButton("Locate",(d,w)->host.action(197,0)).show())); add(body,button("Replay phone-supplied startup clip",host::intro));
    // Sends 1000 plus the unit's list position, e.g. the third unit sends 1002. Before that it
    // checks the same position still holds the same unit id, so a reordered roster cannot switch
    // to the wrong unit.
    JSONArray order=snapshot().optJSONArray("unitOrder"); if(order!=null) { add(body,text("SWITCH UNIT ON THIS COUNTER",15)); for(int i=0;i<order.length();i++) { int index=i; JSONObject unit=order.getJSONObject(i); add(body,button(unit.getString("name"),()->{try{ if(!snapshot().getJSONArray("unitOrder").getJSONObject(index).getString("id").equals(unit.getString("id"))) throw new IllegalStateException("Roster changed. Reopen this list."); host.action(1000+index,0); }catch(Exception error){error(error);}}));}}
  }
  /**
   * Adds a caption and an edit box to the layout; numeric limits only the keyboard, and callers
   * still parse the text.
   */
  private EditText input(LinearLayout layout,String label,String current,boolean numeric) { add(layout,text(label,14)); EditText edit=new EditText(activity); edit.setText(current); edit.setTextColor(0xffdef0ec); if(numeric) edit.setInputType(InputType.TYPE_CLASS_NUMBER); add(layout,edit); return edit; }
  /**
   * Captures address, revision, wounds, maximum and per-model wounds when the pad opens, and every
   * send compares against them. Damage floors at 0 and Heal caps at maximum; Remove models with 7
   * wounds, 3 per model and amount 1 gives (3-1)*3 = 6.
   */
  private void commandPad() { try { JSONObject unit=active(); String address=host.address(); long revision=host.state().revision(); int wounds=host.state().wounds(), maximum=host.state().maximum(), per=unit.getInt("modelWounds"); Dialog dialog=new Dialog(activity); LinearLayout layout=column(); layout.setPadding(dp(18),dp(14),dp(18),dp(18)); layout.setBackgroundColor(0xff142626); add(layout,text(selectedTitle(),18)); EditText amount=input(layout,"Amount",prefs.getString("favorite_amount","1"),true); LinearLayout quick=new LinearLayout(activity); for(int n:new int[]{1,2,3,5}) quick.addView(button(String.valueOf(n),()->amount.setText(String.valueOf(n))),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); add(layout,quick); add(layout,button("Save amount as favorite",()->{int n=Integer.parseInt(amount.getText().toString()); if(n<1||n>999) throw new IllegalArgumentException("Enter 1–999"); prefs.edit().putString("favorite_amount",String.valueOf(n)).apply(); Toast.makeText(activity,"Favorite amount saved",Toast.LENGTH_SHORT).show();}));
    // "Remove models" rounds the wound total up to whole models before removing them.
    for(String mode:new String[]{"Damage","Heal","Remove models"}) add(layout,button(mode,()->{try{guard(address,revision); int n=Integer.parseInt(amount.getText().toString()); if(n<1||n>999) throw new IllegalArgumentException("Enter 1–999"); int next=mode.equals("Damage")?Math.max(0,wounds-n):mode.equals("Heal")?Math.min(maximum,wounds+n):Math.max(0,(((wounds+per-1)/per)-n)*per); new AlertDialog.Builder(activity).setTitle(number(address)+" · "+host.state().labels().unit()).setMessage(mode+": "+wounds+" → "+next+" wounds\n"+((wounds+per-1)/per)+" → "+((next+per-1)/per)+" models").setNegativeButton("Cancel",null).setPositiveButton("Send",(d,w)->{try{guard(address,revision);host.wounds(next,maximum);dialog.dismiss();}catch(Exception error){error(error);}}).show();}catch(Exception error){error(error);}}));
    // The pad sits at the bottom at full width; a failure while building it, such as a missing
    // modelWounds, shows an alert and no pad.
    add(layout,button("Close",dialog::dismiss)); dialog.setContentView(layout); dialog.show(); dialog.getWindow().setGravity(Gravity.BOTTOM); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    } catch(Exception error) { error(error); } }
  /**
   * Reads the active unit id from the live snapshot, or from the saved board if none has been
   * read, then searches every player's roster for it. It returns null on no match or any failure.
   */
  private RosterImport.Unit selectedUnit() { try { String id=host.snapshot()!=null&&!host.snapshot().isBlank()?new JSONObject(host.snapshot()).getString("activeUnitId"):json("board_"+host.address()).optString("activeUnitId"); MatchModel match=matches.load(); for(MatchModel.Player player:match.players) if(player.roster!=null) for(RosterImport.Unit unit:player.roster.units) if(unit.id.equals(id)) return unit; } catch(Exception ignored) {} return null; }
  /**
   * Lists the current conditions with their reminders and builds the form for adding one.
   */
  private void conditions() throws Exception {
    // Sets editing so readings do not wipe the form; address and revision are captured for every
    // button's guard.
    snapshot(); editing=true; String address=host.address(); long revision=host.state().revision(); List<String> values=new ArrayList<>(host.conditions()); add(body,text("ALL CONDITIONS · first four appear on the counter",15));
    // Shows the last reminder whose label matches each condition, searching from the end. Remove
    // drops the first equal entry from a fresh copy of the conditions.
    for(int i=0;i<values.size();i++) { int index=i; String condition=values.get(i); add(body,text((i+1)+". "+condition,18)); JSONArray reminders=active().getJSONArray("reminders"); for(int r=reminders.length()-1;r>=0;r--) { JSONObject item=reminders.getJSONObject(r); if(item.optString("label").equals(condition)) { add(body,text(item.optString("source")+(item.optBoolean("ack")?"":" · "+BattleTools.when(item.optInt("due"))),13)); break; }} LinearLayout controls=new LinearLayout(activity); controls.addView(button("↑",()->{guard(address,revision);reorder(index,-1);})); controls.addView(button("↓",()->{guard(address,revision);reorder(index,1);})); controls.addView(button("Remove",()->{guard(address,revision);List<String> next=new ArrayList<>(host.conditions());next.remove(condition);editing=false;host.conditions(next,null);})); add(body,controls); }
    // The turn and phase spinner positions feed the reminder step: round 3, second turn (position
    // 1) and phase position 2 give (3-1)*10+5+2 = 27.
    EditText search=input(body,"Search saved rules","",false); add(body,button("Find matching references",()->showReferenceSearch(search.getText().toString()))); EditText add=input(body,"New condition (15 characters)","",false); EditText source=input(body,"Applied by / source","",false); EditText due=input(body,"Reminder round (optional)","",true); Spinner turn=new Spinner(activity); turn.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"First turn","Second turn"})); add(body,turn); Spinner phase=new Spinner(activity); phase.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,MatchModel.PHASES)); add(body,phase); add(body,text("Reminders flag a condition for review. Nothing expires automatically.",13));
    // Offered only when a saved roster unit matches; position 0 is a placeholder, and any other
    // pick copies that page title into the source box.
    RosterImport.Unit selectedUnit=selectedUnit(); if(selectedUnit!=null) { JSONArray pages=DeviceReference.snapshot(selectedUnit).getJSONArray("pages"); List<String> options=new ArrayList<>(); options.add("Choose a saved rule / equipment source"); for(int i=0;i<pages.length();i++) options.add(pages.getJSONObject(i).getString("title")); Spinner rules=new Spinner(activity); rules.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,options)); rules.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,android.view.View v,int pos,long id){if(pos>0)source.setText(options.get(pos));}public void onNothingSelected(AdapterView<?> p){}}); add(body,rules); }
    // A reminder without an explicit round is stored as already acknowledged; the due step packs round, turn and phase.
    add(body,button("Apply condition / reminder",()->{try{guard(address,revision);JSONObject unit=active();String label=add.getText().toString().strip();new BoardLabels("",List.of(label));if(label.isEmpty())throw new IllegalArgumentException("Name the condition");List<String> next=new ArrayList<>(host.conditions());if(!next.contains(label))next.add(label);JSONArray reminders=null;if(!due.getText().toString().isBlank()||!source.getText().toString().isBlank()){if(source.getText().toString().isBlank())throw new IllegalArgumentException("Enter the source for this reminder");int round=due.getText().toString().isBlank()?matches.load().round:Integer.parseInt(due.getText().toString());if(round<1||round>1000)throw new IllegalArgumentException("Choose round 1–1000");int step=(round-1)*10+turn.getSelectedItemPosition()*5+phase.getSelectedItemPosition();reminders=new JSONArray(unit.getJSONArray("reminders").toString());reminders.put(new JSONObject().put("id",UUID.randomUUID().toString()).put("label",label).put("source",source.getText().toString()).put("due",step).put("ack",due.getText().toString().isBlank()));}editing=false;host.conditions(next,reminders);}catch(Exception error){error(error);}}));add(body,button("Refresh condition list",()->{editing=false;render();}));
  }
  /**
   * Moves that would leave the list bounds, such as ↑ on the first entry, do nothing.
   */
  private void reorder(int index,int offset) { try { snapshot(); List<String> values=new ArrayList<>(host.conditions()); int target=index+offset; if(index<0||index>=values.size()||target<0||target>=values.size()) return; Collections.swap(values,index,target); editing=false; host.conditions(values,null); }catch(Exception error){error(error);} }
  /**
   * Screens at least 600 dp wide put the controls beside the reader in a 1:2 split. Editing stays
   * set while a reader is shown, so only a unit change redraws it.
   */
  private void references() throws Exception { RosterImport.Unit unit=selectedUnit(); if(unit==null) { referenceUnit=""; editing=false; add(body,text("No matching offline reference in this phone's roster. Import/sync the roster first.",16)); return; } referenceUnit=unit.id; editing=true; ReferenceReader reader=new ReferenceReader(activity,prefs,unit); if(activity.getResources().getConfiguration().screenWidthDp>=600) { LinearLayout split=new LinearLayout(activity); LinearLayout controls=column(); add(controls,text(selectedTitle(),18)); add(controls,button("Damage / heal / models",this::commandPad)); add(controls,button("Conditions",()->show("Conditions"))); split.addView(controls,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); split.addView(reader,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,2)); add(body,split);} else add(body,reader); }
  /**
   * Matches case-insensitively on title plus body, so an empty query matches every page.
   */
  private void showReferenceSearch(String query) { try { RosterImport.Unit unit=selectedUnit(); if(unit==null) throw new IllegalStateException("No matching saved reference"); JSONArray pages=DeviceReference.snapshot(unit).getJSONArray("pages"); StringBuilder out=new StringBuilder(); for(int i=0;i<pages.length();i++) { JSONObject page=pages.getJSONObject(i); String all=page.optString("title")+"\n"+page.optString("body"); if(all.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) out.append(all).append("\n\n"); } new AlertDialog.Builder(activity).setTitle("Saved references · "+unit.name).setMessage(out.length()==0?"No matches":out.toString()).setPositiveButton("Close",null).show(); } catch(Exception error) { error(error); } }
  /**
   * A reminder is DUE once its step is at or before the phone's current step. Next phase works on
   * a fresh copy of the phone match and saves it only after a confirmed receipt, while Sync sends
   * the phone phase without changing it. Mark handled sets ack on a copy and resends the current
   * conditions with it.
   */
  private void turn() throws Exception { MatchModel match=matches.load(); int step=BattleTools.step(match); add(body,text("Round "+match.round+" · "+match.players[match.active].name+" · "+MatchModel.PHASES[match.phase],22)); add(body,text("Conditions remain until explicitly handled.",14)); JSONObject snapshot=snapshot(); add(body,text("Selected counter: "+BattleTools.when(snapshot.optInt("phaseStep")),14)); add(body,button("Next phase · phone + selected counter",()->{try{snapshot();MatchModel next=matches.load();next.next();pendingPhase=next;pendingPhaseAddress=host.address();host.action(84,BattleTools.step(next));}catch(Exception error){error(error);}})); add(body,button("Sync current phone phase to selected counter",()->{try{snapshot();host.action(84,BattleTools.step(matches.load()));}catch(Exception error){error(error);}})); JSONObject unit=active(); JSONArray reminders=unit.getJSONArray("reminders"); for(int i=0;i<reminders.length();i++) { JSONObject item=reminders.getJSONObject(i); if(!item.optBoolean("ack")) { add(body,text((item.getInt("due")<=step?"DUE · ":"Upcoming · ")+item.getString("label")+"\n"+item.getString("source")+" · "+BattleTools.when(item.getInt("due")),16)); String id=item.getString("id"); add(body,button("Mark handled · "+item.getString("label"),()->{try{JSONArray copy=new JSONArray(active().getJSONArray("reminders").toString());for(int j=0;j<copy.length();j++) if(copy.getJSONObject(j).getString("id").equals(id)) copy.getJSONObject(j).put("ack",true);host.conditions(host.conditions(),copy);}catch(Exception error){error(error);}}));} } JSONObject uses=unit.getJSONObject("uses"); for(String id:BattleTools.keys(uses)) { JSONObject use=uses.getJSONObject(id); add(body,text(use.getString("name")+": "+use.getInt("remaining")+"/"+use.getInt("limit")+" · "+use.optString("scope"),15)); } add(body,button("Refresh phase view",this::render)); }
  /**
   * Lists receipts newest first and picks the most recent confirmed receipt on this counter that
   * raised the revision. Undo is not offered for Undo or unit-selection receipts, is enabled only
   * while the revision still equals that receipt's after-revision, and is refused if the phone
   * phase has moved since.
   */
  private void history() throws Exception { JSONArray events=array("workspace_history"); add(body,text("COMMAND TIMELINE · device acknowledgements",15)); JSONObject latest=null; for(int i=events.length()-1;i>=0;i--) { JSONObject event=events.getJSONObject(i); add(body,text(number(event.optString("address"))+" · "+event.optString("unit")+"\n"+event.optString("label")+" · "+event.optString("outcome")+" · "+age(event.optLong("at")),15)); if(latest==null&&host.address()!=null&&host.address().equals(event.optString("address"))&&event.optString("outcome").equals("Confirmed")&&event.optLong("afterRevision")>event.optLong("beforeRevision")) latest=event; } if(latest!=null&&!latest.optString("label").equals("Undo")&&!latest.optString("label").equals("Select unit")) { JSONObject undo=latest; long expected=latest.getLong("afterRevision"); String address=host.address(); Button undoButton=button("Undo latest confirmed change on "+number(address),()->{guard(address,expected); if(undo.has("phoneRound")) { MatchModel now=matches.load(); if(now.round!=undo.optInt("nextRound")||now.active!=undo.optInt("nextActive")||now.phase!=undo.optInt("nextPhase")) throw new IllegalStateException("The phone phase changed. Reconcile the phase before Undo."); pendingUndoPhase=undo; } host.action(81,0);}); undoButton.setEnabled(host.ready()&&host.state()!=null&&host.state().revision()==expected); add(body,undoButton); } if(events.length()==0) add(body,text("Confirmed commands will appear here.",16)); }
  /**
   * Entries are stored for later review and sent only through reviewOutbox(). A wound change is
   * staged only when the condition box is empty, the delta must be non-zero and within ±999, and
   * the outbox holds at most 100 entries. Remove filters by id, so duplicates cannot survive.
   */
  private void outbox() throws Exception { editing=true; add(body,text("OFFLINE OUTBOX · never sent automatically",16)); List<String> ids=addresses(); if(ids.isEmpty()) return; Spinner target=new Spinner(activity); String[] labels=ids.stream().map(this::number).toArray(String[]::new); target.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,labels)); add(body,target); EditText wounds=input(body,"Stage wound change (signed, e.g. -2)","-1",false); EditText condition=input(body,"Or stage an added condition","",false); add(body,button("Save pending action",()->{try{String address=ids.get(target.getSelectedItemPosition());String value=condition.getText().toString().strip();JSONObject item=new JSONObject().put("id",UUID.randomUUID().toString()).put("address",address).put("status","Pending").put("created",System.currentTimeMillis());if(value.isEmpty()){int delta=Integer.parseInt(wounds.getText().toString());if(delta==0||Math.abs(delta)>999)throw new IllegalArgumentException("Enter a change from -999 to 999");item.put("type","wounds").put("delta",delta);}else{new BoardLabels("",List.of(value));item.put("type","condition").put("value",value);} item.put("unit",json("board_"+address).optString("unit"));JSONArray entries=array("workspace_outbox");if(entries.length()>=100)throw new IllegalStateException("Outbox is full; remove completed entries");entries.put(item);save("workspace_outbox",entries);render();}catch(Exception error){error(error);}})); JSONArray entries=array("workspace_outbox"); for(int i=0;i<entries.length();i++) { JSONObject item=entries.getJSONObject(i); add(body,text(number(item.getString("address"))+" · "+item.optString("unit")+"\n"+(item.getString("type").equals("wounds")?"Wound change "+item.optInt("delta"):"Add "+item.optString("value"))+" · "+item.getString("status"),15)); if(!item.optString("status").equals("Applied")) { add(body,button("Connect to review",()->host.connect(item.optString("address")))); add(body,button("Review against current state",()->reviewOutbox(item))); } add(body,button("Remove pending record",()->{JSONArray current=array("workspace_outbox");JSONArray next=new JSONArray();for(int j=0;j<current.length();j++)if(!current.optJSONObject(j).optString("id").equals(item.optString("id")))next.put(current.opt(j));save("workspace_outbox",next);render();}));}}
  /**
   * Needs a live connection to the entry's own counter. The wound change is clamped to 0..maximum,
   * e.g. 5 of 6 wounds plus 3 gives 6. outboxSending is set before the send so receipt() can
   * settle the entry, and cleared again if the send throws.
   */
  private void reviewOutbox(JSONObject item) { try { snapshot(); String address=item.getString("address"); if(!address.equals(host.address())) throw new IllegalStateException("Connect to "+number(address)+" first"); long revision=host.state().revision(); String message="Saved target: "+item.optString("unit")+"\nCurrent target: "+host.state().labels().unit()+"\nCurrent wounds: "+host.state().wounds()+"\nApply "+(item.getString("type").equals("wounds")?"wound change "+item.getInt("delta"):item.getString("value"))+"?"; new AlertDialog.Builder(activity).setTitle(number(address)+" · review pending action").setMessage(message).setNegativeButton("Cancel",null).setPositiveButton("Apply reviewed action",(d,w)->{try{guard(address,revision);if(batchActive())throw new IllegalStateException("Wait for the batch to finish");outboxSending=item.getString("id");if(item.getString("type").equals("wounds"))host.wounds(Math.max(0,Math.min(host.state().maximum(),host.state().wounds()+item.getInt("delta"))),host.state().maximum());else{List<String> values=new ArrayList<>(host.conditions());if(!values.contains(item.getString("value")))values.add(item.getString("value"));editing=false;host.conditions(values,null);}}catch(Exception error){outboxSending="";error(error);}}).show(); } catch(Exception error) { error(error); } }
  /**
   * Checkbox order matches the address list, so position i maps back to ids.get(i). Confirming
   * resets all batch state, starts at the first counter through nextBatch(), and opens the Army
   * tab to show progress.
   */
  private void batchReview() { if(batchActive()) return; List<String> ids=addresses(); LinearLayout layout=column(); List<CheckBox> boxes=new ArrayList<>(); for(String address:ids) { CheckBox box=new CheckBox(activity); box.setText(number(address)+" · "+json("board_"+address).optString("unit")); box.setTextColor(0xffdef0ec); boxes.add(box); add(layout,box); } layout.setBackgroundColor(0xff142626); EditText condition=input(layout,"Condition to add","",false); ScrollView scroll=new ScrollView(activity); scroll.addView(layout); new AlertDialog.Builder(activity).setTitle("Choose batch targets").setView(scroll).setNegativeButton("Cancel",null).setPositiveButton("Review",(d,w)->{try{String value=condition.getText().toString().strip();new BoardLabels("",List.of(value));List<String> chosen=new ArrayList<>();for(int i=0;i<boxes.size();i++) if(boxes.get(i).isChecked()) chosen.add(ids.get(i));if(chosen.isEmpty()||value.isEmpty())throw new IllegalArgumentException("Choose targets and a condition");new AlertDialog.Builder(activity).setTitle("Send reviewed group command?").setMessage("Add "+value+" to:\n"+String.join("\n",chosen.stream().map(this::number).collect(Collectors.toList()))+"\nEach counter will be connected and confirmed separately.").setNegativeButton("Cancel",null).setPositiveButton("Send to these counters",(x,y)->{batch.clear();batch.addAll(chosen);batchResults.clear();batchIndex=0;batchCondition=value;nextBatch();show("Army");}).show();}catch(Exception error){error(error);}}).show(); }
  // Each target gets 60 seconds; a stale token means the timeout no longer applies.
  private void nextBatch() { if(batchIndex>=batch.size()) { batchStage=""; save("workspace_batch_results",new JSONObject(batchResults)); host.refresh(); if(window!=null)render(); return; } String address=batch.get(batchIndex); batchStage="connecting"; batchResults.put(address,"Connecting"); save("workspace_batch_results",new JSONObject(batchResults)); long token=++batchToken; host.connect(address); handler.postDelayed(()->{ if(batchActive()&&batchToken==token){batchResults.put(address,"Unconfirmed / unavailable; review before retry");batchIndex++;nextBatch();}},60000); }
  /**
   * Runs only while the current batch target is connected and ready. When connecting, a counter
   * that already has the condition, or whose state lacks full condition support, is recorded and
   * skipped; otherwise the condition is sent and the stage becomes confirming. Confirming waits
   * for a reading that contains the condition. Exceptions are ignored, so the next reading retries
   * the step.
   */
  private void advanceBatch() { if(!batchActive()||batchIndex>=batch.size()||!batch.get(batchIndex).equals(host.address())||!host.ready()) return; try { snapshot(); if(batchStage.equals("connecting")) { List<String> values=new ArrayList<>(host.conditions()); if(values.contains(batchCondition)) { batchResults.put(host.address(),"Already present · verified"); batchIndex++; nextBatch(); return; } if(!host.state().fullConditions()) { batchResults.put(host.address(),"Needs newer firmware"); batchIndex++; nextBatch(); return; } values.add(batchCondition); batchStage="confirming"; batchResults.put(host.address(),"Sending / awaiting acknowledgement"); host.conditions(values,null); } else if(batchStage.equals("confirming")&&host.conditions().contains(batchCondition)) { batchResults.put(host.address(),"Saved and verified"); batchIndex++; nextBatch(); } save("workspace_batch_results",new JSONObject(batchResults)); }catch(Exception ignored){} }
}
