/*
 * Stateless singleton that VersionInfoImpl.getComponent registers as its factory. create reads
 * every LibraryVersion contribution from the container and pairs that set with the process-wide
 * registry to build a VersionInfoImpl, so one shared instance can serve any container.
 */
package app.libversion;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class LibraryVersionComponentFactory implements ComponentFactory {

  private static final LibraryVersionComponentFactory INSTANCE =  new LibraryVersionComponentFactory();

  private LibraryVersionComponentFactory() {

  }

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new VersionInfoImpl(
        container.setOf(LibraryVersion.class),
        LibraryVersionRegistry.getInstance());
  }
}
