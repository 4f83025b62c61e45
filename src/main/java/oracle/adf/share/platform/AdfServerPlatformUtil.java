package oracle.adf.share.platform;

/**
 *  Detects the application server platform that the code runs in.
 *
 *  @ExcludeFromGeneratedDoc (API Consumers should NOT use this class)
 */
public class AdfServerPlatformUtil {

  /**
   * Returns the id of the detected platform, from the system property that each server sets when
   * it starts; the first one present wins.
   * @return "weblogic", "websphere", "jboss", "glassfish", "tomcat", or "javase" if none is set
   */
  public static String getInternalPlatformName() {
    if (System.getProperty("weblogic.Name") != null)
      return "weblogic";
    if (System.getProperty("was.install.root") != null)
      return "websphere";
    if (System.getProperty("jboss.home.dir") != null)
      return "jboss";
    if (System.getProperty("com.sun.aas.installRoot") != null)
      return "glassfish";
    if (System.getProperty("catalina.base") != null)
      return "tomcat";
    return "javase";
  }
}
