/*
 * Fetches, caches and checks firmware update data for connected devices. refresh downloads a
 * size-capped JSON catalogue through get, validates it and writes it atomically, and cached reads
 * that file back. image calls refresh again, so each firmware download is matched against a fresh
 * catalogue before its bytes are fetched and their length and SHA-256 digest are compared.
 * rememberSnapshot separately records device health in shared preferences and starts a background
 * notice check when a device is new or its firmware changes.
 */
package com.lanrevio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateRepository {
    public static final String ENDPOINT="https://updates.example/updates/v1/";
    private final Context context;
    public UpdateRepository(Context context){this.context=context.getApplicationContext();}

    /**
     * The last firmware is written for any snapshot with a non-blank firmware, but the full health
     * object, stamped with seenAt, is stored only when hardware, layout and updater are also
     * present. changed is true when no earlier entry exists or its firmware differs, and only then
     * does the notice check start on its own thread. Every error is swallowed, so storage keeps
     * whatever was written before the failing step.
     */
    public static void rememberSnapshot(Context context,String address,String snapshot){if(address==null)return;try{JSONObject health=new JSONObject(snapshot).optJSONObject("health"); if(health==null||health.optString("firmware").isBlank())return; boolean changed=false; SharedPreferences preferences=context.getSharedPreferences("vox_updates",Context.MODE_PRIVATE); preferences.edit().putString("lastFirmware_"+address,health.getString("firmware")).apply(); if(!health.has("hardware")||!health.has("layout")||!health.has("updater"))return; JSONObject devices=new JSONObject(preferences.getString("devices","{}")); JSONObject previous=devices.optJSONObject(address); changed=previous==null||!health.getString("firmware").equals(previous.optString("firmware")); health.put("seenAt",System.currentTimeMillis()); devices.put(address,health); preferences.edit().putString("devices",devices.toString()).apply(); if(changed)new Thread(()->{try{UpdateNoticeJob.check(context.getApplicationContext());}catch(Exception ignored){}},"LanreVioVersionCheck").start();}catch(Exception ignored){}}
    public int appCode() throws Exception{return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;}
    /**
     * Reads the file that refresh writes, so it throws until a refresh has succeeded.
     */
    public JSONObject cached() throws Exception{return new JSONObject(new String(new AtomicFile(new File(context.getFilesDir(),"updates-v1.json")).readFully(),StandardCharsets.UTF_8));}
    // Only plain HTTPS downloads from the update host are accepted, without redirects and capped at limit bytes.
    static byte[] get(String address,long limit) throws Exception{URI uri=URI.create(address); if(!"https".equals(uri.getScheme())||!"updates.example".equals(uri.getHost())||uri.getRawUserInfo()!=null||(uri.getPort()!=-1&&uri.getPort()!=443)||uri.getFragment()!=null)throw new IOException("Untrusted update location"); HttpsURLConnection connection=(HttpsURLConnection)uri.toURL().openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); try{if(connection.getResponseCode()!=200)throw new IOException("Update service unavailable. Keep playing and try later."); long declared=connection.getContentLengthLong(); if(declared>limit)throw new IOException("Update file is too large"); try(InputStream input=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];for(int count;(count=input.read(buffer))!=-1;){if(output.size()+count>limit)throw new IOException("Update exceeds its size limit");output.write(buffer,0,count);}return output.toByteArray();}}finally{connection.disconnect();}}

    /**
     * The catalogue is capped at 512 KiB (524288 bytes). Its schema must be exactly 1, it may hold
     * up to 32 models, and the app versionCode must be positive. If writing fails, failWrite
     * discards the partial file, so cached still returns the previous catalogue.
     */
    public JSONObject refresh() throws Exception{JSONObject catalogue=new JSONObject(new String(get(ENDPOINT,512*1024),StandardCharsets.UTF_8)); if(catalogue.getInt("schema")!=1||catalogue.getJSONArray("models").length()>32||catalogue.getJSONObject("app").getInt("versionCode")<1)throw new IOException("Unsupported update catalogue"); catalogue.put("checkedAt",System.currentTimeMillis()); AtomicFile file=new AtomicFile(new File(context.getFilesDir(),"updates-v1.json")); FileOutputStream output=null; try{output=file.startWrite(); output.write(catalogue.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); return catalogue;}catch(Exception error){if(output!=null)file.failWrite(output); throw error;}}

    /**
     * A step is accepted only if a release in some model matches its version, sha256, url and
     * bytes exactly and is not withdrawn. A missing withdrawn flag counts as false.
     */
    public byte[] image(UpdatePlan.Step step) throws Exception{JSONObject catalogue=refresh();JSONArray models=catalogue.getJSONArray("models");boolean published=false;for(int model=0;model<models.length();model++){JSONArray releases=models.getJSONObject(model).getJSONArray("releases");for(int index=0;index<releases.length();index++){JSONObject release=releases.getJSONObject(index);if(release.getString("version").equals(step.version())&&release.getString("sha256").equals(step.sha256())&&release.getString("url").equals(step.url())&&release.getLong("bytes")==step.bytes()&&!release.optBoolean("withdrawn",false))published=true;}}if(!published)throw new IOException("This release is no longer available. Check updates again before proceeding.");

        // With step.bytes as the limit, get aborts as soon as the body grows past the expected
        // size.
        byte[] firmware=get(step.url(),step.bytes());
        // get only enforces the upper bound, so a shorter body is rejected here.
        if(firmware.length!=step.bytes())throw new IOException("Firmware download is incomplete");
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(firmware);
        StringBuilder sha=new StringBuilder();
        // Masking with 255 turns a signed byte such as -1 into 255, printed as ff. The hex is
        // lowercase, so step.sha256 must also be lowercase to match.
        for(byte value:digest)sha.append(String.format(Locale.ROOT,"%02x",value&255));
        if(!sha.toString().equals(step.sha256()))throw new IOException("Firmware checksum failed; nothing was installed");

        return firmware;
    }
}
