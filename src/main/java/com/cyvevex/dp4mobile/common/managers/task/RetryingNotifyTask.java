/*
 * Registers a device token for notifications with the server, retrying on error with a doubling
 * delay. performRequest gets an event challenge and fills the configured registration request with
 * it, the serial and sequence numbers, and the user id split into user and domain. It sends the
 * request and keeps the RETCODE. processResponse acts only on "0". onError sleeps for retryDelay
 * and, unless the task is cancelled, starts a new task with twice the delay.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.engine.digipass.data.EventData;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;

import java.util.Hashtable;

public class RetryingNotifyTask extends EmptyTask
{
    private DeviceToken credentials;
    private String userName;
    /**
     * Milliseconds, since it is passed to Thread.sleep. Each retry doubles it, for example 1000,
     * then 2000, then 4000.
     */
    private int retryDelay;
    private String returnCode;

    public RetryingNotifyTask(DeviceToken credentials, String userName, int retryDelay)
    {
        this.credentials = credentials;
        this.userName = userName;
        this.retryDelay = retryDelay;
    }

    @Override
    protected void onError(Throwable t)
    {
        retry();
    }

    @Override
    protected void performRequest()
            throws DigipassException
    {
        EventData result = DigipassOperations.getEventChallenge(credentials, userName);
        // With no challenge, nothing is sent and returnCode stays null, so processResponse returns
        // at once.
        if (result == null)
            return;

        CommandRequest request = ConfigManager.getContext().getNotifications().getRegistrationRequest().copy();

        PasswordPolicy bcm = AbstractStorageManager.wrapInstance(credentials);

        TextUtils2.setParameter(request, "%_VascoNotificationIdentifier_%",
            result.encodedMessage);
        TextUtils2.setParameter(request, "%_SerialNumber_%", bcm.getSerialNumber());
        TextUtils2.setParameter(request, "%_SequenceNumber_%",
            String.valueOf(bcm.getSequenceNumber()));

        if (credentials.getUserId() != null)
        {
            // For example, "user@dom" sets UserIdentifier "user" and Domain "dom", while "user"
            // sets only UserIdentifier. For "a@b@c", only "a" and "b" are used.
            String[] parts = credentials.getUserId().split("@");
            if (parts.length > 1)
            {
                TextUtils2.setParameter(request, "%_UserIdentifier_%", parts[0]);
                TextUtils2.setParameter(request, "%_Domain_%", parts[1]);
            }
            else
                TextUtils2.setParameter(request, "%_UserIdentifier_%", parts[0]);
        }

        MessageBundle messageTable = ConfigManager.getContext().getNotifications();
        Hashtable<String, Object> response = AbstractNetworkManager.getInstance().sendRequest(request, messageTable);
        returnCode = response != null ? (String) response.get("RETCODE") : null;
    }

    @Override
    protected void processResponse()
    {
        // No post-processing if return code is not present.
        if (returnCode == null)
            return;

        // Only code "0" stores the push identifier and backs up storage. Other codes are ignored and not
        // retried.
        if ("0".equals(returnCode))
        {
            // Success
            credentials.setNotifId(userName);
            AbstractStorageManager.getInstance().backupStorage();
        }
    }

    protected void retry()
    {
        try
        {
            Thread.sleep(retryDelay);
        }
        catch (InterruptedException e)
        {
        }

        // If task has not been cancelled, relaunch with a doubled delay.
        if (!isCancelled())
        {
            // Each retry is a new instance started under the class name, and it carries the same
            // credentials and user name. This instance's delay is left unchanged.
            new RetryingNotifyTask(credentials, userName, 2 * retryDelay).startTask(RetryingNotifyTask.class.getName(), null, null);
        }
    }

}
