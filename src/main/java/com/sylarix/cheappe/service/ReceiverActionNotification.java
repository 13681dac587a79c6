/*
 * Answers the yes and no buttons of a driving notification. It dismisses the notification by the
 * id Driving holds, then tells Driving to save or not to save.
 */
package com.sylarix.cheappe.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverActionNotification extends BroadcastReceiver
{
    
    public static final String ACTION_YES="yes";
    public static final String ACTION_NO="no";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cacha as acciones das notificacions para engadir os gasta a manunm
        String action=intent.getAction();
        int idNotification= Driving.getIdNotification();
        
        NotificationManager nMgr = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling comes before the action check, so any action, even one other than yes or no,
        // dismisses the notification.
        nMgr.cancel(idNotification);
        
        
        if(action.equals(ACTION_NO))
        {
            Driving.notSave();
        }
        else
        {
            
            if(action.equals(ACTION_YES))
            {
                Driving.yesSave();
            }
        }
    }
    
}
