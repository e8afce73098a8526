/*
 * Resolves, from an update manifest and a counter's identity, the shortest chain of firmware
 * releases that brings the counter to its model's latest version. resolve finds the one model
 * entry matching hardware and layout, validates every release, returns early for unsupported,
 * unknown, current, newer or USB-only devices, and otherwise runs a breadth-first search. A
 * malformed manifest throws, while every expected outcome returns a Result whose status string
 * drives available().
 */
package com.lanrevio.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdatePlan {
    public record Device(String hardware, String layout, String firmware, int updater) {}
    /**
     * from lists the firmware versions this release may be installed over.
     */
    public record Step(String version,long build,int updater,int minAppCode,long bytes,
        String sha256,String url,Set<String> from,String notes) {}
    public record Result(List<Step> steps,String status,String message) {
        public boolean available() { return status.equals("available"); }
    }

    private UpdatePlan() {}

    /**
     * appCode is the running app's version code, compared against each step's minAppCode.
     */
    public static Result resolve(JSONObject m, Device d, int appCode) throws Exception {
        if(m.getInt("schema") != 1) throw new IllegalArgumentException("Unsupported update manifest");
        JSONArray models = m.getJSONArray("models");
        JSONObject model = null;
        for(int i=0;i<models.length();i++) {
            JSONObject x=models.getJSONObject(i);
            if(x.getString("hardware").equals(d.hardware()) && x.getString("layout").equals(d.layout())) {
                // Two entries with the same hardware and layout throw instead of one of them being
                // picked.
                if(model != null) throw new IllegalArgumentException("Duplicate hardware entry");
                model=x;
            }
        }
        if(model == null) return new Result(List.of(),"unsupported","This hardware has no verified update path. Wound play is still available.");
        String latest=model.getString("latest");
        JSONArray rawReleases=model.getJSONArray("releases");
        // At most 256 releases are accepted, which bounds the search work below.
        if(rawReleases.length()>256) throw new IllegalArgumentException("Too many update steps");
        // Insertion order follows the manifest, so when several chains have the same length,
        // manifest order decides which one is returned.
        Map<String,Step> releases=new LinkedHashMap<>();
        Set<Long> buildNumbers=new HashSet<>();
        for(int i=0;i<rawReleases.length();i++) {
            JSONObject r=rawReleases.getJSONObject(i);
            Set<String> from=new HashSet<>(); JSONArray f=r.getJSONArray("from");
            for(int j=0;j<f.length();j++) from.add(f.getString(j));
            Step s=new Step(r.getString("version"),r.getLong("build"),r.getInt("updater"),r.getInt("minAppCode"),
                r.getLong("bytes"),r.getString("sha256"),r.getString("url"),Set.copyOf(from),r.optString("notes"));
            java.net.URI uri=java.net.URI.create(s.url());
            // Image size must fit slotBytes, the hash must be 64 lowercase hex digits, and the URL
            // must be https to updates.example, the host UpdateRepository downloads from, on the
            // default port or 443, with no user info or fragment.
            if(s.version().isBlank() || s.build()<1 || s.updater()<0 || s.minAppCode()<1 ||
                    s.bytes()<1 || s.bytes()>model.getLong("slotBytes") || !s.sha256().matches("[a-f0-9]{64}") ||
                    !"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getRawUserInfo()!=null ||
                    (uri.getPort()!=-1 && uri.getPort()!=443) || uri.getFragment()!=null)
                throw new IllegalArgumentException("Invalid firmware release metadata");
            // Both the version string and the build number must be unique within the model.
            if(releases.put(s.version(),s)!=null || !buildNumbers.add(s.build()))
                throw new IllegalArgumentException("Duplicate firmware release");
        }
        if(!releases.containsKey(latest)) throw new IllegalArgumentException("Latest firmware is missing");
        // The checks run in order: unlisted firmware is unknown, then latest is current, then a
        // higher build than latest, for example 12 against 10, is newer.
        Step current=releases.get(d.firmware());
        if(current==null) return new Result(List.of(),"unknown","Firmware is not in the verified compatibility history. Do not install a guessed image.");
        if(d.firmware().equals(latest)) return new Result(List.of(),"current","Counter firmware is current.");
        if(current.build()>releases.get(latest).build()) return new Result(List.of(),"newer","This counter is newer than the published channel; no downgrade will be offered.");
        // An updater of zero or less cannot take any over-the-air step.
        if(d.updater()<1) return new Result(List.of(),"usb","This prototype needs a one-time USB updater installation.");

        // Breadth-first search for the shortest chain of accepted releases leading to the latest firmware.
        record Node(String version,int updater,List<Step> path) {}
        // Each node carries the updater in effect after its path, because a step's own updater
        // value replaces the device's.
        ArrayDeque<Node> q=new ArrayDeque<>(); q.add(new Node(d.firmware(),d.updater(),List.of()));
        Set<String> seen=new HashSet<>(); seen.add(d.firmware());
        boolean newerAppAvailable=false;
        while(!q.isEmpty()) {
            Node n=q.remove();
            for(Step s:releases.values()) {
                // A step must list the node's version in from and have a strictly higher build, so
                // chains never go down or sideways.
                if(!s.from().contains(n.version()) || s.build()<=releases.get(n.version()).build()) continue;
                JSONObject raw=null;
                // The raw entry is reread for acceptsUpdater and withdrawn, which Step does not
                // keep.
                for(int i=0;i<rawReleases.length();i++) if(rawReleases.getJSONObject(i).getString("version").equals(s.version())) raw=rawReleases.getJSONObject(i);
                JSONArray accepted=raw.getJSONArray("acceptsUpdater");
                if(raw.optBoolean("withdrawn",false)) continue;
                boolean supportsUpdater=false;
                for(int i=0;i<accepted.length();i++) if(accepted.getInt(i)==n.updater()) supportsUpdater=true;
                if(!supportsUpdater) continue;
                // A step held back only by the app version is remembered, so a failed search
                // reports app-required rather than no-path.
                if(s.minAppCode()>appCode) { newerAppAvailable=true; continue; }
                // A version is marked seen only after it passes every check, and breadth-first
                // order means its first path is the shortest.
                if(!seen.add(s.version())) continue;
                List<Step> path=new ArrayList<>(n.path()); path.add(s);
                // The search returns on first reaching latest: going from 1.0 through 1.1 to 2.0
                // gives "2 verified update steps available."
                if(s.version().equals(latest)) return new Result(List.copyOf(path),"available",path.size()+" verified update step"+(path.size()==1?"":"s")+" available.");
                q.add(new Node(s.version(),s.updater(),List.copyOf(path)));
            }
        }
        return new Result(List.of(),newerAppAvailable?"app-required":"no-path",
            newerAppAvailable?"Update the Android app before updating this counter.":"A required firmware bridge is unavailable. Your current firmware is unchanged.");
    }
}
