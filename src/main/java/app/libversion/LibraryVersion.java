/*
 * Abstract library name and version pair; create builds each one as a LibraryVersionImpl.
 */
package app.libversion;

abstract class LibraryVersion {

  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionImpl(libraryName, version);
  }

  public abstract String getLibraryName();

  public abstract String getVersion();
}
