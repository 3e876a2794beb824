/*
 * Acts as the data manager that UI events and the library drive. Button clicks and dialog cancels
 * become commands, and the inherited refresh, run and start work is moved onto AsyncTask
 * background threads so the calling thread returns at once. It also answers platform questions
 * such as root status, camera presence, separators and the platform name, and it opens URLs in an
 * outside activity. A lock-guarded counter tracks active operations: tryAcquire admits a new
 * operation only when none is running, while incrementActive, releaseActive and resetActive change
 * the count directly.
 */
package app.security.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.cyvevex.digipass.mobile.android.core.ApplicationCallbacks;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import app.config.parser.request.CommandRequest;
import app.root.DetectionResult;
import app.root.RootDetector;
import app.core.client.base.errors.DigipassException;
import app.security.client.ui.CommandButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public class CommandDialogController extends DataManager implements View.OnClickListener,
        DialogInterface.OnCancelListener, ApplicationCallbacks {
    /**
     * Every method that reads or writes activeCount takes this lock first.
     */
    protected ReentrantLock stateLock = new ReentrantLock();
    /**
     * Number of operations counted as active; releaseActive never takes it below zero.
     */
    protected int activeCount = 0;

    public static void install() {
        instance = new CommandDialogController();
    }

    @Override
    public void refreshInBackground() {
        // The superclass refresh runs on a background thread, and this method returns before that
        // work finishes. The caller sees no result or exception from it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CommandDialogController.super.refreshInBackground();
                return null;
            }
        }.execute();
    }

    @Override
    public byte checkRootStatus() throws DigipassException {
        BufferedReader reader = null;
        try {
            // Reads the conf/signature asset line by line and joins the lines with no separator
            // before passing the text to RootDetector.check.
            AssetManager assets = DPMobileApplication.getCurrentActivity().getAssets();
            reader = new BufferedReader(new InputStreamReader(assets.open("conf/signature")));
            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            DetectionResult result = RootDetector.check(builder.toString());
            // Detector code 0 maps to status 1 and -4601 maps to status 2. Any other code is an
            // error, so -1, for example, throws with "error code: -1" in the message.
            switch (result.getCode()) {
                case 0:
                    return 1;
                case -4601:
                    return 2;
                default:
                    throw new DigipassException("An error occured during Root Detection, error code: "
                            + result.getCode());
            }
        } catch (DigipassException exc) {
            // Rethrown unchanged so that the detector-code error above is not wrapped again by the
            // generic handler below.
            throw exc;
        } catch (Exception exc) {
            throw new DigipassException("An error occured during Root Detection", exc);
        } finally {
            // The reader is closed on every path, including after an error in the try block.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exc2) {
                    throw new DigipassException("An error occured during Root Detection", exc2);
                }
            }
        }
    }

    @Override
    public String getListSeparator() {
        return ",";
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog starts a background refresh.
        refreshInBackground();
    }

    @Override
    public void onClick(View v) {
        // Only CommandButton views carry a command id, so clicks on any other view are ignored.
        if (!(v instanceof CommandButton)) {
            return;
        }
        int cmd = ((CommandButton) v).getCommandId();
        runCommand(cmd);
    }

    @Override
    public void incrementActive() {
        stateLock.lock();
        ++activeCount;
        stateLock.unlock();
    }

    @Override
    public boolean tryAcquire() {
        // The check and the increment happen while the lock is held once, so two callers can never
        // both see zero and both succeed.
        stateLock.lock();
        if (activeCount != 0) {
            stateLock.unlock();
            return false;
        }
        ++activeCount;
        stateLock.unlock();
        return true;
    }

    @Override
    public boolean hasCamera() {
        // Needs a current activity to be set at the time of the call.
        PackageManager manager = DPMobileApplication.getCurrentActivity().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void resetActive() {
        stateLock.lock();
        activeCount = 0;
        stateLock.unlock();
    }

    @Override
    public void runCommand(int command) {
        // The command travels as the task parameter and runs through the superclass on a
        // background thread. Any outcome stays inside the task.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                CommandDialogController.super.runCommand(params[0]);
                return null;
            }
        }.execute(command);
    }

    @Override
    public void startCommand(int command) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                CommandDialogController.super.startCommand(params[0]);
                return null;
            }
        }.execute(command);
    }

    @Override
    public void openUrl(CommandRequest request) throws DigipassException {
        try {
            // The URL is opened with ACTION_VIEW in a new task. A malformed URL, or no activity
            // able to handle it, is reported as the declared exception with the URL in the
            // message.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(request.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DPMobileApplication.getCurrentActivity().startActivity(intent);
        } catch (Exception exc) {
            throw new DigipassException("Unable to process the URL request. " + request.getUrl(), exc);
        }
    }

    @Override
    public String getSeparator() {
        return ",";
    }

    @Override
    public String getPlatformName() {
        return "dp4mob_android";
    }

    @Override
    public void releaseActive() {
        stateLock.lock();
        // This guard keeps the count from going negative when release is called more often than
        // acquire.
        if (activeCount > 0) {
            --activeCount;
        }
        stateLock.unlock();
    }
}
