package oracle.adfinternal.share.platform.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adf.share.platform.AdfServerPlatformUtil;
import oracle.adf.share.platform.app.PlatformConfigConstants;
import oracle.adfinternal.share.util.SecureParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** A simple accessor for ADF Platform Configuration properties.
 *  <p> The configuration properties are read from the 'META-INF/adf-platform-config.xml' resource
 *  found by this class's loader, for the currently detected platform.
 *  <p> Features are managed by a key specific to that feature (e.g. mds_enabled).  Features without
 *  an explicit setting take the platform's 'enabled' value, which defaults to 'true'.
 *  <p> The map is shared by all instances; remove, putAll and clear are unsupported, and put only
 *  adds keys that are not yet present.
 *  
 *  @ExcludeFromGeneratedDoc (API Consumers should NOT use this class). 
*/
public class PlatformConfigHelper implements Map<String, String> {

  private static final Logger logger = Logger.getLogger(PlatformConfigHelper.class.getName());
  
  private static final String MSGS_BUNDLE = "oracle.adfinternal.share.platform.app.res.Msgs";

  public PlatformConfigHelper() {
    // The throwable is never thrown. It only records the creating call stack, since every instance
    // reads the same shared map.
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST,"",new Throwable("DIAGNOSTIC AID"));
  }
  
  // <editor-fold defaultstate="collapsed" desc="Map interface ops">
  @Override
  public int size() {
    return SingletonHolder.featureConfig.size();
  }

  @Override
  public boolean isEmpty() {
    return SingletonHolder.featureConfig.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return SingletonHolder.featureConfig.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return SingletonHolder.featureConfig.containsValue(value);
  }

  @Override
  public String get(Object key) {
    return SingletonHolder.featureConfig.get(key);
  }

  @Override
  public String put(String key, String value) {
    // Existing keys are never overwritten, including loaded settings and the "__" diagnostics. The
    // return value is the value already present, or null if the key was added.
    return SingletonHolder.featureConfig.putIfAbsent(key, value);
  }

  @Override
  public String remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> m) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableMap(SingletonHolder.featureConfig).keySet();
  }

  @Override
  public Collection<String> values() {
    return Collections.unmodifiableMap(SingletonHolder.featureConfig).values();
  }

  @Override
  public Set<Map.Entry<String, String>> entrySet() {
    return Collections.unmodifiableMap(SingletonHolder.featureConfig).entrySet();
  }
  // </editor-fold>

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return SingletonHolder.featureConfig.toString();
  }

  private static class SingletonHolder {
    /**
     * The holder idiom defers reading the file until a map method first touches featureConfig, and
     * the JVM runs init() exactly once. If init() throws, the class fails to initialize and every
     * later access fails too.
     */
    private static final Map<String, String> featureConfig = new ConcurrentHashMap<>(init());
    private final static String DEFAULT_ENABLED_VAL = "true";

    private static Map<String, String> init() {
      final HashMap<String, String> features = new HashMap<>();
      final String platName = AdfServerPlatformUtil.getInternalPlatformName();
      final ClassLoader myCL = PlatformConfigHelper.class.getClassLoader();
      // Diagnostic entries use a "__" prefix and share the map with the feature keys.
      // String.valueOf turns a null loader or URL into "null".
      features.put("__LOADER", String.valueOf(myCL));
      features.put("__PLATFORM", platName);
      final ArrayList<String> platList = new ArrayList<>();
      final URL url = myCL.getResource(PlatformConfigConstants.PLATFORM_RESOURCE_NAME);
      features.put("__CONF_URL", String.valueOf(url));
      InputStream istrm = null;
      try {
        if (url != null) {
          istrm = url.openStream();
          final Document doc = getDocument(istrm);
          final Element plat = getPlatformElement(doc, platName, platList);
          if(plat == null) {
            if (logger.isLoggable(Level.WARNING)) {
              logger.warning(MessageFormat.format(ResourceBundle.getBundle(MSGS_BUNDLE).
                      getString("CURRENT_PLATFORM_NOT_FOUND"), platName, platList, url));
            }
            // Returning from inside the try still runs the finally block, so __PLATLIST and
            // default_enabled are set even when no platform matches.
            return features;
          }
          final String enabled = cleanAttr(plat.getAttribute("enabled"), DEFAULT_ENABLED_VAL);
          features.put("default_enabled", enabled);
          final NodeList nl = plat.getChildNodes();
          final int mx = nl.getLength();
          for (int i = 0; i < mx; i++) {
            final Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
              final Element el = (Element) n;
              // A missing or blank name attribute is logged and the child is skipped, so no
              // "_enabled" key with an empty prefix is stored.
              final String nam = cleanAttr(el.getAttribute("name"), null);
              if (nam == null) {
                logger.severe(ResourceBundle.getBundle(MSGS_BUNDLE).getString("EMPTY_PLATFORM_NAME"));
              } else {
                // A feature without its own enabled attribute inherits the platform's value. With
                // enabled="false" on the platform, a child named "mds" yields mds_enabled=false.
                final String enab = cleanAttr(el.getAttribute("enabled"), enabled);
                features.put(nam + "_enabled", enab);
              }
            } else {
              // Whitespace text nodes are skipped silently, and any other non-element node is only
              // logged. Comments never reach here because the parser drops them.
              if(n.getNodeType() != Node.TEXT_NODE)
              {
                if (logger.isLoggable(Level.FINE))
                  logger.fine(n.getNodeName() + " ignored (non-element)");
              }
            }
          }
        } else {
          if (logger.isLoggable(Level.INFO))
            logger.info(ResourceBundle.getBundle(MSGS_BUNDLE).getString("NO_PLATFORM_CONFIG"));
        }
      } catch(IOException | ParserConfigurationException | SAXException e) {
        features.put("__LOAD_EXCEPTION", e.toString());
        throw new RuntimeException(e);
      } finally {
        final String pl = String.valueOf(platList);
        // This strips the brackets from the list's text form: [a, b] becomes "a, b", and an empty
        // list becomes "".
        features.put("__PLATLIST", pl.substring(1,pl.length()-1));
        // This covers a missing resource, an unmatched platform and a load failure alike, so
        // default_enabled is always present.
        features.putIfAbsent("default_enabled", DEFAULT_ENABLED_VAL);
        if (istrm != null) {
          try {
            istrm.close();
          } catch(Throwable t) {
            // A close failure is recorded instead of thrown, so it cannot replace the result or
            // the original exception.
            features.put("__CLOSE_EXCEPTION", t.toString());
          }
        }
        if (logger.isLoggable(Level.FINE))
          logger.fine(features.toString());
      }
      return features;
    }

    /** returns defVal if strVal is null or empty after trimming whitespace, the trimmed strVal otherwise.
     * @param strVal
     * @param defVal
     * @return
     */
    private static String cleanAttr(String strVal, String defVal) {
      if (strVal == null)
        return defVal;
      strVal=strVal.trim();
      // Whitespace-only input such as "  " returns defVal, not an empty string.
      return strVal.length() == 0 ? defVal : strVal;
    }

    /** Returns the Element corresponding to the current platform.
     * @param doc
     * @param platName
     * @param platList a list of names of platforms defined
     * @return the Element corresponding to the current platform, or null if unknown
     */
    private static Element getPlatformElement(final Document doc, final String platName, final ArrayList<String> platList) {
      Element ret = null;
      final NodeList nl = doc.getElementsByTagNameNS(PlatformConfigConstants.PLATFORM_NS, PlatformConfigConstants.PLATFORM_ELEM_NAME);
      final int mx = nl.getLength();
      for (int x = 0; x < mx; x++) {
        final Node n = nl.item(x);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          final NamedNodeMap attrs = n.getAttributes();
          final Node id = (attrs != null) ? attrs.getNamedItem("id") : null;
          if (id != null) {
            final String p = id.getNodeValue();
            platList.add(p);
            // Ids match case-insensitively. If several elements match, the last one wins, while
            // platList records every id, duplicates included.
            if (platName.equalsIgnoreCase(p)) {
              ret = (Element) n;
            }
          }
        }
      }
      return ret;
    }

    /** resolves a Document instance for the provided InputStream instance
     * @param strm
     * @return
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    private static Document getDocument(InputStream strm) throws ParserConfigurationException, SAXException, IOException {
      final DocumentBuilderFactory factory = SecureParserFactory.getBuilderFactory();
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      // Namespace awareness is required. Without it, getElementsByTagNameNS below would match no
      // elements.
      factory.setNamespaceAware(true);
      final DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(strm);
    }
  }
}
