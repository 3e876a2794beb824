package app.config.parser;

import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.ActivationData;
import app.config.parser.activation.ExtraActivationData;
import app.config.parser.activation.ImageOutput;
import app.config.parser.activation.InstanceActivation;
import app.config.parser.activation.LicenseActivation;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.OfflineActivationData;
import app.config.parser.activation.OnlineActivationData;
import app.config.parser.activation.OnlineInstanceActivation;
import app.config.parser.activation.OnlinePostActivation;
import app.config.parser.activation.PostActivation;
import app.config.parser.activation.ResponseInput;
import app.config.parser.activation.ScreenContext;
import app.config.parser.application.Application;
import app.config.parser.application.CryptoAction;
import app.config.parser.application.InputField;
import app.config.parser.application.SecureChannelAction;
import app.config.parser.application.ServiceContext;
import app.config.parser.application.ValidationDetails;
import app.config.parser.common.OfflineHelp;
import app.config.parser.common.OnlineHelp;
import app.config.parser.common.Separator;
import app.config.parser.common.TextSeparator;
import app.config.parser.compatibility.ActivationResponse;
import app.config.parser.compatibility.BackwardCompatibility;
import app.config.parser.compatibility.DataField;
import app.config.parser.compatibility.SynchronizeTimeResponse;
import app.config.parser.general.CheckUpdate;
import app.config.parser.general.ExpirationSettings;
import app.config.parser.general.GeneralSettings;
import app.config.parser.general.Layout;
import app.transform.AffineMatrix;
import app.transform.MatrixHistory;
import app.config.parser.logo.Logo;
import app.screens.select.InstanceSelectScreen;
import app.screens.settings.SettingsState;
import app.config.parser.request.CommandRequest;
import app.screens.root.RootDetectionScreen;
import app.view.ViewParameters;
import app.screens.dialogs.AddInstanceScreen;
import app.screens.dialogs.BiometricFaceScreen;
import app.screens.dialogs.BiometricFingerprintScreen;
import app.screens.dialogs.ChangePasswordScreen;
import app.screens.dialogs.DeleteInstanceScreen;
import app.screens.dialogs.InstanceInfoScreen;
import app.screens.dialogs.LanguageScreen;
import app.screens.dialogs.OfflineTimeSyncScreen;
import app.screens.dialogs.OnlineTimeSyncScreen;
import app.screens.dialogs.ProviderInfoScreen;
import app.screens.dialogs.ReactivationProvider;
import app.screens.dialogs.RenameInstanceScreen;
import app.screens.dialogs.SettingsScreen;
import app.screens.dialogs.TokenDerivationScreen;
import app.config.parser.view.Color;
import app.config.parser.view.ColorWithAlpha;
import app.config.parser.model.MessageBundle;
import app.config.parser.model.Screen;
import app.config.parser.text.TextContent;
import app.config.parser.view.TextLayout;
import app.config.parser.view.TextList;
import app.config.parser.view.TextValue;
import app.errors.AppException;
import app.util.TextUtils2;
import xml.parser.impl.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides facility to parse the configuration file
 */
public class ConfigParser implements ConfigSource {

  // parser event types
  private static final int START_TAG = 2;
  /**
   * These codes are compared with XmlParser.getEventType() and must equal the values that parser
   * reports for start and end tags.
   */
  private static final int END_TAG = 3;

  // view entry types
  private static final int TYPE_BUTTONS = 0;
  private static final int TYPE_DYNAMICS = 1;
  private static final int TYPE_ERRORS = 2;
  private static final int TYPE_FIELDS = 3;
  private static final int TYPE_LABELS = 4;
  /**
   * The view entry types select both the section element name in readViewSection and the add
   * method in readMessageEntry. TYPE_MENU_ITEM has no section element.
   */
  private static final int TYPE_MENU_ITEM = 5;

