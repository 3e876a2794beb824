/*
 * Robolectric tests for ConfigParser.parse. The first reads the profile shipped in the app's
 * assets and checks values in each section, including text overrides, buttons inherited from
 * General and layout classes resolved after parsing. The second parses a small inline document to
 * check that a settings view keeps label texts and dynamic display fields apart. The third checks
 * that truncated input and a malformed colour both fail with AppException instead of looping or
 * returning partial data.
 */
package app.config.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.config.parser.activation.ScreenContext;
import app.config.parser.application.CryptoAction;
import app.config.parser.view.Color;
import app.errors.AppException;
import app.screens.dialogs.ChangePasswordScreen;
import app.screens.dialogs.InstanceInfoScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric supplies the application whose assets hold xml/profile.xml for parseShipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    /**
     * try-with-resources closes the asset stream even when parse throws.
     */
    private static AppConfig parseShipped() throws Exception {
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open("xml/profile.xml")) {
            return ConfigParser.parse(is);
        }
    }

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void shippedProfileIsReadWhole() throws Exception {
        AppConfig config = parseShipped();

        assertEquals("en", config.getLocale());
        // the profile's view overrides a default text of the screen
        assertEquals("warning", config.getRootDetection().getPolicy());
        assertEquals("This device is rooted.", config.getRootDetection().getMessage("RootDetection").getText());
        assertTrue(config.getEula().isEnabled());
        assertEquals("eula.txt", config.getEula().getFileName());

        // The test expects the first activation item to be a ScreenContext; otherwise the cast
        // throws.
        ScreenContext activation = (ScreenContext) config.getActivations().getItems().get(0);
        assertEquals("offline", activation.getId());
        assertEquals("Offline activation", activation.getMenuItem().getValue());
        assertEquals("Serial number", activation.getActivationData().getMessage("SerialNumber").getText());

        CryptoAction action = (CryptoAction) config.getApplications().getActions().get(0);
        assertEquals("login", action.getId());
        assertEquals("Login", action.getMenuItem().getValue());

        // a settings page keeps its own texts and takes the General buttons it lacks
        ChangePasswordScreen page = config.getSettings().getChangePasswordScreen();
        assertEquals("You must enter the old local password.", page.getMessage("OldPasswordEmpty").getText());
        assertEquals("Cancel", page.getMessage("Cancel").getText());
        // Counts every settings page, so adding or removing a page in the shipped profile changes
        // this number.
        assertEquals(14, config.getSettings().getScreens().size());

        // colours, and layout classes resolved after the whole document
        assertEquals(0x33, config.getGeneral().getLayout().getBackgroundColor().getGreen());
        Color menu = action.getMenuItem().getLayout().getColor();
        assertEquals(0x00, menu.getRed());
        assertEquals(0x33, menu.getGreen());
        assertEquals(0x66, menu.getBlue());
        // The size comes from the menu item's layout class, known only once the whole document has
        // been read.
        assertEquals(16, action.getMenuItem().getLayout().getSize());
    }

    @Test
    public void viewEntriesKeepTextsAndDisplayFieldsApart() throws Exception {
        // The Java escape \\n puts a backslash and an n into the XML, and the parser is expected
        // to turn that pair into a real newline. The class c is defined in General, after the
        // Settings section that uses it.
        AppConfig config = ConfigParser.parse(xml("<VASCO><DIGIPASS><Settings><SettingsList><DigipassInfo>"
                + "<View title=\"Info\"><Labels><L id=\"Build\" value=\"Version\\nnumber\"/></Labels>"
                + "<Dynamics><D id=\"Build\" class=\"c\"/></Dynamics></View></DigipassInfo></SettingsList></Settings>"
                + "<General><Layout><TextLayouts><T class=\"c\" size=\"9\" color=\"0A0B0C\"/></TextLayouts></Layout></General>"
                + "</DIGIPASS></VASCO>"));

        InstanceInfoScreen info = config.getSettings().getInfoScreen();
        assertEquals("Info", info.getTitle());
        assertEquals("Version\nnumber", info.getMessage("Build").getText());
        // The dynamic field with id Build takes class c's size 9, while the label with the same id
        // keeps size 0, so the two lists do not share entries.
        assertEquals(9, info.getDynamic("Build").getLayout().getSize());
        assertEquals(0, info.getMessage("Build").getLayout().getSize());
        // An unknown id gives null rather than an exception.
        assertNull(info.getMessage("Missing"));
    }

    @Test
    public void brokenProfileGivesAppException() {
        // cut short: reading past the end must fail rather than loop
        assertThrows(AppException.class, () -> ConfigParser.parse(xml("<VASCO><DIGIPASS><Settings><SettingsList>")));
        // a colour that is not RRGGBB
        AppException e = assertThrows(AppException.class, () -> ConfigParser.parse(xml(
                "<VASCO><DIGIPASS><General><Layout><ProgressBar color=\"#12\"/></Layout></General></DIGIPASS></VASCO>")));
        // Both failures are expected to carry this message prefix.
        assertTrue(e.getMessage().startsWith("Unable to parse the XML file"));
    }
}
