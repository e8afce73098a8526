/*
 * Runs a daily background check, while the user has enabled notifications, that fetches the update
 * catalog and posts one notification when a newer app version or an update for a saved counter
 * device is available. schedule and disable manage the job, and onStartJob runs check on a worker
 * thread. check builds a signature from the app version code and the last planned step of each
 * device. It stays silent when that signature equals the one stored after the previous
 * notification, so the same set of updates is announced once.
 */
package com.lanrevio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Periodic background check that notifies about app and counter updates. */
public final class UpdateNoticeJob extends JobService {
    /**
     * Also used as the SharedPreferences file name that holds the notifications flag, the saved
     * devices and the last notified signature.
     */
    public static final String CHANNEL="vox_updates";
    /**
     * Shared by the job, the notification and the PendingIntent request code.
     */
    private static final int ID=6101;
    private volatile boolean stopped;
    public static void schedule(Context context){
        // With notifications off, the job and any shown notification are cancelled instead.
        if(!context.getSharedPreferences(CHANNEL,MODE_PRIVATE).getBoolean("notifications",false)){disable(context);return;}
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"App and counter updates",NotificationManager.IMPORTANCE_DEFAULT));
        JobInfo job=new JobInfo.Builder(ID,new ComponentName(context,UpdateNoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(24L*60*60*1000).setPersisted(true).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }
    public static void disable(Context context){context.getSystemService(JobScheduler.class).cancel(ID);context.getSystemService(NotificationManager.class).cancel(ID);}
    @Override public boolean onStartJob(JobParameters params){
        stopped=false;
        // Exceptions are swallowed. jobFinished is skipped once onStopJob has run, and reschedule
        // is false because the job is periodic.
        new Thread(()->{try{check(this);}catch(Exception ignored){}if(!stopped)jobFinished(params,false);},"VoxUpdateCheck").start();
        // Returning true tells the scheduler the work continues on the thread.
        return true;
    }
    /**
     * Returning true asks the scheduler to retry the stopped run.
     */
    @Override public boolean onStopJob(JobParameters params){stopped=true;return true;}
    static void check(Context context)throws Exception{
        SharedPreferences preferences=context.getSharedPreferences(CHANNEL,MODE_PRIVATE);
        if(!preferences.getBoolean("notifications",false))return;
        // On Android 13 and later, the check returns before any network work when notification
        // permission is missing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)return;
        UpdateRepository repository=new UpdateRepository(context);
        JSONObject catalog=repository.refresh();
        // The flag is read again after the network fetch because the user may have turned
        // notifications off meanwhile.
        if(!preferences.getBoolean("notifications",false))return;
        StringBuilder signature=new StringBuilder(),message=new StringBuilder();
        JSONObject app=catalog.getJSONObject("app");
        if(app.getInt("versionCode")>repository.appCode()){signature.append("app:").append(app.getInt("versionCode"));message.append("Android app ").append(app.getString("version")).append(" is available. ");}
        JSONObject devices=new JSONObject(preferences.getString("devices","{}"));
        // Sorting the addresses keeps the signature the same no matter what order the JSON keys
        // come in.
        List<String> addresses=new ArrayList<>();devices.keys().forEachRemaining(addresses::add);Collections.sort(addresses);
        for(String address:addresses){
            JSONObject saved=devices.getJSONObject(address);
            UpdatePlan.Result plan=UpdatePlan.resolve(catalog,new UpdatePlan.Device(saved.getString("hardware"),saved.getString("layout"),saved.getString("firmware"),saved.getInt("updater")),repository.appCode());
            // The device part of the signature uses the version of the last planned step.
            if(plan.available()){signature.append('|').append(address).append(':').append(plan.steps().get(plan.steps().size()-1).version());message.append("Counter update available. ");}
        }
        // When nothing is available, the notification and the stored signature are cleared, so the
        // same update is announced again if it reappears later.
        if(signature.length()==0){context.getSystemService(NotificationManager.class).cancel(ID);preferences.edit().remove("notified").apply();return;}
        // An unchanged signature means this exact set of updates was already announced.
        if(signature.toString().equals(preferences.getString("notified","")))return;
        Intent open=new Intent(context,MainActivity.class).putExtra("openUpdates",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending=PendingIntent.getActivity(context,ID,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(context,CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("LanreVio updates available").setContentText(message.toString())
                .setStyle(new Notification.BigTextStyle().bigText(message.toString())).setContentIntent(pending).setAutoCancel(true).build();
        context.getSystemService(NotificationManager.class).notify(ID,notification);
        preferences.edit().putString("notified",signature.toString()).apply();
    }
}
