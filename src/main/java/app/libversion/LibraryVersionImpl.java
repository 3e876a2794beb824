/*
 * Value type for one library name and version. Both fields must be non-null, and equality and
 * hashing use exactly these two fields, so equal pairs collapse into one entry in a set.
 */
package app.libversion;

final class LibraryVersionImpl extends LibraryVersion {

  private final String libraryName;
  private final String version;

  LibraryVersionImpl(String libraryName, String version) {

    // Each null check throws NullPointerException naming its field, so a bad pair fails at
    // creation and not later in equals, hashCode or joinVersions.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LibraryVersion is compared through its getters, so an instance of another subclass with
    // the same name and version counts as equal.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
           && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Multiplying and then xoring each field in turn makes the result depend on field order, so
    // swapping name and version generally changes the hash.
    h *= 1000003;
    h ^= this.libraryName.hashCode();
    h *= 1000003;
    h ^= this.version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
         + "libraryName=" + libraryName + ", "
         + "version=" + version
         + "}";
  }

}
