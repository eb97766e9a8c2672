/*
 * Handles a C2DM push that carries a new job. The receiver parses the intent's "message" extra as
 * JSON and passes it to createNotification. That method turns the "content" object into a
 * JobDetails through PoloUtils.parseJob, appends it to the repository's job list and saves. It
 * then posts a notification whose tap opens the Job activity with that job as an extra. If the
 * JSON cannot be read, an empty object is passed on instead; "content" is then missing, the job
 * stays null and nothing is stored, but a notification with the fallback text is still shown.
 */
package com.priverix.pololink.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priverix.pololink.Job;
import com.priverix.pololink.R;
import com.priverix.pololink.model.JobDetails;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            String pushNotification = intent.getStringExtra("message");
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(pushNotification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            createNotification(context, new JobDetails(), jsonObj);
        }
    }
    /**
     * Stores the pushed job and shows a notification for it
     */
    public void createNotification(Context context, JobDetails jobDetails, JSONObject jsonObj){

        NotificationManager notificationManager;
        String title = "POLO CPI: You are assigned on new job";
        String message = "";
        JobDetails jobNotification = null;
        try {
            //Parse job from push message
            jobNotification = PoloUtils.parseJob((JSONObject) (jsonObj.get("content")));
            // Read after the job is parsed but before it is stored, so a push with "content" and
            // no "message" leaves the job unsaved while it is still attached to the notification.
            message = jsonObj.get("message").toString();

            Repository.getInstance().init(context);
            // Add new job
            Repository.getInstance().getStorage().getJobs().add(jobNotification);
            // Save to storage
            Repository.getInstance().save(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // title is only the ticker text shown when the notification arrives.
        Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, Job.class);

        // JobDetails is Serializable, so the job travels as a Serializable extra; it is null when
        // parsing failed.
        intent.putExtra("notificationObject", jobNotification);

        // One random value serves as both the PendingIntent request code and the notification id,
        // so each push gets its own entry and its own pending intent instead of replacing an
        // earlier one.
        int notificationId = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        // The message is the notification's title
        if(message == null || message.equals("")){
            message = "You are assigned on new job, please synchronize your application";
        }

        notification.setLatestEventInfo(context, message,
                jobNotification != null ? jobNotification.getJobMatter() : "", pendingIntent);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(notificationId, notification);
    }
}