  /**
   * Parses config data
   * @param is a source of config data
   * @return app configuration
   * @throws AppException thrown in case anything unexpected occurred
   */
  public static AppConfig parse(InputStream is) throws AppException {
    AppConfig ret = new AppConfig();

    // The layout tables are static and are replaced at the start of every call. They collect class
    // definitions and class references across the whole document, so one parse owns them from here
    // until it returns.
    textLayouts = new Hashtable<String, TextLayout>();
    layoutReferences = new Hashtable<String, List<TextLayout>>();

    try {
      XmlParser parser = new XmlParser();
      parser.setInput(is, "UTF-8");

      // This must run first. It advances past the first two start tags and reads the config
      // attributes from the second one, and the loop below continues from that position.
      readGeneral(parser, ret);

      int type;
      // Dispatches on top-level start tags until the closing root element. An unknown tag is
      // stepped over one event at a time, so its children are visited as well, and a nested child
      // with one of the names below would still be dispatched.
      do {
        parser.next();
        type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("RootDetection".equals(name)) {
            readRootDetection(parser, ret.getRootDetection());
          } else if ("EULA".equals(name)) {
            readLogo(parser, ret.getEula());
          } else if ("MultiInstance".equals(name)) {
            readInstanceSelectScreen(parser, ret.getMultiInstance());
          } else if ("Activations".equals(name)) {
            readActivations(parser, ret.getActivations());
          } else if ("Applications".equals(name)) {
            readApplication(parser, ret.getApplications());
          } else if ("Notifications".equals(name)) {
            readNotifications(parser, ret.getNotifications());
          } else if ("Settings".equals(name)) {
            readSettings(parser, ret.getSettings());
          } else if ("General".equals(name)) {
            // General settings are pushed only into items already parsed. Activations,
            // applications, notifications and settings that appear after the General tag are not
            // passed through applyGeneral by readGeneralSection.
            readGeneralSection(parser, ret);
          } else if ("BackwardCompatibility".equals(name)) {
            readBackwardCompatibility(parser, ret.getBackwardCompatibility());
          }

        }
      } while (type != END_TAG || !"DIGIPASS".equals(parser.getName()));

      // This runs only after the root has closed, because an element may name a class before the
      // TextLayouts element that defines it has been read. References to classes that are never
      // defined are left unapplied.
      applyLayoutReferences();

      return ret;
    } catch (Exception e) {
      // Any runtime failure below ends up here as AppException, carrying the original message and
      // cause. Examples are a non-numeric number, a color shorter than six characters, or a null
      // key in the layout table.
      throw new AppException("Unable to parse the XML file: " + e.getMessage(), e);
    }
  }

  /**
   * Reads general section of the file
   * @param parser XML parser
   * @param config destination app config instance
   */
  private static void readGeneral(XmlParser parser, AppConfig config) {
    // skip the two outer root elements
    readRootName(parser);
    readRootName(parser);

    // Attributes come from the second start tag reached by readGeneral. Unknown names are ignored.
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("locale".equals(name)) {
        config.setLocale(value);
      } else if ("name".equals(name)) {
        config.setName(value);
      } else if ("icon".equals(name)) {
        config.setIcon(value);
      }
    }
  }

  /**
   * Reads multi-device activation section of the file
   * @param parser XML parser
   * @param parent parent activation
   */
  private static void readMultiDeviceActivation(XmlParser parser, ActivationBase parent) {
    MultiDeviceActivation res = new MultiDeviceActivation();

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i);
      String value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("MenuItem".equals(name)) {
            readTextValue(parser, res.getMenuItem());
          } else if ("LicenseActivation".equals(name)) {
            // Each sub-part is applied to the parent before its tag is read, the same order used
            // in readStandardActivation.
            res.getLicenseActivation().applyTo(parent);
            readLicenseActivation(parser, res.getLicenseActivation());
          } else if ("InstanceActivation".equals(name)) {
            res.getInstanceActivation().applyTo(parent);
            readInstanceActivation(parser, res.getInstanceActivation());
          } else if ("ExtraActivationData".equals(name)) {
            res.getExtraActivation().applyTo(parent);
            readExtraActivationData(parser, res.getExtraActivation());
          } else if ("PostActivation".equals(name)) {
            // Post activation is enabled only by the presence of this tag.
            res.setPostActivationEnabled(true);
            res.getPostActivation().applyTo(parent);
            readPostActivation(parser, res.getPostActivation());
          } else if ("View".equals(name)) {
            // the device code screen's texts
            readView(parser, res);
          }
        }
        if (type == END_TAG && "MultiDeviceActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }

    // The item is added after reading, also for a self-closing tag, so the item list follows
    // document order.
    parent.getItems().add(res);
  }

  /**
   * Reads online help section of the file
   * @param parser XML parser
   * @param parent parent activation
   */
  private static void readOnlineHelp(XmlParser parser, ActivationBase parent) {
    OnlineHelp res = new OnlineHelp();

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("MenuItem".equals(name)) {
            readTextValue(parser, res.getMenuItem());
          } else if ("URL".equals(name)) {
            readCommandRequest(parser, res.getUrl());
          }
        }
        if (type == END_TAG && "OnlineHelp".equals(parser.getName())) {
          break;
        }
      } while (true);
    }

    parent.getItems().add(res);
  }

  /**
   * Reads single-device activation section of the file
   * @param parser XML parser
   * @param parent parent activation
   */
  private static void readStandardActivation(XmlParser parser, ActivationBase parent) {
    ScreenContext res = new ScreenContext();

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i);
      String value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("MenuItem".equals(name)) {
            readTextValue(parser, res.getMenuItem());
          } else if ("ActivationData".equals(name)) {
            res.getActivationData().applyTo(parent);
            readActivationData(parser, res.getActivationData());
          } else if ("ExtraActivationData".equals(name)) {
            res.getExtraActivation().applyTo(parent);
            readExtraActivationData(parser, res.getExtraActivation());
          } else if ("PostActivation".equals(name)) {
            res.getPostActivation().applyTo(parent);
            res.setPostActivationEnabled(true);
            readPostActivation(parser, res.getPostActivation());
          }
        }

        if (type == END_TAG && "StandardActivation".equals(parser.getName())) {
          break;
        }
      } while (true);

    }

    // As with multi-device activation, the item is added even when the tag is self-closing.
    parent.getItems().add(res);
  }

  /**
   * Reads transaction signing action of an application
   * @param parser XML parser
   * @param parent parent application
   */
  private static void readTransactionSigningAction(XmlParser parser, Application parent) {
    ServiceContext res = new ServiceContext();
    res.applyTo(parent);

    readTransactionSigning(parser, res);
    // The stored index is the position the action is about to take. With two actions already
    // present it is 2. A later signing action overwrites the index with its own position.
    parent.setTransactionSigningIndex(parent.getActions().size());
    parent.getActions().add(res);
  }

  /**
   * Reads biometric face section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readBiometricFace(XmlParser parser, SettingsScreen parent) {
    BiometricFaceScreen res = new BiometricFaceScreen();
    readViewIfPresent(parser, res);

    // The index is the position the screen is about to take in getScreens(), so it must be set
    // before add. If the tag repeats, the last position wins. Every per-screen reader below
    // follows this rule.
    parent.setBiometricFaceIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads biometric fingerprint section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readBiometricFingerprint(XmlParser parser, SettingsScreen parent) {
    BiometricFingerprintScreen res = new BiometricFingerprintScreen();
    readViewIfPresent(parser, res);

    parent.setBiometricFingerprintIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads language selection section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readLanguage(XmlParser parser, SettingsScreen parent) {
    LanguageScreen res = new LanguageScreen();
    readViewIfPresent(parser, res);

    parent.setLanguageIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads settings list section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readSettingsList(XmlParser parser, SettingsScreen parent) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("ChangePassword".equals(name)) {
          readChangePassword(parser, parent);
        } else if ("Reactivation".equals(name)) {
          readReactivation(parser, parent);
        } else if ("OnlineSynchronization".equals(name)) {
          readOnlineTime(parser, parent);
        } else if ("OfflineSynchronization".equals(name)) {
          readOfflineTime(parser, parent);
        } else if ("DigipassInfo".equals(name)) {
          readInstanceInfo(parser, parent);
        } else if ("ProviderInfo".equals(name)) {
          readProviderInfo(parser, parent);
        } else if ("RenameInstance".equals(name)) {
          readRenameInstance(parser, parent);
        } else if ("DeleteInstance".equals(name)) {
          readDeleteInstance(parser, parent);
        } else if ("LanguageSelection".equals(name)) {
          readLanguage(parser, parent);
        } else if ("RegenerateDerivationCode".equals(name)) {
          readRegenerateDerivation(parser, parent);
        } else if ("ActivateBiometricSensor".equals(name)) {
          readBiometricSensors(parser, parent);
        } else if ("AddInstance".equals(name)) {
          readAddInstance(parser, parent);
        } else if ("TextSeparator".equals(name)) {
          // Text separators and offline help join the screen list without setting any index, so
          // they shift the positions that later screens record.
          TextSeparator res = new TextSeparator();
          readTextSeparator(parser, res);

          parent.getScreens().add(res);
        } else if ("OfflineHelp".equals(name)) {
          OfflineHelp res = new OfflineHelp();
          readOfflineHelp(parser, res);

          parent.getScreens().add(res);
        }
      }
      if (type == END_TAG && "SettingsList".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads offline time synchronization section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readOfflineTime(XmlParser parser, SettingsScreen parent) {
    OfflineTimeSyncScreen res = new OfflineTimeSyncScreen();
    readViewIfPresent(parser, res);

    parent.setOfflineTimeIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads online time synchronization section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readOnlineTime(XmlParser parser, SettingsScreen parent) {
    OnlineTimeSyncScreen res = new OnlineTimeSyncScreen();

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("URL".equals(name)) {
          readCommandRequest(parser, res.getSyncRequest());
        } else if ("View".equals(name)) {
          readView(parser, res);
        }
      }
      if (type == END_TAG && "OnlineSynchronization".equals(parser.getName())) {
        break;
      }
    } while (true);

    parent.setOnlineTimeIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads provider info section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readProviderInfo(XmlParser parser, SettingsScreen parent) {
    ProviderInfoScreen res = new ProviderInfoScreen();
    readViewIfPresent(parser, res);

    parent.setProviderIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads reactivation section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readReactivation(XmlParser parser, SettingsScreen parent) {
    ReactivationProvider res = new ReactivationProvider();

    // The reactivation request is read from the event after the opening tag, and only when the tag
    // has content. The index is recorded either way.
    if (!parser.isEmpty() && hasNestedContent(parser)) {
      readCommandRequest(parser, res.getRequest());
    }

    // setReactivationIndex receives this screen's position, following the same rule as the other
    // per-screen indexes.
    parent.setReactivationIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads token and token derivation section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readRegenerateDerivation(XmlParser parser, SettingsScreen parent) {
    TokenDerivationScreen res = new TokenDerivationScreen();

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("OutputData".equals(name)) {
          readImageOutput(parser, res.getDerivation());
        } else if ("View".equals(name)) {
          readView(parser, res);
        }
      }
      if (type == END_TAG && "RegenerateDerivationCode".equals(parser.getName())) {
        break;
      }
    } while (true);

    parent.setTokenIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads rename instance section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readRenameInstance(XmlParser parser, SettingsScreen parent) {
    RenameInstanceScreen res = new RenameInstanceScreen();
    readViewIfPresent(parser, res);

    parent.setRenameIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads iOS version limitation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readMinimumVersionIOS(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setIosVersionWeight(Double.parseDouble(value));
      } else if ("version".equals(name)) {
        res.setIosMinimumVersion(value);
      }
    }
  }

  /**
   * Reads windows phone version limitation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readMinimumVersionWindowsPhone(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setWindowsPhoneVersionWeight(Double.parseDouble(value));
      } else if ("version".equals(name)) {
        res.setWindowsPhoneMinimumVersion(value);
      }
    }
  }

  /**
   * Reads password protected section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readPasswordProtected(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setPasswordProtectedWeight(Double.parseDouble(value));
      }
    }
  }

  /**
   * Reads rooting status section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readRootingStatus(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setRootingStatusWeight(Double.parseDouble(value));
      }
    }
  }

  /**
   * Reads instance info section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readInstanceInfo(XmlParser parser, SettingsScreen parent) {
    InstanceInfoScreen res = new InstanceInfoScreen();
    readViewIfPresent(parser, res);

    parent.setInfoIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads blackberry OS version limitation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readMinimumVersionBlackBerry(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setBlackBerryVersionWeight(Double.parseDouble(value));
      } else if ("version".equals(name)) {
        res.setBlackBerryMinimumVersion(value);
      }
    }
  }

  /**
   * Reads activations list section of the file
   * @param parser XML parser
   * @param parent parent activation
   */
  private static void readActivationsList(XmlParser parser, ActivationBase parent) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("MultiDeviceActivation".equals(name)) {
          readMultiDeviceActivation(parser, parent);
        } else if ("StandardActivation".equals(name)) {
          readStandardActivation(parser, parent);
        } else if ("OnlineHelp".equals(name)) {
          readOnlineHelp(parser, parent);
        } else if ("TextSeparator".equals(name)) {
          // Like the settings list, plain separators and help entries occupy item positions in
          // document order.
          TextSeparator res = new TextSeparator();
          readTextSeparator(parser, res);

          parent.getItems().add(res);
        } else if ("OfflineHelp".equals(name)) {
          OfflineHelp res = new OfflineHelp();
          readOfflineHelp(parser, res);

          parent.getItems().add(res);
        }
      }

      if (type == END_TAG && "ActivationsList".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads transaction signing section of the file
   * @param parser XML parser
   * @param res destination service
   */
  private static void readTransactionSigning(XmlParser parser, ServiceContext res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      } else if ("authenticationCryptoAppIndex".equals(name)) {
        res.setAuthenticationCryptoAppIndex(Integer.parseInt(value));
      } else if ("signatureCryptoAppIndex".equals(name)) {
        res.setSignatureCryptoAppIndex(Integer.parseInt(value));
      } else if ("displayPopup".equals(name)) {
        res.setDisplayPopup(parseBoolean(value));
      } else if ("generateResponseWithScoreForAuthentication".equals(name)) {
        res.setGenerateResponseWithScoreForAuthentication(parseBoolean(value));
      } else if ("generateResponseWithScoreForSignature".equals(name)) {
        res.setGenerateResponseWithScoreForSignature(parseBoolean(value));
      } else if ("secureChannelTransaction".equals(name)) {
        res.setSecureChannelTransaction(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("TransactionList".equals(name)) {
            readTransactionList(parser, res);
          } else if ("TransactionValidation".equals(name)) {
            readTransactionValidation(parser, res);
          } else if ("TransactionRejection".equals(name)) {
            readTransactionRejection(parser, res);
          } else if ("View".equals(name)) {
            readView(parser, res);
          } else if ("URL".equals(name)) {
            // the pending list's request
            readCommandRequest(parser, res.getOtpCommand());
          }
        }

        if (type == END_TAG && "TransactionDataSigningAction".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads user category section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readUserCategory(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("threshold".equals(name)) {
        // threshold and weight values here and in the category readers are parsed as decimals. A
        // non-numeric value throws NumberFormatException, which parse wraps.
        res.setUserThreshold(Double.parseDouble(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("PasswordProtected".equals(name)) {
          readPasswordProtected(parser, res);
        } else if ("BiometryProtected".equals(name)) {
          readBiometryProtected(parser, res);
        }
      }

      if (type == END_TAG && "UserCategory".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads notification transaction signing section of the file
   * @param parser XML parser
   * @param parent settings state
   */
  private static void readNotificationTransactionSigning(XmlParser parser, SettingsState parent) {
    ServiceContext res = new ServiceContext();
    res.applyTo(parent);

    readTransactionSigning(parser, res);
    parent.getScreens().add(res);
  }

  /**
   * Reads notifications list section of the file
   * @param parser XML parser
   * @param parent settings state
   */
  private static void readNotificationsList(XmlParser parser, SettingsState parent) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("TransactionDataSigningAction".equals(name)) {
          readNotificationTransactionSigning(parser, parent);
        }

        if ("SecureChannelAction".equals(name)) {
          readNotificationSecureChannel(parser, parent);
        }
      }

      if (type == END_TAG && "NotificationsList".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads separator section of the file
   * @param parser XML parser
   * @param parent parent application
   */
  private static void readSeparator(XmlParser parser, Application parent) {
    Separator res = new Separator();
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("color".equals(name)) {
        parseColor(value, res.getColor());
      } else if ("alpha".equals(name)) {
        // Alpha is also hexadecimal: 80 gives 128 and FF gives 255. parseColor never touches
        // alpha, so color and alpha may appear in either order.
        res.getColor().setAlpha(Integer.parseInt(value, 16));
      }
    }

    parent.getActions().add(res);
  }

  /**
   * Reads notifications section of the file
   * @param parser XML parser
   * @param parent parent settings state
   */
  private static void readNotifications(XmlParser parser, SettingsState parent) {
    // The presence of the Notifications tag enables notifications even when it has no children.
    parent.setEnabled(true);

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("View".equals(name)) {
          readView(parser, parent);
        } else if ("NotificationRegistration".equals(name)) {
          readNotificationRegistration(parser, parent);
        } else if ("NotificationsList".equals(name)) {
          readNotificationsList(parser, parent);
        }
      }

      if (type == END_TAG && "Notifications".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads root detection section of the file
   * @param parser XML parser
   * @param res destination screen
   */
  private static void readRootDetection(XmlParser parser, RootDetectionScreen res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("policy".equals(name)) {
        res.setPolicy(value);
      }
    }

    readViewIfPresent(parser, res);
  }

  /**
   * Reads actions list section of the file
   * @param parser XML parser
   * @param parent parent application
   */
  private static void readActionsList(XmlParser parser, Application parent) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("launchAtStartup".equals(name)) {
        parent.setLaunchAtStartup(value);
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("Action".equals(name)) {
          readAction(parser, parent);
        } else if ("TransactionDataSigningAction".equals(name)) {
          readTransactionSigningAction(parser, parent);
        } else if ("SecureChannelAction".equals(name)) {
          readSecureChannelAction(parser, parent);
        } else if ("Separator".equals(name)) {
          readSeparator(parser, parent);
        } else if ("TextSeparator".equals(name)) {
          TextSeparator res = new TextSeparator();
          readTextSeparator(parser, res);

          parent.getActions().add(res);
        } else if ("OfflineHelp".equals(name)) {
          OfflineHelp res = new OfflineHelp();
          readOfflineHelp(parser, res);

          parent.getActions().add(res);
        }
      }
      if (type == END_TAG && "ActionsList".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads logo section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readLogo(XmlParser parser, Logo res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("enabled".equals(name)) {
        res.setEnabled(parseBoolean(value));
      } else if ("fileName".equals(name)) {
        res.setFileName(value);
      } else if ("class".equals(name)) {
        // The class is only recorded here. The layout is applied once the whole document has been
        // read.
        registerLayout(value, res.getLayout());
      }
    }

    readViewIfPresent(parser, res);
  }

  /**
   * Reads platform category section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readPlatformCategory(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("threshold".equals(name)) {
        res.setPlatformThreshold(Double.parseDouble(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("RootingStatus".equals(name)) {
          readRootingStatus(parser, res);
        } else if ("MinimumVersionAndroid".equals(name)) {
          readMinimumVersionAndroid(parser, res);
        } else if ("MinimumVersionIOS".equals(name)) {
          readMinimumVersionIOS(parser, res);
        } else if ("MinimumVersionBlackBerryNative".equals(name)) {
          readMinimumVersionBlackBerry(parser, res);
        } else if ("MinimumVersionWindowsPhone".equals(name)) {
          readMinimumVersionWindowsPhone(parser, res);
        }
      }

      if (type == END_TAG && "PlatformCategory".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads delete instance section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readDeleteInstance(XmlParser parser, SettingsScreen parent) {
    DeleteInstanceScreen res = new DeleteInstanceScreen();
    readViewIfPresent(parser, res);

    parent.setDeleteIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads action section of the file
   * @param parser XML parser
   * @param parent parent application
   */
  private static void readAction(XmlParser parser, Application parent) {
    CryptoAction res = new CryptoAction();
    res.applyTo(parent);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      } else if ("cryptoAppIndex".equals(name)) {
        // Crypto app use is enabled only when an index is given. A non-numeric index throws
        // NumberFormatException.
        res.setCryptoAppEnabled(true);
        res.setCryptoAppIndex(Integer.parseInt(value));
      } else if ("generateResponseWithScore".equals(name)) {
        res.setGenerateResponseWithScore(parseBoolean(value));
      } else if ("actionTrigger".equals(name)) {
        res.setActionTrigger(parseActionTrigger(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("InputData".equals(name)) {
            readInputData(parser, res);
          } else if ("OutputData".equals(name)) {
            readValidationDetails(parser, res.getOutputData());
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "Action".equals(parser.getName())) {
          break;
        }
      } while (true);
    }

    parent.getActions().add(res);
  }

  /**
   * Reads secure channel section of a notification
   * @param parser XML parser
   * @param parent parent settings state
   */
  private static void readNotificationSecureChannel(XmlParser parser, SettingsState parent) {
    SecureChannelAction res = new SecureChannelAction();
    res.applyTo(parent);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("View".equals(name)) {
            readView(parser, res);
          } else if ("SecureChannelValidation".equals(name)) {
            readSecureChannelValidationUrl(parser, res);
          } else if ("SecureChannelDetails".equals(name)) {
            readSecureChannelDetails(parser, res);
          } else if ("SecureChannelRejection".equals(name)) {
            readSecureChannelRejection(parser, res);
          }
        }

        if (type == END_TAG && "SecureChannelAction".equals(parser.getName())) {
          break;
        }
      } while (true);
    }

    parent.getScreens().add(res);
  }

  /**
   * Reads android version limitation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readMinimumVersionAndroid(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("weight".equals(name)) {
        res.setAndroidVersionWeight(Double.parseDouble(value));
      } else if ("version".equals(name)) {
        res.setAndroidMinimumVersion(value);
      }
    }
  }

  /**
   * Reads multi-instance selection section of the file
   * @param parser XML parser
   * @param res destination screen
   */
  private static void readInstanceSelectScreen(XmlParser parser, InstanceSelectScreen res) {
    readScreenBase(parser, res);
  }

  /**
   * Reads activations section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readActivations(XmlParser parser, ActivationBase res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("staticVector".equals(name)) {
        res.setStaticVector(value);
      } else if ("splitPasswordInput".equals(name)) {
        res.setSplitPasswordInput(parseBoolean(value));
      } else if ("useUserIdentifier".equals(name)) {
        res.setUseUserIdentifier(parseBoolean(value));
      } else if ("replaceInstance".equals(name)) {
        res.setReplaceInstance(parseBoolean(value));
      } else if ("activationIdForSecureChannelAction".equals(name)) {
        res.setActivationIdForSecureChannelAction(value);
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("View".equals(name)) {
          readView(parser, res);
        } else if ("ActivationsList".equals(name)) {
          readActivationsList(parser, res);
        }
      }

      if (type == END_TAG && "Activations".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads secure channel validation url section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readSecureChannelValidationUrl(XmlParser parser, SecureChannelAction res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("URL".equals(name)) {
            // A fresh request is created for each URL child, so a later URL replaces the earlier
            // one rather than merging into it.
            res.setValidationUrl(new CommandRequest());
            readCommandRequest(parser, res.getValidationUrl());
          }
        }
        if (type == END_TAG && "SecureChannelValidation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads secure channel section of the file
   * @param parser XML parser
   * @param parent parent application
   */
  private static void readSecureChannelAction(XmlParser parser, Application parent) {
    SecureChannelAction res = new SecureChannelAction();
    res.applyTo(parent);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("id".equals(name)) {
        res.setId(value);
      } else if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      } else if ("responsePattern".equals(name)) {
        // The pattern counts as enabled whenever the attribute exists, even when its value is
        // empty.
        res.setResponsePatternEnabled(true);
        res.setResponsePattern(value);
      } else if ("timeout".equals(name)) {
        // timeout must be an integer; a non-numeric value throws NumberFormatException.
        res.setTimeout(Integer.parseInt(value));
      } else if ("generateResponseWithScore".equals(name)) {
        res.setGenerateResponseWithScore(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("SecureChannelValidation".equals(name)) {
            // Within an application action, SecureChannelValidation goes to
            // readSecureChannelInternal, which fills the existing validation URL. In notifications
            // the same tag name goes to readSecureChannelValidationUrl instead.
            readSecureChannelInternal(parser, res);
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "SecureChannelAction".equals(parser.getName())) {
          break;
        }
      } while (true);
    }

    parent.getActions().add(res);
  }

  /**
   * Reads secure channel rejection section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readSecureChannelRejection(XmlParser parser, SecureChannelAction res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("URL".equals(name)) {
            // A fresh request is created for each URL child, so the last URL wins.
            res.setRejectionUrl(new CommandRequest());
            readCommandRequest(parser, res.getRejectionUrl());
          }
        }
        if (type == END_TAG && "SecureChannelRejection".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads license activation section of the file
   * @param parser XML parser
   * @param res destination license activation
   */
  private static void readLicenseActivation(XmlParser parser, LicenseActivation res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("useActivationPassword".equals(name)) {
        res.setUseActivationPassword(parseBoolean(value));
      } else if ("checksumOnActivationPassword".equals(name)) {
        res.setChecksumOnActivationPassword(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();

          if ("OnlineLicenseActivation".equals(name)) {
            // The online flag follows whichever of the two child tags comes last. Both sub-objects
            // keep whatever was read into them.
            res.setOnline(true);
            readOnlineLicenseActivation(parser, res.getOnlineLicense());
          } else if ("OfflineLicenseActivation".equals(name)) {
            res.setOnline(false);
            readImageOutput(parser, res.getOfflineLicense());
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "LicenseActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads transaction validation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTransactionValidation(XmlParser parser, ServiceContext res) {
    // Validation details are read from the first child start tag, not from TransactionValidation
    // itself.
    readRootName(parser);
    readValidationDetails(parser, res.getValidation());
  }

  /**
   * Reads biometric sensors section of the file
   * @param parser XML parser
   * @param parent parent screen
   */
  private static void readBiometricSensors(XmlParser parser, SettingsScreen parent) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("FingerprintRecognition".equals(name)) {
            readBiometricFingerprint(parser, parent);
          } else if ("FaceRecognition".equals(name)) {
            readBiometricFace(parser, parent);
          }
        }

        if (type == END_TAG && "ActivateBiometricSensor".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads transaction rejection section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTransactionRejection(XmlParser parser, ServiceContext res) {
    // Steps one event past the opening tag. readView then takes its attributes from that event
    // and, unless that event is self-closing, reads until a closing View tag.
    parser.next();

    // Rejection is enabled by the presence of the tag, whatever it contains.
    res.setRejectionEnabled(true);
    readView(parser, res.getRejection());
  }

  /**
   * Reads settings section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readSettings(XmlParser parser, SettingsScreen res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("iconInTopBar".equals(name)) {
        res.setEnabled(parseBoolean(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("View".equals(name)) {
          readView(parser, res);
        } else if ("SettingsList".equals(name)) {
          readSettingsList(parser, res);
        }
      }

      if (type == END_TAG && "Settings".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads context category section and its inner geolocation position section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readContextCategory(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("threshold".equals(name)) {
        res.setContextThreshold(Double.parseDouble(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("GeolocationAuthorizedPosition".equals(name)) {
          readGeolocationPosition(parser, res);
        }
      }

      if (type == END_TAG && "ContextCategory".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads online activation by authorization code section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOnlineLicenseActivation(XmlParser parser, OnlineActivationData res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("useRegistrationIdentifier".equals(name)) {
        res.setUseRegistrationIdentifier(parseBoolean(value));
      } else if ("useAuthorizationCode".equals(name)) {
        res.setUseAuthorizationCode(parseBoolean(value));
      } else if ("checksumOnAuthorizationCode".equals(name)) {
        res.setChecksumOnAuthorizationCode(parseBoolean(value));
      } else if ("inputType".equals(name)) {
        res.setInputType(parseInputType(value));
      } else if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("URL".equals(name)) {
            readCommandRequest(parser, res.getUrl());
          }
        }

        if (type == END_TAG && "OnlineLicenseActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads secure channel internal validation tag
   * @param parser XML parser
   * @param res destination secure channel action
   */
  private static void readSecureChannelInternal(XmlParser parser, SecureChannelAction res) {
    // This is marked before the attributes are read, so internal validation is set even without an
    // internalValidation attribute. That attribute sets only the separate enabled flag.
    res.setInternalValidation(true);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("internalValidation".equals(name)) {
        res.setInternalValidationEnabled(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("URL".equals(name)) {
            readCommandRequest(parser, res.getValidationUrl());
          }
        }

        if (type == END_TAG && "SecureChannelValidation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads biometry protected section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readBiometryProtected(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("weight".equals(name)) {
        res.setBiometryProtectedWeight(Double.parseDouble(value));
      }
    }
  }

  /**
   * Reads layout notification section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readNotificationImage(XmlParser parser, Layout res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("image".equals(name)) {
        res.setImage(value);
      }
    }
  }

  /**
   * Reads authorized zones section of the file
   * @param parser XML parser
   * @param parent parent geolocation settings
   */
  private static void readAuthorizedZones(XmlParser parser, MatrixHistory parent) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("AuthorizedZone".equals(name)) {
          // One zone is created per AuthorizedZone and appended in document order. A missing
          // side attribute leaves that field at the zone's initial value.
          AffineMatrix zone = new AffineMatrix();

          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i), value = parser.getAttributeValue(i);
            if ("north".equals(attrName)) {
              zone.setNorth(Double.parseDouble(value));
            } else if ("west".equals(attrName)) {
              zone.setWest(Double.parseDouble(value));
            } else if ("south".equals(attrName)) {
              zone.setSouth(Double.parseDouble(value));
            } else if ("east".equals(attrName)) {
              zone.setEast(Double.parseDouble(value));
            }
          }

          parent.getZones().add(zone);
        }
      }

      if (type == END_TAG && "AuthorizedZones".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads checksum v1 section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readChecksumV1(XmlParser parser, BackwardCompatibility res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("enabled".equals(name)) {
        res.setChecksumEnabled(parseBoolean(value));
      }
    }
  }

  /**
   * Reads change password section of the file
   * @param parser XML parser
   * @param parent parent settings screen
   */
  private static void readChangePassword(XmlParser parser, SettingsScreen parent) {
    ChangePasswordScreen res = new ChangePasswordScreen();
    readViewIfPresent(parser, res);

    parent.setChangePasswordIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads geolocation position section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readGeolocationPosition(XmlParser parser, ViewParameters res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("weight".equals(name)) {
        res.setGeolocationPositionWeight(Double.parseDouble(value));
      }
    }
  }

  /**
   * Reads image output section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readImageOutput(XmlParser parser, ImageOutput res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      }
    }
  }

  /**
   * Reads text layouts section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTextLayouts(XmlParser parser, Layout res) {
    // Class names are collected first and resolved only after the children have been read, because
    // the layouts they name are defined inside this element.
    String title = null, editTextHint = null, button = null, iOSNavigationButton = null;
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("titleClass".equals(name)) {
        title = value;
      } else if ("editTextHintClass".equals(name)) {
        editTextHint = value;
      } else if ("buttonClass".equals(name)) {
        button = value;
      } else if ("iOSNavigationButtonClass".equals(name)) {
        iOSNavigationButton = value;
      }
    }

    int type;
    do {
      parser.next();
      type = parser.getEventType();
      if (type == START_TAG) {
        // Every child start tag is taken as a layout, whatever its own name.
        TextLayout layout = new TextLayout();
        String id = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
          String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
          if ("class".equals(name)) {
            id = value;
          } else if ("font".equals(name)) {
            layout.setFont(value);
          } else if ("size".equals(name)) {
            layout.setSize(Integer.parseInt(value));
          } else if ("bold".equals(name)) {
            layout.setBold(parseBoolean(value));
          } else if ("italic".equals(name)) {
            layout.setItalic(parseBoolean(value));
          } else if ("underline".equals(name)) {
            layout.setUnderline(parseBoolean(value));
          } else if ("align".equals(name)) {
            // left maps to 4, right maps to 8, and every other value, including a misspelling,
            // maps to 1.
            if ("left".equals(value)) {
              layout.setAlign(4);
            } else if ("right".equals(value)) {
              layout.setAlign(8);
            } else {
              layout.setAlign(1);
            }
          } else if ("color".equals(name)) {
            parseColor(value, layout.getColor());
          }
        }

        // The layout is stored under its class name, and a later child with the same class
        // replaces the earlier one. A child without a class attribute gives a null key, which
        // Hashtable rejects with NullPointerException.
        textLayouts.put(id, layout);
      }
    } while (type != END_TAG || !"TextLayouts".equals(parser.getName()));

    // attach layouts
    if (title != null) {
      // Lookups use the shared table, so they also see layouts from an earlier TextLayouts
      // element. A class defined nowhere resolves to null and is set as null.
      res.setTitleLayout(textLayouts.get(title));
    }
    if (editTextHint != null) {
      res.setEditTextLayout(textLayouts.get(editTextHint));
    }
    if (button != null) {
      res.setButtonLayout(textLayouts.get(button));
    }
    if (iOSNavigationButton != null) {
      res.setNavigationLayout(textLayouts.get(iOSNavigationButton));
    }
  }

  /**
   * Reads instance activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readInstanceActivation(XmlParser parser, InstanceActivation res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("OnlineInstanceActivation".equals(name)) {
            // The online flag follows the last of the online and offline child tags.
            res.setOnline(true);
            readOnlineInstanceActivation(parser, res.getOnlineInstance());
          } else if ("OfflineInstanceActivation".equals(name)) {
            res.setOnline(false);
            readOfflineInstanceActivation(parser, res.getOfflineInstance());
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "InstanceActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads App2App section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readApp2App(XmlParser parser, GeneralSettings res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("secureChannelActionId".equals(name)) {
        res.setSecureChannelActionId(value);
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      // Only the whitelist child is read; other children are stepped over.
      if (type == START_TAG && "App2AppSecureChannelWhiteListURLs".equals(parser.getName())) {
        readApp2AppUrls(parser, res.getApp2AppUrls());
      }

      if (type == END_TAG && "App2App".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads header colors section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readHeaderColors(XmlParser parser, Layout res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("titleColor".equals(name)) {
        parseColor(value, res.getTitleColor());
      } else if ("backgroundColor".equals(name)) {
        parseColor(value, res.getBackgroundColor());
      } else if ("backgroundAlpha".equals(name)) {
        // Like the separator alpha, this is hexadecimal, and it does not depend on whether
        // backgroundColor came first.
        res.getBackgroundColor().setAlpha(Integer.parseInt(value, 16));
      }
    }
  }

  /**
   * Reads online instance activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOnlineInstanceActivation(XmlParser parser, OnlineInstanceActivation res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("URL".equals(name)) {
            readCommandRequest(parser, res.getUrl());
          }
        }

        if (type == END_TAG && "OnlineInstanceActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads offline instance activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOfflineInstanceActivation(XmlParser parser, ResponseInput res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      } else if ("responsePattern".equals(name)) {
        // This is enabled whenever the attribute exists, regardless of its value.
        res.setResponsePatternEnabled(true);
        res.setResponsePattern(value);
      } else if ("centered".equals(name)) {
        res.setCentered(parseBoolean(value));
      }
    }
  }

  /**
   * Reads advanced activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readAdvancedActivationV1(XmlParser parser, BackwardCompatibility res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("enabled".equals(name)) {
        res.setAdvancedActivationV1Enabled(parseBoolean(value));
      }
    }
  }

  /**
   * Reads a view if the current tag has nested content
   * @param parser XML parser
   * @param res destination object
   */
  private static void readViewIfPresent(XmlParser parser, MessageBundle res) {
    // isEmpty is checked first so that a self-closing tag consumes no event. When content is
    // present, readView starts on the first event inside this tag rather than on the tag.
    if (!parser.isEmpty() && hasNestedContent(parser)) {
      readView(parser, res);
    }
  }

  /**
   * Reads a list of view entries of the file
   * @param parser XML parser
   * @param res destination object
   * @param type entry type
   */
  private static void readViewSection(XmlParser parser, MessageBundle res, int type) {
    // type must be one of the five section constants. TYPE_MENU_ITEM or any other value leaves
    // elementName null, and the end check below would then throw NullPointerException.
    String elementName = null;
    switch (type) {
      case TYPE_BUTTONS:
        elementName = "Buttons";
        break;
      case TYPE_DYNAMICS:
        elementName = "Dynamics";
        break;
      case TYPE_ERRORS:
        elementName = "Errors";
        break;
      case TYPE_FIELDS:
        elementName = "Fields";
        break;
      case TYPE_LABELS:
        elementName = "Labels";
        break;
    }

    do {
      parser.next();
      int nodeType = parser.getEventType();
      if (nodeType == START_TAG) {
        // Each child start tag becomes one entry of this type, whatever its own tag name.
        readMessageEntry(parser, res, type);
      }

      if (nodeType == END_TAG && elementName.equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads extra activation data section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readExtraActivationData(XmlParser parser, ExtraActivationData res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG && "View".equals(parser.getName())) {
          readView(parser, res);
        }

        if (type == END_TAG && "ExtraActivationData".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Compares current tag and next. If next tag different they are nested
   * @param parser parser
   * @return <code>true</code> in case the next tag differs from the current one
   */
  private static boolean hasNestedContent(XmlParser parser) {
    String name = parser.getName();
    // This consumes one event. After the call the parser stands on the event that follows the
    // opening tag, and callers read from there, not from the tag itself.
    parser.next();
    // An element without children yields its own end tag next, with the same name, so the result
    // is false. A child start tag, or any event with another name or no name, gives true.
    return !name.equals(parser.getName());
  }

  /**
   * Reads data fields section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readDataFields(XmlParser parser, BackwardCompatibility res) {
    int index = 0;
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        // Every child start tag counts as a data field, whatever its name.
        DataField field = new DataField();
        readDataField(parser, field);

        // set replaces an existing element and does not grow the list. getDataFields must already
        // hold one slot per child, and the first child fills slot 0. An extra child throws
        // IndexOutOfBoundsException.
        res.getDataFields().set(index, field);
        index++;
      }

      if (type == END_TAG && "DataFields".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Only the exact lowercase text true yields true. True, 1, yes and a missing value all yield
   * false.
   */
  private static boolean parseBoolean(String value) {
    return "true".equals(value);
  }

  /**
   * Reads activation data section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readActivationData(XmlParser parser, ActivationData res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("useActivationPassword".equals(name)) {
        res.setUseActivationPassword(parseBoolean(value));
      } else if ("checksumOnActivationPassword".equals(name)) {
        res.setChecksumOnActivationPassword(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("OnlineActivationData".equals(name)) {
            // The online flag follows the last of the online and offline child tags.
            res.setOnline(true);
            readOnlineActivationData(parser, res.getOnlineActivationData());
          } else if ("OfflineActivationData".equals(name)) {
            res.setOnline(false);
            readOfflineActivationData(parser, res.getOfflineActivationData());
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "ActivationData".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * image maps to 1 and manual maps to 0. Anything else, including null, maps to 2.
   */
  private static int parseInputType(String value) {
    return "image".equals(value) ? 1 : "manual".equals(value) ? 0 : 2;
  }

  /**
   * Reads online activation data section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOnlineActivationData(XmlParser parser, OnlineActivationData res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("advanced".equals(name)) {
        res.setAdvanced(parseBoolean(value));
      } else if ("useRegistrationIdentifier".equals(name)) {
        res.setUseRegistrationIdentifier(parseBoolean(value));
      } else if ("useAuthorizationCode".equals(name)) {
        res.setUseAuthorizationCode(parseBoolean(value));
      } else if ("checksumOnAuthorizationCode".equals(name)) {
        res.setChecksumOnAuthorizationCode(parseBoolean(value));
      } else if ("inputType".equals(name)) {
        res.setInputType(parseInputType(value));
      } else if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG && "URL".equals(parser.getName())) {
          readCommandRequest(parser, res.getUrl());
        }

        if (type == END_TAG && "OnlineActivationData".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads offline activation data section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOfflineActivationData(XmlParser parser, OfflineActivationData res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("displayImageContent".equals(name)) {
        res.setDisplayImageContent(parseBoolean(value));
      } else if ("useERC".equals(name)) {
        res.setUseErc(parseBoolean(value));
      } else if ("inputType".equals(name)) {
        res.setInputType(parseInputType(value));
      } else if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      } else if ("useSerialNumber".equals(name)) {
        res.setUseSerialNumber(parseBoolean(value));
      }
    }
  }

  /**
   * Reads post activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readPostActivation(XmlParser parser, PostActivation res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("binding".equals(name)) {
        res.setBinding(parseBoolean(value));
      } else if ("cryptoAppIndex".equals(name)) {
        res.setCryptoAppIndex(Integer.parseInt(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();
          if ("OnlinePostActivation".equals(name)) {
            // The online flag follows the last of the online and offline child tags.
            res.setOnline(true);
            readOnlinePostActivation(parser, res.getOnlinePostActivation());
          } else if ("OfflinePostActivation".equals(name)) {
            res.setOnline(false);
            readOfflinePostActivation(parser, res.getOfflinePostActivation());
          } else if ("View".equals(name)) {
            readView(parser, res);
          }
        }

        if (type == END_TAG && "PostActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads online post activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOnlinePostActivation(XmlParser parser, OnlinePostActivation res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("destroyOnFailure".equals(name)) {
        res.setDestroyOnFailure(parseBoolean(value));
      } else if ("displayMessageOnSuccess".equals(name)) {
        res.setDisplayMessageOnSuccess(parseBoolean(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG && "URL".equals(parser.getName())) {
          readCommandRequest(parser, res.getUrl());
        }

        if (type == END_TAG && "OnlinePostActivation".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads offline post-activation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOfflinePostActivation(XmlParser parser, ValidationDetails res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("displaySerialNumber".equals(name)) {
        res.setDisplaySerialNumber(parseBoolean(value));
      } else if ("responsePattern".equals(name)) {
        // Each pattern is enabled by the mere presence of its attribute.
        res.setResponsePatternEnabled(true);
        res.setResponsePattern(value);
      } else if ("hostCodePattern".equals(name)) {
        res.setHostCodePatternEnabled(true);
        res.setHostCodePattern(value);
      } else if ("centered".equals(name)) {
        res.setCentered(parseBoolean(value));
      }
    }
  }

  /**
   * Reads notification registration section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readNotificationRegistration(XmlParser parser, SettingsState res) {
    // Steps one event past NotificationRegistration, so the request attributes come from that next
    // event.
    parser.next();
    readCommandRequest(parser, res.getRegistrationRequest());
  }

  /**
   * Reads applications section of the file
   * @param parser XML parser
   * @param res destination application
   */
  private static void readApplication(XmlParser parser, Application res) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("View".equals(name)) {
          readView(parser, res);
        } else if ("ActionsList".equals(name)) {
          readActionsList(parser, res);
        }
      }

      if (type == END_TAG && "Applications".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads input data section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readInputData(XmlParser parser, CryptoAction res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("inputType".equals(name)) {
        res.setInputType(parseInputType(value));
      } else if ("displayImageContent".equals(name)) {
        res.setDisplayImageContent(parseBoolean(value));
      } else if ("imageFormat".equals(name)) {
        res.setImageFormat(parseImageFormat(value));
      }
    }

    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();

          if ("InputDTF1".equals(name)) {
            readInputField(parser, res, 1);
          } else if ("InputDTF2".equals(name)) {
            readInputField(parser, res, 2);
          } else if ("InputDTF3".equals(name)) {
            readInputField(parser, res, 3);
          } else if ("InputDTF4".equals(name)) {
            readInputField(parser, res, 4);
          } else if ("InputDTF5".equals(name)) {
            readInputField(parser, res, 5);
          } else if ("InputDTF6".equals(name)) {
            readInputField(parser, res, 6);
          } else if ("InputDTF7".equals(name)) {
            readInputField(parser, res, 7);
          } else if ("InputDTF8".equals(name)) {
            readInputField(parser, res, 8);
          }
        }

        if (type == END_TAG && "InputData".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads input field section of the file
   * @param parser XML parser
   * @param parent parent action
   * @param index field index
   */
  private static void readInputField(XmlParser parser, CryptoAction parent, int index) {
    // The index is 1-based and comes from the tag name, so InputDTF3 uses slot 2. The array must
    // hold at least eight fields for InputDTF8. The fields are existing objects that are updated
    // in place.
    InputField field = parent.getInputFields()[index - 1];

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("inputType".equals(name)) {
        field.setInputType(parseInputType(value));
        // Input is enabled only when inputType is given; length limits alone do not enable it.
        field.setInputEnabled(true);
      } else if ("minLength".equals(name)) {
        field.setMinLength(Integer.parseInt(value));
      } else if ("maxLength".equals(name)) {
        field.setMaxLength(Integer.parseInt(value));
      } else if ("runtimeData".equals(name)) {
        // version maps to 0, rootingStatus to 1 and serialNumberSuffix to 2. Any other value,
        // including null, maps to 3.
        field.setRuntimeData("version".equals(value) ? 0 : "rootingStatus".equals(value) ? 1
            : "serialNumberSuffix".equals(value) ? 2 : 3);
      }
    }
  }

  /**
   * Reads validation details section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readValidationDetails(XmlParser parser, ValidationDetails res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("displayed".equals(name)) {
        res.setDisplayed(parseBoolean(value));
      } else if ("timeout".equals(name)) {
        res.setTimeout(Integer.parseInt(value));
      } else if ("responsePattern".equals(name)) {
        // Each pattern is enabled by the mere presence of its attribute.
        res.setResponsePatternEnabled(true);
        res.setResponsePattern(value);
      } else if ("hostCodePattern".equals(name)) {
        res.setHostCodePatternEnabled(true);
        res.setHostCodePattern(value);
      } else if ("displaySerialNumber".equals(name)) {
        res.setDisplaySerialNumber(parseBoolean(value));
      } else if ("centered".equals(name)) {
        res.setCentered(parseBoolean(value));
      }

      if ("internalValidation".equals(name)) {
        res.setInternalValidation(parseBoolean(value));
      }
    }

    // Any nested content enables the URL and reads it from the event after the opening tag. An
    // existing request object is reused, so attributes absent here keep their earlier values.
    if (!parser.isEmpty() && hasNestedContent(parser)) {
      res.setUrlEnabled(true);

      if (res.getUrl() == null) {
        res.setUrl(new CommandRequest());
      }
      readCommandRequest(parser, res.getUrl());
    }
  }

  /**
   * Reads secure channel details section of the file.
   *
   * @param parser XML parser
   * @param res destination secure channel action
   */
  private static void readSecureChannelDetails(XmlParser parser, SecureChannelAction res) {
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();

          if ("URL".equals(name)) {
            // A fresh request is created for each URL child, so the last URL wins.
            res.setDetailsUrl(new CommandRequest());
            readCommandRequest(parser, res.getDetailsUrl());
          }
        }

        if (type == END_TAG && "SecureChannelDetails".equals(parser.getName())) {
          break;
        }

      } while (true);
    }
  }

  /**
   * Reads transaction list section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTransactionList(XmlParser parser, ServiceContext res) {
    // The transaction list view is read from the first child start tag, not from TransactionList
    // itself.
    readRootName(parser);
    readView(parser, res.getTransactionList());
  }

  /**
   * Reads setting add instance section of the file
   * @param parser XML parser
   * @param parent parent screen
   */
  private static void readAddInstance(XmlParser parser, SettingsScreen parent) {
    AddInstanceScreen res = new AddInstanceScreen();
    readViewIfPresent(parser, res);

    parent.setAddInstanceIndex(parent.getScreens().size());
    parent.getScreens().add(res);
  }

  /**
   * Reads general section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readGeneralSection(XmlParser parser, AppConfig res) {
    GeneralSettings general = res.getGeneral();
    int nodeType;
    do {
      parser.next();
      nodeType = parser.getEventType();
      if (nodeType == START_TAG) {
        String name = parser.getName();

        if ("View".equals(name)) {
          readView(parser, general);
        } else if ("Functional".equals(name)) {
          readFunctional(parser, general);
        } else if ("Layout".equals(name)) {
          readLayout(parser, general.getLayout());
        } else if ("DPPlus".equals(name)) {
          readScreenBase(parser, general.getDpPlus());
        } else if ("CheckUpdate".equals(name)) {
          readCheckUpdate(parser, general.getAppUpdateConfig());

          // This is set after the request has been read, and it depends only on the presence of
          // the tag, not on its content.
          general.setCheckUpdateEnabled(true);
        }
      }

      if (nodeType == END_TAG && "General".equals(parser.getName())) {
        break;
      }
    } while (true);

    // apply general settings to other components
    res.getEula().applyGeneral(general);
    // Multi-instance settings receive the general settings only if their tag was parsed before
    // General.
    res.getMultiInstance().applyGeneral(general);

    // apply general to activation
    res.getActivations().applyGeneral(general);
    // Only items already in the list are visited. ScreenContext and MultiDeviceActivation pass the
    // settings to each of their sub-parts, other MessageBundle items receive them directly, and
    // any other item is skipped.
    for (int i = 0; i < res.getActivations().getItems().size(); i++) {
      Object item = res.getActivations().getItems().get(i);
      if (item instanceof ScreenContext) {
        ScreenContext a = (ScreenContext) item;

        a.getActivationData().applyGeneral(general);
        a.getExtraActivation().applyGeneral(general);
        a.getPostActivation().applyGeneral(general);
      } else if (item instanceof MultiDeviceActivation) {
        MultiDeviceActivation a = (MultiDeviceActivation) item;

        a.applyGeneral(general);
        a.getLicenseActivation().applyGeneral(general);
        a.getInstanceActivation().applyGeneral(general);
        a.getExtraActivation().applyGeneral(general);
        a.getPostActivation().applyGeneral(general);
      } else if (item instanceof MessageBundle) {
        ((MessageBundle) item).applyGeneral(general);
      }
    }

    // apply general to application
    res.getApplications().applyGeneral(general);
    // Actions that are not MessageBundles are skipped.
    for (int i = 0; i < res.getApplications().getActions().size(); i++) {
      Object action = res.getApplications().getActions().get(i);
      if (action instanceof MessageBundle) {
        ((MessageBundle) action).applyGeneral(general);
      }
    }

    // apply general to notification state
    res.getNotifications().applyGeneral(general);
    // This cast has no type check. readNotificationsList adds only ServiceContext and
    // SecureChannelAction objects here, and both are passed to readView, which takes a
    // MessageBundle.
    for (int i = 0; i < res.getNotifications().getScreens().size(); i++) {
      ((MessageBundle) res.getNotifications().getScreens().get(i)).applyGeneral(general);
    }

    // apply general to settings
    res.getSettings().applyGeneral(general);
    for (int i = 0; i < res.getSettings().getScreens().size(); i++) {
      Object screen = res.getSettings().getScreens().get(i);
      if (screen instanceof MessageBundle) {
        ((MessageBundle) screen).applyGeneral(general);
      }
    }

    // apply to dp plus
    res.getGeneral().getDpPlus().applyGeneral(general);
  }

  /**
   * Reads functional section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readFunctional(XmlParser parser, GeneralSettings res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("authorizeCopyPaste".equals(name)) {
        res.setAuthorizeCopyPaste(parseBoolean(value));
      } else if ("passwordConfirmation".equals(name)) {
        res.setPasswordConfirmation(parseBoolean(value));
      } else if ("passwordFormat".equals(name)) {
        res.setPasswordFormat(parsePasswordFormat(value));
      } else if ("deviceIdentificationMethod".equals(name)) {
        res.setDeviceIdentificationMethod(value);
      } else if ("deviceIdentificationMigrationEnabled".equals(name)) {
        res.setDeviceIdentificationMigrationEnabled(parseBoolean(value));
      } else if ("allowPasswordFallback".equals(name)) {
        res.setAllowPasswordFallback(parseBoolean(value));
      } else if ("closeInBackground".equals(name)) {
        res.setCloseInBackground(parseBoolean(value));
      } else if ("restoreDataFieldsOnResume".equals(name)) {
        res.setRestoreDataFieldsOnResume(parseBoolean(value));
      } else if ("reactivateOnSVUpdate".equals(name)) {
        res.setReactivateOnSVUpdate(parseBoolean(value));
      } else if ("sslPinningEnabled".equals(name)) {
        res.setSslPinningEnabled(parseBoolean(value));
      } else if ("gatewayAPIKey".equals(name)) {
        res.setGatewayApiKey(value);
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("GlobalPassword".equals(name)) {
          readExpiration(parser, res.getGlobalPassword());
        } else if ("App2App".equals(name)) {
          readApp2App(parser, res);
        } else if ("Geolocation".equals(name)) {
          readGeolocation(parser, res.getGeolocation());
        } else if ("ScoreGeneration".equals(name)) {
          readScoreGeneration(parser, res.getScoreGeneration());
        }
      }

      if (type == END_TAG && "Functional".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads App2App white list section of the file
   * @param parser XML parser
   * @param urls destination URLs list
   */
  private static void readApp2AppUrls(XmlParser parser, List<CommandRequest> urls) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("URL".equals(name)) {
          CommandRequest request = new CommandRequest();
          readCommandRequest(parser, request);

          // URLs are appended in document order, and a duplicate URL is kept as a separate entry.
          urls.add(request);
        }
      }

      if (type == END_TAG && "App2AppSecureChannelWhiteListURLs".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads global password expiration section of the file
   * @param parser XML parser
   * @param res destination settings object
   */
  private static void readExpiration(XmlParser parser, ExpirationSettings res) {
    // The presence of GlobalPassword enables expiration even without an expiration attribute.
    res.setEnabled(true);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("expiration".equals(name)) {
        res.setExpiration(Integer.parseInt(value));
      }
    }
  }

  /**
   * Reads score generation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readScoreGeneration(XmlParser parser, ViewParameters res) {
    // Score generation is enabled as soon as the tag is seen, even without category children.
    res.setEnabled(true);

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("PlatformCategory".equals(name)) {
          readPlatformCategory(parser, res);
        } else if ("UserCategory".equals(name)) {
          readUserCategory(parser, res);
        } else if ("ContextCategory".equals(name)) {
          readContextCategory(parser, res);
        }
      }

      if (type == END_TAG && "ScoreGeneration".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads geolocation section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readGeolocation(XmlParser parser, MatrixHistory res) {
    // Geolocation is enabled by the presence of the tag. timeout and accuracy must be integers.
    res.setEnabled(true);

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("timeout".equals(name)) {
        res.setTimeout(Integer.parseInt(value));
      } else if ("accuracy".equals(name)) {
        res.setAccuracy(Integer.parseInt(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();

        if ("AuthorizedZones".equals(name)) {
          readAuthorizedZones(parser, res);
        }
      }

      if (type == END_TAG && "Geolocation".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads layout section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readLayout(XmlParser parser, Layout res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("backgroundResizeMode".equals(name)) {
        res.setBackgroundResizeMode(value);
      } else if ("backgroundColorInLogoResizeMode".equals(name)) {
        parseColor(value, res.getLogoBackgroundColor());
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("TextLayouts".equals(name)) {
          readTextLayouts(parser, res);
        } else if ("HeaderColors".equals(name)) {
          readHeaderColors(parser, res);
        } else if ("SelectedMenuItemBackgroundColor".equals(name)) {
          readColorWithAlpha(parser, res.getSelectedMenuItemBackgroundColor());
        } else if ("MenuItemBorderColor".equals(name)) {
          readColor(parser, res.getMenuItemBorderColor());
        } else if ("ProgressBar".equals(name)) {
          readColor(parser, res.getProgressBarColor());
        } else if ("Notification".equals(name)) {
          readNotificationImage(parser, res);
        }
      }

      if (type == END_TAG && "Layout".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads color with alpha section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readColorWithAlpha(XmlParser parser, ColorWithAlpha res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("color".equals(name)) {
        parseColor(value, res);
      } else if ("alpha".equals(name)) {
        res.setAlpha(Integer.parseInt(value, 16));
      }
    }
  }

  /**
   * Reads color section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readColor(XmlParser parser, Color res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("color".equals(name)) {
        parseColor(value, res);
      }
    }
  }

  /**
   * Reads auto-update section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readCheckUpdate(XmlParser parser, CheckUpdate res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("mandatory".equals(name)) {
        res.setMandatory(parseBoolean(value));
      }
    }

    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();
        if ("View".equals(name)) {
          readView(parser, res);
        } else if ("CheckUpdateRequest".equals(name)) {
          // hasNestedContent advances one event. A request tag without children is skipped and
          // leaves the request unchanged.
          if (hasNestedContent(parser)) {
            readCommandRequest(parser, res.getRequest());
          }
        } else if ("UpdateRequest".equals(name)) {
          if (hasNestedContent(parser)) {
            readCommandRequest(parser, res.getUpdateRequest());
            // This is enabled only after an UpdateRequest with content has been read.
            res.setUpdateRequestEnabled(true);
          }
        }
      }

      if (type == END_TAG && "CheckUpdate".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads backward compatibility section section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readBackwardCompatibility(XmlParser parser, BackwardCompatibility res) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        String name = parser.getName();

        if ("Challenge".equals(name)) {
          readDataField(parser, res.getChallenge());
        } else if ("DataFields".equals(name)) {
          readDataFields(parser, res);
        } else if ("ActivationResponse".equals(name)) {
          readActivationResponse(parser, res.getActivationResponse());
        } else if ("SynchronizeTimeResponse".equals(name)) {
          readSynchronizeTime(parser, res.getSynchronizeTime());
        } else if ("AdvancedActivationV1".equals(name)) {
          readAdvancedActivationV1(parser, res);
        } else if ("ChecksumV1".equals(name)) {
          readChecksumV1(parser, res);
        }
      }

      if (type == END_TAG && "BackwardCompatibility".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads data field section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readDataField(XmlParser parser, DataField res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("minLength".equals(name)) {
        res.setMinLength(Integer.parseInt(value));
      } else if ("maxLength".equals(name)) {
        res.setMaxLength(Integer.parseInt(value));
      }
    }
  }

  /**
   * Reads activation response section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readActivationResponse(XmlParser parser, ActivationResponse res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("serverTime".equals(name)) {
        res.setServerTime(value);
      } else if ("xfad".equals(name)) {
        res.setXfad(value);
      } else if ("retCode".equals(name)) {
        res.setRetCode(value);
      } else if ("message".equals(name)) {
        res.setMessage(value);
      }
    }
  }

  /**
   * Reads synchronize time section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readSynchronizeTime(XmlParser parser, SynchronizeTimeResponse res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("serverTime".equals(name)) {
        res.setServerTime(value);
      }
    }
  }

  /**
   * Apply referred layouts to text colors
   */
  private static void applyLayoutReferences() {
    // Walks the defined layouts, not the references. A reference to an undefined class is never
    // touched, and a layout with no references costs nothing.
    Enumeration<String> it = textLayouts.keys();
    while (it.hasMoreElements()) {
      String key = it.nextElement();
      TextLayout layout = textLayouts.get(key);

      List<TextLayout> refs = layoutReferences.get(key);
      if (refs != null) {
        for (int i = 0; i < refs.size(); i++) {
          // Every registered target receives the same layout instance. A target registered twice
          // under one class is applied twice.
          refs.get(i).applyLayout(layout);
        }
      }
    }
  }

  /**
   * Reads screen base section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readScreenBase(XmlParser parser, Screen res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("enabled".equals(name)) {
        res.setEnabled(parseBoolean(value));
      }
    }
    // enabled is read from this tag's attributes before readViewIfPresent moves past it.
    readViewIfPresent(parser, res);
  }

  /**
   * Reads view section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readView(XmlParser parser, MessageBundle res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("title".equals(name)) {
        res.setTitle(value);
      } else if ("background".equals(name)) {
        res.setBackground(value);
      }
    }

    // Attributes are read from the current event before the isEmpty check, so a self-closing View
    // still sets its title and background.
    if (!parser.isEmpty()) {
      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          String name = parser.getName();

          if ("MenuItem".equals(name)) {
            readMessageEntry(parser, res, TYPE_MENU_ITEM);
          } else if (!parser.isEmpty()) {
            if ("Buttons".equals(name)) {
              readViewSection(parser, res, TYPE_BUTTONS);
            } else if ("Dynamics".equals(name)) {
              readViewSection(parser, res, TYPE_DYNAMICS);
            } else if ("Errors".equals(name)) {
              readViewSection(parser, res, TYPE_ERRORS);
            } else if ("Fields".equals(name)) {
              readViewSection(parser, res, TYPE_FIELDS);
            } else if ("Labels".equals(name)) {
              readViewSection(parser, res, TYPE_LABELS);
            } else if ("Texts".equals(name)) {
              readTexts(parser, res.getTexts());
            }
          }
        }

        if (type == END_TAG && "View".equals(parser.getName())) {
          break;
        }
      } while (true);
    }
  }

  /**
   * Reads text separator section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTextSeparator(XmlParser parser, TextSeparator res) {
    // Moves to the first start tag inside the separator and reads the text value from it. The
    // TextSeparator tag's own attributes are not read.
    readRootName(parser);
    readTextValue(parser, res.getText());
  }

  /**
   * Reads a text entry of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readText(XmlParser parser, TextContent res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);

      if ("value".equals(name)) {
        res.setText(TextUtils2.replacePlaceholder(value, "\\n", "\n"));
      } else if ("class".equals(name)) {
        registerLayout(value, res.getLayout());
      }
    }
  }

  /**
   * Reads texts section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTexts(XmlParser parser, TextList res) {
    do {
      parser.next();
      int type = parser.getEventType();
      if (type == START_TAG) {
        // Every child start tag becomes a TextContent, whatever its name. An item keeps its empty
        // initial text when no value attribute is given.
        TextContent text = new TextContent("");
        readText(parser, text);

        res.addText(text);
      }

      if (type == END_TAG && "Texts".equals(parser.getName())) {
        break;
      }
    } while (true);
  }

  /**
   * Reads offline help section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readOfflineHelp(XmlParser parser, OfflineHelp res) {
    readViewIfPresent(parser, res);
  }

  /**
   * Reads message bundle item
   * @param parser XML parser
   * @param res destination object
   * @param type entry type
   */
  private static void readMessageEntry(XmlParser parser, MessageBundle res, int type) {
    String id = null, value = null, name = null, comment = null, icon = null, layoutClass = null;

    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String attrName = parser.getAttributeName(i), attrValue = parser.getAttributeValue(i);

      if ("id".equals(attrName)) {
        id = attrValue;
      } else if ("value".equals(attrName)) {
        // The two characters backslash and n in the attribute become a real line break. Example:
        // Hello\nWorld written that way is displayed on two lines.
        value = TextUtils2.replacePlaceholder(attrValue, "\\n", "\n");
      } else if ("name".equals(attrName)) {
        name = TextUtils2.replacePlaceholder(attrValue, "\\n", "\n");
      } else if ("comment".equals(attrName)) {
        comment = attrValue;
      } else if ("icon".equals(attrName)) {
        icon = attrValue;
      } else if ("class".equals(attrName)) {
        layoutClass = attrValue;
      }
    }

    switch (type) {
      case TYPE_MENU_ITEM:
        // The menu item value changes only when the attribute is present, but the icon is always
        // overwritten, with null if the attribute is absent.
        if (value != null) {
          res.getMenuItem().setValue(value);
        }
        res.getMenuItem().setIcon(icon);
        break;
      case TYPE_BUTTONS:
        res.addButton(id, value);
        break;
      case TYPE_DYNAMICS:
        res.addDisplayField(id);
        break;
      case TYPE_ERRORS:
        res.addErrorMessage(id, value);
        break;
      case TYPE_FIELDS:
        res.addInputField(id, name, comment);
        break;
      case TYPE_LABELS:
        res.addText(id, value);
        break;
    }

    // Layouts are registered after the entry has been added, because getDynamic, getField and
    // getLabel look the entry up by id. Buttons and errors ignore a class attribute.
    if (layoutClass != null) {
      switch (type) {
        case TYPE_BUTTONS:
          // button don't have a layout.
          break;
        case TYPE_DYNAMICS:
          registerLayout(layoutClass, res.getDynamic(id).getLayout());
          break;
        case TYPE_ERRORS:
          // error don't have a layout.
          break;
        case TYPE_FIELDS:
          registerLayout(layoutClass, res.getMessage(id).getLayout());
          break;
        case TYPE_LABELS:
          registerLayout(layoutClass, res.getMessage(id).getLayout());
          break;
        case TYPE_MENU_ITEM:
          registerLayout(layoutClass, res.getMenuItem().getLayout());
          break;
      }
    }
  }

  /**
   * Reads text value section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readTextValue(XmlParser parser, TextValue res) {
    String layoutClass = null;
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("value".equals(name)) {
        res.setValue(value);
      } else if ("icon".equals(name)) {
        res.setIcon(value);
      } else if ("class".equals(name)) {
        layoutClass = value;
      }
    }

    if (layoutClass != null) {
      registerLayout(layoutClass, res.getLayout());
    }
  }

  /**
   * Reads command request section of the file
   * @param parser XML parser
   * @param res destination object
   */
  private static void readCommandRequest(XmlParser parser, CommandRequest res) {
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      String name = parser.getAttributeName(i), value = parser.getAttributeValue(i);
      if ("method".equals(name)) {
        res.setMethod(value);
      } else if ("value".equals(name)) {
        res.setValue(value);
      } else if ("contentType".equals(name)) {
        // Only json and text change the content type; any other value keeps the current one. All
        // attributes are read before the body is built, so contentType applies wherever it appears
        // among them.
        if (value.equals("json")) {
          res.setContentType(2);
        } else if (value.equals("text")) {
          res.setContentType(0);
        }
      }
    }

    if (!parser.isEmpty()) {
      // content type 2 is JSON, otherwise key=value pairs joined with '&'
      StringBuffer sb = new StringBuffer();
      if (res.getContentType() == 2) {
        sb.append('{');
      }

      do {
        parser.next();
        int type = parser.getEventType();
        if (type == START_TAG) {
          // The opening brace already gives the JSON buffer length 1, so in both forms the first
          // pair gets no separator. Example: pairs a/1 and b/2 give {"a":"1","b":"2"} in JSON, or
          // a=1&b=2 otherwise.
          if (sb.length() > 1) {
            if (res.getContentType() == 2) {
              sb.append(',');
            } else {
              sb.append('&');
            }
          }

          // Every child start tag counts as a parameter, whatever its name. A missing key or value
          // attribute is appended as the text null by string concatenation. Values are written
          // exactly as given, with no escaping.
          String key = null, value = null;
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i), attrValue = parser.getAttributeValue(i);
            if ("key".equals(name)) {
              key = attrValue;
            } else if ("value".equals(name)) {
              value = attrValue;
            }
          }
          if (res.getContentType() == 2) {
            sb.append("\"" + key + "\"");
            sb.append(':');
            sb.append("\"" + value + "\"");
          } else {
            sb.append(key);
            sb.append('=');
            sb.append(value);
          }
        }

        if (type == END_TAG && "URL".equals(parser.getName())) {
          break;
        }
      } while (true);

      if (res.getContentType() == 2) {
        sb.append('}');
      }

      // The body is set only for a tag with content. A self-closing URL leaves the body of this
      // request untouched.
      res.setBody(sb.toString());
    }
  }

  /**
   * Reads name of the next element
   * @param parser XML parser
   * @return name of the next element, or null when the root closes first
   */
  private static String readRootName(XmlParser parser) {
    int type;
    // Skips text and end tags until the next start tag and leaves the parser on it. It returns
    // null only if the closing root tag named below comes first. Callers in this class ignore the
    // result and rely on the new position.
    while ((type = parser.next()) != START_TAG) {
      if (type == END_TAG && "VASCO".equals(parser.getName())) {
        return null;
      }
    }

    return parser.getName();
  }

  /**
   * Register pair of layouter identifier and text layout. It will be appended to global list of
   * layouters and linked to text layout after its reading
   * @param id layout identifier
   * @param layout text layout that is identified by passed identifier
   */
  private static void registerLayout(String id, TextLayout layout) {
    List<TextLayout> list;
    // References accumulate per class id in document order, and the list is created on first use.
    // The id comes from an attribute value, so it is never null here.
    if (layoutReferences.containsKey(id)) {
      list = layoutReferences.get(id);
    } else {
      list = new ArrayList<TextLayout>();
      layoutReferences.put(id, list);
    }

    list.add(layout);
  }

  /**
   * Expects at least six hex digits laid out as RRGGBB; only the first six are read, and alpha is
   * left unchanged. Example: FF8000 gives red 255, green 128, blue 0. A leading # or a non-hex
   * digit throws NumberFormatException, and fewer than six characters throw
   * StringIndexOutOfBoundsException.
   */
  public static void parseColor(String rgb, Color color) {
    color.setRed(Integer.parseInt(rgb.substring(0, 2), 16));
    color.setGreen(Integer.parseInt(rgb.substring(2, 4), 16));
    color.setBlue(Integer.parseInt(rgb.substring(4, 6), 16));
  }

  /**
   * both maps to 2 and button maps to 0. Anything else, including null, maps to 1.
   */
  private static int parseActionTrigger(String value) {
    return "both".equals(value) ? 2 : "button".equals(value) ? 0 : 1;
  }

  /**
   * qrCode maps to 0 and the second named format maps to 1. Every other value, including null,
   * falls through to 2.
   */
  private static int parseImageFormat(String value) {
    return "qrCode".equals(value) ? 0 : "crontoCode".equals(value) ? 1 : 2;
  }

  /**
   * Allows to parse Password format setting in more predictable way
   * @param value source value
   * @return corresponding password format
   */
  private static int parsePasswordFormat(String value) {
    // alphanumeric maps to 2 and numeric maps to 3. Any other value, including null, maps to 1.
    return "alphanumeric".equals(value) ? 2 : "numeric".equals(value) ? 3 : 1;
  }

  private static Hashtable<String, TextLayout> textLayouts;
  private static Hashtable<String, List<TextLayout>> layoutReferences;
}
