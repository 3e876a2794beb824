/*
 * Builds a space-separated string of name/version pairs from the LibraryVersion set that the
 * component container supplies, then appends the registry's pairs when it is read. getComponent
 * declares the set dependency and names LibraryVersionComponentFactory as factory. The container
 * part is therefore joined once per instance, while the registry is read again on every getVersion
 * call.
 */
package app.libversion;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class VersionInfoImpl implements VersionProvider {

  private final String versionString;
  private final LibraryVersionRegistry registry;

  VersionInfoImpl(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry registry) {
    // Joined once here, so container contributions are fixed for the life of this instance.
    this.versionString = joinVersions(libraryVersions);
    this.registry = registry;
  }

  /**
   * Creates the component that provides the combined version string.
   *
   * @return the component for {@link VersionProvider}.
   */
  public static Component<VersionProvider> getComponent() {

    Component.Builder<VersionProvider> builder = Component.builder(VersionProvider.class);
    // This declared set dependency is what the factory later reads through container.setOf.
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(LibraryVersionComponentFactory.getInstance());
    return builder.build();
  }

  @Override
  public String getVersion() {
    // The registry is queried on every call, so pairs added to it after construction still appear.
    if (registry.getVersions().isEmpty()) {
      return versionString;
    }
    // Example: the container gives a/1 and the registry b/2, so the result is "a/1 b/2"; an empty
    // container set gives " b/2" with a leading space.
    return versionString + " " + joinVersions(registry.getVersions());
  }

  /**
   * Order follows the set's iterator, and checking hasNext after each pair keeps a trailing space
   * out; for a/1 and b/2 the result is "a/1 b/2", and an empty set gives "".
   */
  private static String joinVersions(Set<LibraryVersion> libraryVersions) {
    StringBuilder builder = new StringBuilder();

    Iterator<LibraryVersion> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      builder.append(version.getLibraryName());
      builder.append('/');
      builder.append(version.getVersion());

      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }
}
