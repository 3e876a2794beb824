package app.security.client;

import android.os.Build;

import com.cyvevex.dp4mobile.common.managers.AbstractScoringManager;

/**
 * The platform a risk score is made on: score 0 is Android (1 iOS, 2 Windows Phone, 3 BlackBerry,
 * as the profile's score generation weighs them), and its level the Android version, which the
 * profile's MinimumVersionAndroid pattern accepts or not.
 */
public class ScoringManager extends AbstractScoringManager {

    public static void install() {
        instance = new ScoringManager();
    }

    @Override
    public int getRiskScore() {
        return 0;
    }

    @Override
    public String getRiskLevel() {
        return Build.VERSION.RELEASE;
    }
}
