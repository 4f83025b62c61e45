import java.util.Map;

import oracle.adf.share.platform.app.PlatformConfigConstants;
import oracle.adfinternal.share.platform.app.PlatformConfigHelper;

/**
 *  Prints the platform configuration and the setting of each known feature.
 */
public class PlatformConfigExample {

  /**
   * Prints the map, then each feature's setting, falling back to default_enabled.
   * @param args unused
   */
  public static void main(String[] args) {
    final Map<String, String> config = new PlatformConfigHelper();
    System.out.println(config);
    for (final String feature : new String[] {PlatformConfigConstants.DFW_FEATURE,
        PlatformConfigConstants.DMS_FEATURE, PlatformConfigConstants.MDS_FEATURE,
        PlatformConfigConstants.ODL_FEATURE, PlatformConfigConstants.DMS4LOG_FEATURE}) {
      System.out.println(feature + ": "
          + config.getOrDefault(feature + "_enabled", config.get("default_enabled")));
    }
  }
}
