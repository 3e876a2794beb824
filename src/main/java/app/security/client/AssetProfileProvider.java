/*
 * Serves profile XML files, DP PLUS profile XML files and PEM certificates from the app's bundled
 * assets to the configuration layer, and builds a locale tag from the device default. install
 * stores a new instance in the inherited static instance field, so it has to run before anything
 * asks the base class for that instance. Each open or list method maps to one asset folder (cert,
 * xml or xmldpplus) and goes through two helpers that use the shared application AssetManager. Any
 * failure is rethrown as the checked exception the overridden methods declare, with a short
 * message and the original cause attached.
 */
package app.security.client;

import android.content.res.AssetManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

import app.core.client.base.errors.DigipassException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AssetProfileProvider extends ConfigManager {

    public static void install() {
        instance = new AssetProfileProvider();
    }

    @Override
    protected InputStream openCert(String name) throws DigipassException {
        try {
            String path = "cert/" + name;
            return openAsset(path);
        } catch (Exception exc) {
            throw new DigipassException("Unable to open the selected profile.", exc);
        }
    }

    @Override
    protected InputStream openProfile(String name) throws DigipassException {
        try {
            String path = "xml/" + name;
            return openAsset(path);
        } catch (Exception exc) {
            throw new DigipassException("Unable to open the selected profile.", exc);
        }
    }

    @Override
    protected InputStream openDpPlusProfile(String name) throws DigipassException {
        try {
            String path = "xmldpplus/" + name;
            return openAsset(path);
        } catch (Exception exc) {
            throw new DigipassException("Unable to open the selected DP PLUS profile.", exc);
        }
    }

    @Override
    protected List<String> listProfiles() throws DigipassException {
        try {
            return listFiles("xml", ".xml");
        } catch (Exception exc) {
            throw new DigipassException("Unable to parse the profile list.", exc);
        }
    }

    @Override
    protected List<String> listDpPlusProfiles() throws DigipassException {
        try {
            return listFiles("xmldpplus", ".xml");
        } catch (Exception exc) {
            throw new DigipassException("Unable to parse the DP PLUS profile list.", exc);
        }
    }

    @Override
    protected List<String> listCertificates() throws DigipassException {
        try {
            return listFiles("cert", ".pem");
        } catch (Exception exc) {
            throw new DigipassException("Unable to parse the certificate list.", exc);
        }
    }

    @Override
    public String getLocaleTag() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // The country is appended only when it has two or more characters. An empty country gives
        // just the language, for example "en", while "en" with "US" gives "en-US".
        if (country.length() > 1) {
            language += "-" + country;
        }
        return language;
    }

    /**
     * Returns only the direct entries of the asset folder whose names end with the suffix, in the
     * order AssetManager lists them. The match is case-sensitive, so "a.XML" is skipped when the
     * suffix is ".xml". An empty folder yields an empty list.
     */
    private List<String> listFiles(String key, String suffix) throws IOException {
        List<String> result = new ArrayList<>();
        AssetManager assets = DPMobileApplication.getAssetManager();
        String[] files = assets.list(key);
        for (String file : files) {
            if (!file.endsWith(suffix)) {
                continue;
            }
            result.add(file);
        }
        return result;
    }

    private InputStream openAsset(String path) throws IOException {
        AssetManager assets = DPMobileApplication.getAssetManager();
        return assets.open(path);
    }
}
