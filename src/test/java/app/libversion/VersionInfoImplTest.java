package app.libversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

import java.util.Arrays;

public class VersionInfoImplTest {

    /** The library part as its host runs it: registered versions give one version string. */
    @Test
    public void registeredLibrariesGiveOneVersionString() {
        ComponentRuntime host = new ComponentRuntime(Arrays.<Component<?>>asList(
                LibraryVersionComponent.createComponent("app", "4.20.0"),
                LibraryVersionComponent.createComponent("kotlin", KotlinVersionFetcher.getKotlinVersion()),
                VersionInfoImpl.getComponent()));

        assertNotNull(KotlinVersionFetcher.getKotlinVersion());
        assertEquals("app/4.20.0 kotlin/" + KotlinVersionFetcher.getKotlinVersion(),
                host.get(VersionProvider.class).getVersion());
    }
}
