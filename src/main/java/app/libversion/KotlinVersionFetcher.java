package app.libversion;

import kotlin.KotlinVersion;

public final class KotlinVersionFetcher {

  /**
   * Returns null rather than throwing when the Kotlin runtime is absent.
   */
  public static String getKotlinVersion() {
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError ignored) {
      // KotlinVersion is missing when the Kotlin runtime is not on the classpath
    }

    return null;
  }

}
