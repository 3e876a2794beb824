/*
 * Supplies the combined library version string that VersionInfoImpl builds.
 */
package app.libversion;

public interface VersionProvider {

  String getVersion();

}
