package oracle.adfinternal.share.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 *  Creates XML parser factories that cannot reach outside the document they parse.
 *
 *  @ExcludeFromGeneratedDoc (API Consumers should NOT use this class)
 */
public class SecureParserFactory {

  /**
   * Returns a new DocumentBuilderFactory with secure processing on, DOCTYPE declarations refused,
   * XInclude off and entity references not expanded.
   * @return the configured factory
   * @throws ParserConfigurationException if the parser does not support a required feature
   */
  public static DocumentBuilderFactory getBuilderFactory() throws ParserConfigurationException {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    return factory;
  }
}
