/*
 * Wraps the OneSignal push SDK: actions set the app id, initialise the SDK, switch push on or off,
 * manage tags and in-app triggers, and clear notifications. Action 9 must run before action 8,
 * because init passes the stored appID to OneSignal.setAppId. After init, a notification the user
 * opens raises condition 0 and one arriving while the app is in the foreground raises condition 1.
 * Both handlers first copy the notification's title, body, id and additional data into static
 * fields that the expressions read, so every instance shares the latest notification's values.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.Activity;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CRunPushOneSignal extends CRunExtension {

    // Constants ================================
    private static final String Tag = "PushOneSignal";
    /**
     * Two conditions: 0 for an opened notification, 1 for one received in the foreground.
     */
    public static final int CND_LAST = 2;
    Activity mActivity;
    private boolean appEndOn = false;

    private static String title;
    private static String body;
    /**
     * Set by action 9 and read only by init.
     */
    private String appID = "";
    private static String notificationID;
    /**
     * Starts as the text "NULL" and action 4 puts it back, while the handlers store "" for a
     * notification without additional data, so "NULL" and "" mark different states.
     */
    private static String additionalData = "NULL";


    /**
     * Value read back from OneSignal after the last add-trigger or remove-trigger action;
     * expression 4 shows it as text.
     */
    private static Object triggerValue;
    private boolean sound;
    private boolean vibrate;

    private void RestoreAutoEnd()
    {
        if (appEndOn)
        {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options |= 0x400;
        }
    }

    private void SuspendAutoEnd()
    {
        if (!appEndOn && MMFRuntime.inst.app != null && (MMFRuntime.inst.app.hdr2Options & 0x400) != 0)
        {
            appEndOn = true;
            MMFRuntime.inst.app.hdr2Options &= ~0x400;
        }
    }
    //----------------------------------------------------------------
    //
    // Sur la creation de l'objet
    //
    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        mActivity = MMFRuntime.inst;
        return false;
    }

    //----------------------------------------------------------------
    //
    // Destruction de l'objet (facultatif)
    //
    @Override
    public void destroyRunObject(boolean bFast) {
        Log.d(Tag, "Destroying Object");
        RestoreAutoEnd();
    }

    //----------------------------------------------------------------
    //
    // REVISE L'objet (facultatif)
    //
    @Override
    public int handleRunObject() {
        return 2;
    }

    @Override
    public void pauseRunObject() {
        Log.d(Tag, "Paused");
    }

    // Sur reprise de l'exécution
    @Override
    public void continueRunObject() {
        // The bit is only given back when the screen is on at resume.
        if(MMFRuntime.inst.isScreenOn)
        {
            RestoreAutoEnd();
        }
    }

    @Override
    public void onDestroy() {
        Log.v(Tag, "Destroyed before end");
    }

    @Override
    public int getNumberOfConditions() {
        return CND_LAST;
    }

    //	Conditions
    //	--------------------------------------------------
    @Override
    public boolean condition(int num, CCndExtension cnd) {
        switch (num) {
            case 0:
                return true;
            case 1:
                return true;
        }
        // Any other condition number is false.
        return false;
    }

    //	Actions
    //	--------------------------------------------------
    private void sendtags(String Tags, String Values) {
        // Both lists come from comma-separated strings and pair by position with no trimming, e.g.
        // tags "level,coins" with values "3,50" send {"level":"3","coins":"50"}; the value list
        // must be at least as long as the tag list, extra values are ignored and a repeated tag
        // keeps its last value.
        ArrayList<String> TagsList = new ArrayList<>(Arrays.asList(Tags.split(",")));
        ArrayList<String> ValuesList = new ArrayList<>(Arrays.asList(Values.split(",")));

        JSONObject sendTags = new JSONObject();
        for (int i = 0; i < TagsList.size(); i++) {
            try {
                sendTags.put(TagsList.get(i), ValuesList.get(i));
            } catch (JSONException e) {
                // A JSONException only skips that pair; the remaining pairs are still sent.
                e.printStackTrace();
            }

        }
        OneSignal.sendTags(sendTags);
    }

    private void deletetags(String Tags) {

    }

    private void setAPI(String appIDSet) {
        appID = appIDSet;
    }

    private void init() {
        OneSignal.initWithContext(mActivity);
        OneSignal.setAppId(appID);
        // Handler for a notification the user opened: the fields are filled before event 0 so the
        // event's actions already see the new values.
        OneSignal.setNotificationOpenedHandler(result ->
        {
            title = result.getNotification().getTitle();
            body = result.getNotification().getBody();
            notificationID = result.getNotification().getNotificationId();
            if (result.getNotification().getAdditionalData() != null) {
                additionalData = result.getNotification().getAdditionalData().toString();
            } else {
                additionalData = "";
            }
            ho.pushEvent(0, 0);
        });

        // Foreground arrival: same copy as above, then event 1, and complete(null) finishes the
        // event with null rather than the received notification.
        OneSignal.setNotificationWillShowInForegroundHandler(notificationReceivedEvent ->
        {
            OSNotification notification = notificationReceivedEvent.getNotification();
            title = notification.getTitle();
            body = notification.getBody();
            notificationID = notification.getNotificationId();
            if (notification.getAdditionalData() != null) {
                additionalData = notification.getAdditionalData().toString();
            } else {
                additionalData = "";
            }
            ho.pushEvent(1, 0);
            notificationReceivedEvent.complete(null);
        });
    }

    @Override
    public void action(int num, CActExtension act) {
        switch (num) {
            case 0:
                // Parameter value 1 enables push and any other value disables it, e.g. 0 passes
                // true to disablePush.
                boolean paused = act.getParamExpression(rh, 0) != 1;
                OneSignal.disablePush(paused);
                break;
            case 1:
                String key = act.getParamExpString(rh, 0);
                String value = act.getParamExpString(rh, 1);
                OneSignal.sendTag(key, value);
                break;
            case 2: {
                String Tags = act.getParamExpString(rh, 0);
                String Values = act.getParamExpString(rh, 1);
                sendtags(Tags, Values);
                break;
            }
            // Deletes a single tag: the string is passed as one key and is not split on commas,
            // unlike action 2.
            case 3:
                String TagsDelete = act.getParamExpString(rh, 0);
                OneSignal.deleteTag(TagsDelete);
                break;
            case 4:
                // Resets only the additional data; title, body and id keep the last notification's
                // values.
                additionalData = "NULL";
                break;
            case 5:
                OneSignal.clearOneSignalNotifications();
                break;
            case 6:
                key = act.getParamExpString(rh, 0);
                value = act.getParamExpString(rh, 1);
                OneSignal.addTrigger(key, value);
                // The trigger is read back right after adding it so expression 4 reflects what
                // OneSignal now holds for that key.
                triggerValue = OneSignal.getTriggerValueForKey(key);
                break;
            case 7:
                key = act.getParamExpString(rh, 0);
                OneSignal.removeTriggerForKey(key);
                // If OneSignal returns null for the removed key, expression 4 yields "".
                triggerValue = OneSignal.getTriggerValueForKey(key);
                break;
            case 8:
                init();
                break;
            case 9:
                setAPI(act.getParamExpString(rh, 0));
                break;
        }
    }

    //	Expressions
    //	--------------------------------------------------
    @Override
    public CValue expression(int num) {
        switch (num) {
            case 0:
                // Each call builds a new CValue from the static fields; before any notification
                // arrives, title, body and id are still null.
                return new CValue(title);
            case 1:
                return new CValue(body);
            case 2:
                return new CValue(notificationID);
            case 3:
                return new CValue(additionalData);
            case 4:
                return new CValue(triggerValue != null ? triggerValue.toString() : "");
        }
        // Unknown expression numbers return null.
        return null;
    }
}
