package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.push.IPyzePushListener;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.dto.PyzePushMessage;
import com.valravik.android.service.PyzeException;

/**
 * Provides global access to start Pyze SDK on the host app your app.
 */
public class Pyze {


    /**
     * Only forwards to the manager. Use this to set up event tracking.
     */
    public static void initializeEvents(Application app){

        PyzeManager.initializeEvents(app);
    }
	
    /**
     * Gets you a handle on the Pyze SDK with minimal logging
     * @param app this is an instance of application class
     */
    public static void initialize(Application app) {
        // With no log level given, "PyzelogLevelMinimal" is used.
        PyzeManager.initialize(app, "PyzelogLevelMinimal");
    }

    /**
     * Gets you a handle on the Pyze SDK
     * @param app this is an instance of application class
     * @param logLevel this determines how the logs behave
     */
    public static void initialize(Application app,String logLevel) {
        PyzeManager.initialize(app, logLevel);
    }



	   /**
	     * Gets you a handle on the Pyze SDK
	     * @param app this is an instance of application class
	     * @param pyzeAppKey the Pyze app key
	     * @param logLevel this determines how the logs behave
	     */
    public static void initialize(Application app,String pyzeAppKey,String logLevel) {
        // The app key is passed in directly rather than being read by the manager.
        PyzeManager.initialize(app, pyzeAppKey,logLevel);
    }




    /**
     * Forwards to the metrics timer.
     */
    public static double getTimerReference(){
        return PyzeMetrics.getTimerReference();
    }

    /**
     * Returns the instance id held by the manager.
     */
    public static String getPyzeAppInstanceId(){
        return PyzeManager.getPyzeAppInstanceId();
    }

    /**
     * Functions enables to display the unread notifications/messages to the Pyze user.
     * @param c The activity on which the messages/notification is to displayed.
     * @param onButtonClickListener The listener to perform the action on button on the click callback.
     */
    public static void showInAppNotificationUI(final Activity c,final InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
        try{
            // Shows only unread messages. No custom styling is passed, so the manager applies its
            // own defaults.
            PyzeManager.displayNotification(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, null, c, onButtonClickListener);
        } catch (PyzeException e){
            // A failure is printed and not rethrown, so callers get no signal that nothing was
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * @param c The activity on which the messages/notification is to displayed.
     * @param type  message type to display.
     * @param buttonTextColor  color code like #FFFFFF(white) button text color.
     * @param buttonBackgroundColor button background color like #FFFFFF
     * @param backgroundColor dialog background color like #FFFFFF
     * @param navigationBarColor dialog navigation background and text color
     * @param onButtonClickListener The listener to perform the action on button on the click callback.
     */
    @Deprecated
    public static void showInAppNotificationUI(final Activity c, final Constants.PyzeInAppMessageType type, final String buttonTextColor, final String buttonBackgroundColor, final String backgroundColor,final String navigationBarColor,final InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
        // The colours are copied into a message object that the manager uses to style the dialog.
        // Null colours are passed through as they are.
        CustomMessage message = new CustomMessage();
        message.type = type;
        message.buttonTextColor = buttonTextColor;
        message.buttonBackgroundColor = buttonBackgroundColor;
        message.backgroundColor = backgroundColor;
        message.navigationBarColor = navigationBarColor;
        try{
            // The type is passed both on its own and inside the message.
            PyzeManager.displayNotification(type, message,c, onButtonClickListener);
        } catch (PyzeException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the deprecated overload, but only the navigation bar colour is customised.
     */
    public static void showInAppNotificationUI(final Activity c, final Constants.PyzeInAppMessageType type, final String navigationBarColor,final InAppNotificationTemplateDialogFragment.OnButtonClickListener onButtonClickListener) {
        CustomMessage message = new CustomMessage();
        message.type = type;
        message.navigationBarColor = navigationBarColor;
        try{
            PyzeManager.displayNotification(type, message,c, onButtonClickListener);
        } catch (PyzeException e){
            e.printStackTrace();
        }
    }


    /**
     * Closes the Dialog Fragment of in App Unread Messages Dialog
     * @param activity The activity showing the dialog.
     */


    public static void closeInAppMessageDialog(Activity activity){
        // Only closes a dialog shown on this activity.
        PyzeManager.closeInAppMessageDialog(activity);
    }

    /**
     * Function to get the count of new un-fetched user messages.
     * Use this function to display the count of new in-app messages to the user.
     */

    public static void countNewUnFetched(final PyzeInAppMessagesManager.GetMessageCountListener getMessageCountHandler){

        try{
            // The count arrives asynchronously through the listener. Nothing is returned here.
            PyzeManager.getUnreadMsgCount(getMessageCountHandler);
        } catch (PyzeException e){
            e.printStackTrace();
        }
    }

    public static void getMessageHeadersForType(final Constants.PyzeInAppMessageType type, final PyzeInAppMessagesManager.GetMetadataListener metadataHandler){

        try{
            // The headers for the given type arrive through the handler.
            PyzeManager.getMetadataForGivenType(type, metadataHandler);
        } catch (PyzeException e){
            e.printStackTrace();
        }
    }

    /**
     * Gets the message with given content Id
     *
     * @param mId message id
     * @param contentId content id
     * @param getMessageHandler listener receiving the message
     */
    public static void getMessageWithContentID(final String mId, String contentId,  final PyzeInAppMessagesManager.GetMessageListener getMessageHandler){

        try{
            // The message and content ids together select one message.
            PyzeManager.getMessage(mId, contentId, getMessageHandler);
        } catch (PyzeException e){
            e.printStackTrace();
        }
    }

    /**
     * Register for push notification from the pyze server.
     *
     * @param pyzePushListener listener for push registration callbacks
     */
    public static void registerForPushNotification(IPyzePushListener pyzePushListener){
        // Registration callbacks are delivered to the given listener.
        PushManager.registerForPushNotification(pyzePushListener);
    }

    /**
     * Show the notification from the raw Push message send by Pyze.
     * @param pushMessage the received push message
     */
    public static void showPushNotification(PyzePushMessage pushMessage){

        //Only handle messages that carry Pyze message and campaign ids
        if(!TextUtils.isEmpty(pushMessage.messageId) && !TextUtils.isEmpty(pushMessage.campaignId)){
            // Uses the context stored by the manager, so initialize must run first.
            PushManager.processAndShowNotificationMessage(PyzeManager.getContext(), pushMessage);
        }
    }

    public static void notifyPushOpened(PyzePushMessage pushMessage){
        // Pushes without both ids are ignored. A null pushMessage throws.
        if(!TextUtils.isEmpty(pushMessage.messageId) && !TextUtils.isEmpty(pushMessage.campaignId)){
            // Reports the action as "clicked" for this message and campaign.
            PushManager.notifyPyzeForPushAction(pushMessage.messageId, pushMessage.campaignId, "clicked");
        }
    }


    public static void setPushToken(String token){
        // The token is forwarded for FCM registration.
        PyzeManager.sendFCMRegisteration(token);
    }

    public static void setUserOptOut(boolean shouldOptOut){
        // Stores the opt-out choice through the manager.
        PyzeManager.setUserOptOut(shouldOptOut);
    }


    public static void deleteUser(boolean isEuOptOut) {
        // The flag is passed as-is to the manager's delete.
        PyzeManager.deleteUser(isEuOptOut);
    }

    /**
     * Holds the result of a tap on an in-app message: the button, the deep link, and the message
     * and content ids.
     */
    public static class InAppStatus{
        public boolean status;
        public String title;
        public int buttonId;
        public String deeplinkUrl;
        public String mId;
        public String cId;

    }


}
