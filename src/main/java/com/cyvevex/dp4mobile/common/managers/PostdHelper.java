/*
 * Manages the ";postd=" parameter of configured request URLs and the IVR settings that shape it.
 * isPostdPresent scans the output and validation URLs of the configured actions once and caches
 * whether any contains the marker, and applyIvrParams saves nothing unless it does. Settings are
 * stored as postd, pause and an enabled flag joined by "0". appendPostd reads them back to rewrite
 * a request's postd and pause parameters, or to cut the postd part off.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import app.config.parser.request.CommandRequest;
import app.config.parser.application.ServiceContext;
import app.config.parser.application.CryptoAction;
import app.config.parser.application.ValidationDetails;
import app.util.TextUtils2;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class PostdHelper {
    /**
     * postdScanned turns true after the first scan and is never reset, so later configuration
     * changes are not seen.
     */
    private static boolean postdFound = false;
    private static boolean postdScanned = false;

    public static boolean isPostdPresent() {
        if (!postdScanned) {
            List<CommandRequest> items = new ArrayList<>();
            List<Object> list = ConfigManager.getContext().getApplications().getActions();
            for (int i = 0; i < list.size(); i++) {
                Object cr = list.get(i);
                if (cr instanceof CryptoAction) {
                    ValidationDetails info = ((CryptoAction) cr).getOutputData();
                    if (info.isUrlEnabled()) {
                        items.add(info.getUrl());
                    }
                } else if (cr instanceof ServiceContext) {
                    ServiceContext context = (ServiceContext) cr;
                    if (context.getValidation().isUrlEnabled()) {
                        items.add(context.getValidation().getUrl());
                    }
                }
            }
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils2.hasParameter(items.get(i), ";postd=")) {
                    postdFound = true;
                    break;
                }
            }
            postdScanned = true;
        }
        return postdFound;
    }

    public static void applyIvrParams(Hashtable<String, Object> parameters) {
        if (!isPostdPresent()) {
            return;
        }
        // The values must be Strings for these casts; a missing key gives null, which can make
        // saveIvrSettings skip saving.
        String postd = (String) parameters.get("IVRPOSTD");
        String pause = (String) parameters.get("IVRPAUSE");
        String enabled = (String) parameters.get("IVRENABLED");
        saveIvrSettings(postd, pause, enabled);
    }

    public static void appendPostd(CommandRequest request) {
        String postd;
        String pause;
        if (TextUtils2.hasParameter(request, ";postd=")) {
            // Saved settings hold postd, pause and the enabled flag, separated by "0"
            String ivrSettings = AbstractStorageManager.getInstance().getStorage().getIvr();
            boolean ivrEnabled = true;
            // With nothing saved or no "0" in it, DataManager's prefix and suffix are used and IVR
            // stays enabled.
            if (b_2.e(ivrSettings) || ivrSettings.indexOf("0") == -1) {
                postd = DataManager.getInstance().getPrefix();
                pause = DataManager.getInstance().getSuffix();
            } else {
                // For example, "1200p0true" gives postd "120", pause "p" and enabled true. The
                // split is taken from the end, so postd may hold a "0", pause and the flag none.
                int pauseIndex = ivrSettings.lastIndexOf("0", ivrSettings.lastIndexOf("0") - 1);
                postd = ivrSettings.substring(0, pauseIndex);
                int index = ivrSettings.lastIndexOf("0");
                pause = ivrSettings.substring(pauseIndex + 1, index);
                ivrEnabled = "true".equals(ivrSettings.substring(index + 1));
            }
            // The URL and the body are both cut just before their first ";postd=", dropping it and
            // all that follows.
            if (!ivrEnabled) {
                String text = request.getUrl();
                int index = text.indexOf(";postd=");
                request.setValue(text.substring(0, index));
                String other = request.getBody();
                int otherIndex = other.indexOf(";postd=");
                request.setBody(other.substring(0, otherIndex));
                return;
            }
            // A postd equal to the bare marker, or a pause of exactly "p", leaves that parameter
            // as the request has it.
            if (!";postd=".equals(postd)) {
                TextUtils2.setParameter(request, ";postd=", postd);
            }
            if (!"p".equals(pause)) {
                TextUtils2.setParameter(request, "p", pause);
            }
        }
    }

    /**
     * Saving is skipped only when the flag is empty and postd or pause is empty too; otherwise
     * storage is written and backed up at once.
     */
    private static void saveIvrSettings(String postd, String pause, String enabled) {
        if (b_2.e(enabled) && (b_2.e(postd) || b_2.e(pause))) {
            return;
        }
        String ivrSettings = postd + "0" + pause + "0" + enabled;
        AbstractStorageManager.getInstance().getStorage().setIvr(ivrSettings);
        AbstractStorageManager.getInstance().backupStorage();
    }
}
