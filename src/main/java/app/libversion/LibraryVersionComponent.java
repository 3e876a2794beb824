/*
 * Wraps one name and version pair as a component that contributes it to the set of LibraryVersion
 * values a container collects.
 */
package app.libversion;

import com.google.firebase.components.Component;

public class LibraryVersionComponent {

  public static Component<?> createComponent(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

}
