package oracle.adf.share.platform.app;

/**
 *  Configuration constants used by PlatformConfigHelper.
 *  
 *  @ExcludeFromGeneratedDoc (API Consumers should NOT use this class) 
 */
public interface PlatformConfigConstants {

  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String PLATFORM_RESOURCE_NAME = "META-INF/adf-platform-config.xml";
  
  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String PLATFORM_NS = "http://xmlns.oracle.com/adf/platform/config";

  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String PLATFORM_ROOT_ELEM = "adf-platform-config";

  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String PLATFORM_ELEM_NAME = "adf-platform";

  // Support-service feature names.


  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String DFW_FEATURE = "dfw";

  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String DMS_FEATURE = "dms";

  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String MDS_FEATURE = "mds";
  
  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String ODL_FEATURE = "odl";
  
  /**
   * @ExcludeFromGeneratedDoc (API Consumers should NOT use this constant) 
   */
  String DMS4LOG_FEATURE = "dms4log";    
 
}
