/*
 * Answers two device checks for the library by passing the stored Android context to
 * DeviceCheckUtil. checkDevice turns any exception into a failed check. checkThreshold first tests
 * a score against the accuracy limit, then converts each AffineMatrix zone into a DeviceRecord
 * built from its south, west, north and east values before the final pass test.
 */
package app.security.client;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.AbstractDeviceCheckManager;

import app.device.check.DeviceCheckException;
import app.device.check.DeviceCheckUtil;
import app.device.check.DeviceRecord;
import app.device.check.ThresholdResult;
import app.transform.AffineMatrix;

import java.util.ArrayList;
import java.util.List;

public class DeviceCheckManager extends AbstractDeviceCheckManager {

    private final Context context;

    public DeviceCheckManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new DeviceCheckManager(context);
    }

    @Override
    protected boolean checkDevice() {
        try {
            return DeviceCheckUtil.isDeviceSafe(context);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean checkThreshold(int timeout, int accuracy, List<AffineMatrix> zones) throws DeviceCheckException {
        double limit = accuracy;
        ThresholdResult result = DeviceCheckUtil.evaluateThreshold(timeout, context, limit);
        // A score above the limit fails at once, without looking at the zones. With accuracy 50, a
        // score of 50.5 returns false, while a score of exactly 50 goes on.
        if (result.getScore() > limit) {
            return false;
        }
        ArrayList<DeviceRecord> records = new ArrayList<>();
        // An empty zone list still reaches passesChecks, with an empty record list.
        for (AffineMatrix zone : zones) {
            DeviceRecord deviceRecord = new DeviceRecord(zone.getSouth(), zone.getWest(), zone.getNorth(), zone.getEast());
            records.add(deviceRecord);
        }
        return DeviceCheckUtil.passesChecks(result, records);
    }
}
