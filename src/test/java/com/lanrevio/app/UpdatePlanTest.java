/*
 * Tests UpdatePlan.resolve on manifests built from JSON: rel makes one release with a fixed size,
 * a lowercase hash, an updates.example https URL and an acceptsUpdater list of 1, and man wraps
 * releases in a schema 1 manifest with one LV-R1/round-466 model whose slot holds 1000 bytes. plan
 * turns a Result into its status followed by its step versions, so a whole outcome is checked as
 * one string. err expects an IllegalArgumentException and returns its message. Tests take a fresh
 * chain() before each change because put edits the release objects in place.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import static com.lanrevio.app.UpdatePlan.*;
import com.lanrevio.app.UpdatePlan.Device;
import com.lanrevio.app.UpdatePlan.Result;
import com.lanrevio.app.UpdatePlan.Step;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UpdatePlan.resolve: each outcome, shortest chain, withdrawn and updater rules, metadata refusals. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePlanTest {
    /**
     * The last argument is the device's own updater; with 0 it gives usb, and with 2 it can reach
     * a release that accepts only updater 2.
     */
    static final Device DEV=new Device("LV-R1","round-466","1.0.0",1);
    /**
     * Releases with no from list can only be starting points, such as 1.0.0 in chain().
     */
    static JSONObject rel(String v,int build,int updater,String... from)throws Exception{
        return new JSONObject().put("version",v).put("build",build).put("updater",updater).put("minAppCode",1).put("bytes",100).put("sha256","a".repeat(64))
            .put("url","https://updates.example/fw/"+v+".img").put("from",new JSONArray(from)).put("acceptsUpdater",new JSONArray().put(1));}
    /**
     * Checked JSON exceptions are wrapped so man can be called inside expressions and lambdas.
     */
    static JSONObject man(String latest,JSONObject... releases){JSONArray a=new JSONArray();for(JSONObject r:releases)a.put(r);
        try{return new JSONObject().put("schema",1).put("models",new JSONArray().put(new JSONObject().put("hardware","LV-R1").put("layout","round-466").put("slotBytes",1000).put("latest",latest).put("releases",a)));}catch(Exception e){throw new RuntimeException(e);}}
    /**
     * For example "available[1.5.0, 2.0.0]"; an empty step list gives "no-path[]".
     */
    static String plan(JSONObject m,Device d,int app)throws Exception{Result r=resolve(m,d,app);List<String>v=new ArrayList<>();for(Step s:r.steps())v.add(s.version());return r.status()+v;}
    /**
     * Always resolves for DEV with app code 10, so these refusals come from the manifest alone.
     */
    static String err(JSONObject m){return assertThrows(IllegalArgumentException.class,()->resolve(m,DEV,10)).getMessage();}
    /** 1.0.0 → 1.0.5 → 1.1.0 (updater 2) → 2.0.0 listed before the shorter 1.0.0 → 1.5.0 → 2.0.0. */
    static JSONObject[] chain()throws Exception{return new JSONObject[]{rel("1.0.0",100,1),rel("1.0.5",105,1,"1.0.0"),rel("1.1.0",110,2,"1.0.5"),rel("1.5.0",150,1,"1.0.0"),rel("2.0.0",200,2,"1.1.0","1.5.0").put("acceptsUpdater",new JSONArray().put(1).put(2))};}

    @Test public void shortestChainWithdrawnAndUpdaterRules()throws Exception{
        JSONObject[] c=chain(); Result r=resolve(man("2.0.0",c),DEV,10);
        // The two-step path through 1.5.0 wins over the three-step path through 1.0.5 and 1.1.0,
        // even though that path is listed first.
        assertTrue(r.available()); assertEquals("2 verified update steps available.",r.message()); assertEquals("available[1.5.0, 2.0.0]",plan(man("2.0.0",c),DEV,10));
        // Reordering the releases leaves the chosen path unchanged.
        assertEquals("available[1.5.0, 2.0.0]",plan(man("2.0.0",c[0],c[3],c[1],c[2],c[4]),DEV,10));
        // With 1.5.0 withdrawn, only the longer path is left.
        c[3].put("withdrawn",true); assertEquals("available[1.0.5, 1.1.0, 2.0.0]",plan(man("2.0.0",c),DEV,10));
        // 2.0.0 now accepts only updater 2, so the 1.5.0 step (updater 1) cannot lead there but
        // 1.1.0 (updater 2) can.
        c=chain(); c[4].put("acceptsUpdater",new JSONArray().put(2)); assertEquals("available[1.0.5, 1.1.0, 2.0.0]",plan(man("2.0.0",c),DEV,10));
        // 1.1.0 now wants updater 3, which no device or step provides.
        c[2].put("acceptsUpdater",new JSONArray().put(3)); assertEquals("no-path[]",plan(man("2.0.0",c),DEV,10));
        assertEquals("available[2.0.0]",plan(man("2.0.0",c),new Device("LV-R1","round-466","1.5.0",2),10));
    }
    @Test public void outcomesBeforeAndAfterSearch()throws Exception{
        JSONObject[] c=chain();
        // The hardware differs from the model's hardware.
        assertEquals("unsupported[]",plan(man("2.0.0",c),new Device("LV-R2","round-466","1.0.0",1),10));
        // 0.9.0 is not among the releases.
        assertEquals("unknown[]",plan(man("2.0.0",c),new Device("LV-R1","round-466","0.9.0",1),10));
        // Being at the latest version comes before the updater 0 check at the next-but-one line.
        assertEquals("current[]",plan(man("2.0.0",c),new Device("LV-R1","round-466","2.0.0",0),10));
        assertEquals("newer[]",plan(man("1.5.0",c),new Device("LV-R1","round-466","2.0.0",0),10));
        // An update exists, but updater 0 cannot take it over the air.
        assertEquals("usb[]",plan(man("2.0.0",c),new Device("LV-R1","round-466","1.0.0",0),10));
        // Steps whose minAppCode exceeds the app code are skipped, so the longer path is used.
        c[3].put("minAppCode",11); assertEquals("available[1.0.5, 1.1.0, 2.0.0]",plan(man("2.0.0",c),DEV,10));
        c[4].put("minAppCode",11); Result r=resolve(man("2.0.0",c),DEV,10);
        // When only the app code blocks every path, the status is app-required rather than
        // no-path.
        assertEquals("app-required",r.status()); assertEquals("Update the Android app before updating this counter.",r.message());
        assertEquals("available[1.5.0, 2.0.0]",plan(man("2.0.0",c),DEV,11));
        // 1.0.1 has build 95, below the device's 1.0.0 at build 100, so 2.0.0, reachable only from
        // 1.0.1, gives no path.
        c=chain(); c[1]=rel("1.0.1",95,1,"1.0.0"); c[4].put("from",new JSONArray().put("1.0.1")); assertEquals("no-path[]",plan(man("2.0.0",c),DEV,10));
    }
    @Test public void malformedManifestsAreRefused()throws Exception{
        String meta="Invalid firmware release metadata";
        // Refused in turn: another host, plain http, a non-default port, user info, a fragment.
        for(String url:new String[]{"https://vendor.example/fw.img","http://updates.example/fw.img","https://updates.example:8443/fw.img","https://u@updates.example/fw.img","https://updates.example/fw.img#x"}){
            JSONObject[] c=chain(); c[1].put("url",url); assertEquals(url,meta,err(man("2.0.0",c)));}
        // An explicit default https port is accepted.
        JSONObject[] c=chain(); c[1].put("url","https://updates.example:443/fw.img"); assertEquals("available[1.5.0, 2.0.0]",plan(man("2.0.0",c),DEV,10));
        // slotBytes is 1000: 1001 is refused and 1000 resolves without throwing.
        c=chain(); c[1].put("bytes",1001); assertEquals(meta,err(man("2.0.0",c))); c[1].put("bytes",1000); plan(man("2.0.0",c),DEV,10);
        c=chain(); c[1].put("sha256","A".repeat(64)); assertEquals(meta,err(man("2.0.0",c)));
        c=chain(); c[1].put("updater",-1); assertEquals(meta,err(man("2.0.0",c)));
        c=chain(); c[1].put("build",100); assertEquals("Duplicate firmware release",err(man("2.0.0",c)));
        c=chain(); c[1].put("version","1.0.0"); assertEquals("Duplicate firmware release",err(man("2.0.0",c)));
        assertEquals("Latest firmware is missing",err(man("3.0.0",chain())));
        JSONObject m=man("2.0.0",chain()); m.getJSONArray("models").put(m.getJSONArray("models").getJSONObject(0)); assertEquals("Duplicate hardware entry",err(m));
        assertEquals("Unsupported update manifest",err(man("2.0.0",chain()).put("schema",2)));
        // 257 releases, with builds 1 to 257 and no from links, exceed the step limit before any
        // search.
        JSONObject[] many=new JSONObject[257]; for(int i=0;i<257;i++)many[i]=rel("v"+i,i+1,1); assertEquals("Too many update steps",err(man("v0",many)));
    }
}
