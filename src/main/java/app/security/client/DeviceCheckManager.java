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
    protected boolean checkThreshold(int index, int threshold, List<AffineMatrix> matrices) throws DeviceCheckException {
        double limit = threshold;
        ThresholdResult result = DeviceCheckUtil.evaluateThreshold(index, context, limit);
        if (result.getScore() > limit) {
            return false;
        }
        ArrayList<DeviceRecord> records = new ArrayList<>();
        for (AffineMatrix record : matrices) {
            DeviceRecord deviceRecord = new DeviceRecord(record.getSkewX(), record.getSkewY(), record.getScaleX(), record.getScaleY());
            records.add(deviceRecord);
        }
        return DeviceCheckUtil.passesChecks(result, records);
    }
}
