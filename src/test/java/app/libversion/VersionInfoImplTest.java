/*
 * Runs the library-version component as its host would: a Firebase ComponentRuntime registers two
 * library versions and VersionInfoImpl's component, and the VersionProvider is expected to join
 * them as name/version pairs, separated by a space, in registration order.
 */
package app.libversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;

public class VersionInfoImplTest {

    /** The library part as its host runs it: registered versions give one version string. */
    @Test
    public void registeredLibrariesGiveOneVersionString() {
        // Runnable::run runs the runtime's startup tasks on the calling thread, so the test needs
        // no other executor.
        ComponentRuntime host = ComponentRuntime.builder(Runnable::run)
                .addComponent(LibraryVersionComponent.createComponent("app", "4.20.0"))
                .addComponent(LibraryVersionComponent.createComponent("kotlin", KotlinVersionFetcher.getKotlinVersion()))
                .addComponent(VersionInfoImpl.getComponent())
                .build();

        // Guards the comparison below, which would otherwise still be built with a null version.
        assertNotNull(KotlinVersionFetcher.getKotlinVersion());
        assertEquals("app/4.20.0 kotlin/" + KotlinVersionFetcher.getKotlinVersion(),
                host.get(VersionProvider.class).getVersion());
    }
}
