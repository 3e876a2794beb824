/*
 * Process-wide holder of a LibraryVersion set, created lazily by the first getInstance call.
 * getVersions hands out a read-only view of that set, taken while holding the set's own lock.
 */
package app.libversion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryVersionRegistry {

  private final Set<LibraryVersion> versions;

  private static volatile LibraryVersionRegistry instance = null;

  LibraryVersionRegistry() {
    versions = new HashSet<>();
  }

  public static LibraryVersionRegistry getInstance() {
    // Double-checked locking: the volatile field publishes a fully built instance to other
    // threads, and the local copy saves a second volatile read once the instance exists.
    LibraryVersionRegistry local = instance;

    if (local == null) {
      synchronized (LibraryVersionRegistry.class) {
        local = instance;
        if (local == null) {
          instance = local = new LibraryVersionRegistry();
        }
      }
    }

    return local;
  }

  Set<LibraryVersion> getVersions() {

    synchronized (versions) {
      // The view is not a copy, so later changes to versions show through it, and the lock covers
      // only the wrapping, not a caller's iteration.
      return Collections.unmodifiableSet(versions);
    }
  }

}
