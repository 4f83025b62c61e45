/*
 * Tests PlatformConfigHelper as a Map of feature settings built from a
 * META-INF/adf-platform-config.xml file. Each test writes that file into its own folder, loads the
 * helper class afresh in a separate class loader so that its configuration is read again, and
 * checks the entries, diagnostic keys and logged warning it produces. System properties set by a
 * test choose the detected platform and are cleared after each test.
 */
package oracle.adfinternal.share.platform.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adf.share.platform.AdfServerPlatformUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 *  Tests PlatformConfigHelper, each scenario on classes loaded afresh so that the map is read again.
 */
class PlatformConfigHelperTest {

  /**
   * Root element opening with its namespace; tests append adf-platform elements and, for
   * well-formed files, the closing tag.
   */
  private static final String HEAD =
      "<adf-platform-config xmlns=\"http://xmlns.oracle.com/adf/platform/config\">";

  @TempDir
  Path dir;

  /** Clears the server properties that the tests set. */
  @AfterEach
  void clearProperties() {
    // These properties are JVM-wide, so leaving one set would make later tests detect a server
    // instead of javase.
    System.clearProperty("weblogic.Name");
    System.clearProperty("catalina.base");
  }

  /**
   * Loads PlatformConfigHelper in a new class loader that sees the given config file first.
   * @param name the folder under the temp dir that holds META-INF
   * @param config the config file's text, or null for no file
   * @return a new PlatformConfigHelper of that loader
   */
  @SuppressWarnings("unchecked")
  private Map<String, String> load(final String name, final String config) throws Exception {
    // getParent turns dir/name/META-INF back into dir/name, which becomes the loader's root.
    final Path root = Files.createDirectories(dir.resolve(name).resolve("META-INF")).getParent();
    if (config != null)
      Files.writeString(root.resolve("META-INF/adf-platform-config.xml"), config);
    final URL classes = PlatformConfigHelper.class.getProtectionDomain().getCodeSource().getLocation();
    // Listing root before the compiled classes lets the test file take precedence over any config
    // there, and the platform parent keeps the application loader from supplying its
    // already-loaded PlatformConfigHelper, so the class is defined again with fresh static state.
    final ClassLoader loader = new URLClassLoader(new URL[] {root.toUri().toURL(), classes},
        ClassLoader.getPlatformClassLoader());
    // The result can only be cast to Map, whose class is shared with the test; a cast to
    // PlatformConfigHelper would fail because the loaded class differs.
    return (Map<String, String>) loader.loadClass(PlatformConfigHelper.class.getName())
        .getConstructor().newInstance();
  }

  @Test
  void settingsOfDetectedPlatform() throws Exception {
    System.setProperty("catalina.base", ".");
    // Detected tomcat appears twice; the test expects only the later TOMCAT entry, matched without
    // regard to case, to count, so odl from the first entry stays absent.
    final Map<String, String> map = load("a", HEAD + "<adf-platform id=\"weblogic\"/>"
        + "<adf-platform id=\"tomcat\"><f name=\"odl\"/></adf-platform>"
        + "<adf-platform id=\"TOMCAT\" enabled=\"false\"><f name=\"mds\" enabled=\"true\"/>"
        + "<f name=\"dms\"/><f/></adf-platform></adf-platform-config>");
    assertEquals("true", map.get("mds_enabled"));
    // dms has no enabled attribute and takes its platform's enabled="false"; the nameless f adds
    // no key.
    assertEquals("false", map.get("dms_enabled"));
    assertEquals("false", map.get("default_enabled"));
    assertFalse(map.containsKey("_enabled"));
    assertFalse(map.containsKey("odl_enabled"));
  }

  @Test
  void defaultsWithLoggedReason() throws Exception {
    final Map<String, String> none = load("a", null);
    assertEquals("true", none.get("default_enabled"));
    // With no file, the URL entry is the text "null" and the platform list is empty.
    assertEquals("null", none.get("__CONF_URL"));
    assertEquals("", none.get("__PLATLIST"));

    final List<LogRecord> records = new ArrayList<>();
    // The freshly loaded class logs under the same logger name, so this handler sees its records.
    final Logger logger = Logger.getLogger(PlatformConfigHelper.class.getName());
    final Handler handler = new Handler() {
      @Override public void publish(LogRecord r) { records.add(r); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    logger.addHandler(handler);
    try {
      final Map<String, String> unlisted = load("b", HEAD + "<adf-platform id=\"weblogic\">"
          + "<f name=\"mds\"/></adf-platform><adf-platform id=\"tomcat\"/></adf-platform-config>");
      assertEquals("true", unlisted.get("default_enabled"));
      // javase is not listed, so only default_enabled is present; weblogic's mds is ignored.
      assertEquals(1, unlisted.keySet().stream().filter(k -> k.endsWith("_enabled")).count());
      final String warning = records.stream().filter(r -> r.getLevel() == Level.WARNING)
          .findFirst().orElseThrow().getMessage();
      assertTrue(warning.contains("javase"), warning);
      // The warning names the detected platform, the listed ids joined by ", ", and the config
      // URL.
      assertTrue(warning.contains("weblogic, tomcat"), warning);
      assertTrue(warning.contains(unlisted.get("__CONF_URL")), warning);
    } finally {
      logger.removeHandler(handler);
    }
  }

  @Test
  void diagnostics() throws Exception {
    System.setProperty("weblogic.Name", "server");
    final Map<String, String> map = load("a", HEAD + "<adf-platform id=\"javase\"/>"
        + "<adf-platform id=\"weblogic\"/><adf-platform id=\"javase\"/></adf-platform-config>");
    assertEquals("weblogic", map.get("__PLATFORM"));
    assertEquals(dir.resolve("a/META-INF/adf-platform-config.xml").toUri().toURL().toString(),
        map.get("__CONF_URL"));
    // Ids are listed in document order, with duplicates kept.
    assertEquals("javase, weblogic, javase", map.get("__PLATLIST"));
    assertTrue(map.containsKey("__LOADER"));
  }

  @Test
  void putAddsOnlyAbsentKeys() throws Exception {
    final Map<String, String> map = load("a", null);
    assertNull(map.put("mds_enabled", "false"));
    assertEquals("false", map.get("mds_enabled"));
    // put behaves like putIfAbsent: it returns the existing value and leaves it unchanged.
    assertEquals("true", map.put("default_enabled", "false"));
    assertEquals("true", map.get("default_enabled"));
    // A reader going through the map while another caller puts must not fail.
    map.keySet().forEach(k -> map.put("odl_enabled", "true"));
    assertThrows(UnsupportedOperationException.class, () -> map.remove("mds_enabled"));
    assertThrows(UnsupportedOperationException.class, () -> map.putAll(Map.of("a", "b")));
    assertThrows(UnsupportedOperationException.class, map::clear);
  }

  @Test
  void platformDetection() {
    // Assumes the JVM starts with none of the server properties set.
    assertEquals("javase", AdfServerPlatformUtil.getInternalPlatformName());
    System.setProperty("catalina.base", ".");
    System.setProperty("weblogic.Name", "server");
    // weblogic.Name is checked before catalina.base, so weblogic wins when both are set.
    assertEquals("weblogic", AdfServerPlatformUtil.getInternalPlatformName());
  }

  @Test
  void refusedConfig() throws Exception {
    final Path secret = Files.writeString(dir.resolve("secret.txt"), "secret");
    // The DOCTYPE declares an external entity pointing at a local file; the test expects the
    // document to be refused rather than have the entity read.
    final Map<String, String> doctype = load("a", "<!DOCTYPE adf-platform-config [<!ENTITY x SYSTEM \""
        + secret.toUri() + "\">]>" + HEAD + "<adf-platform id=\"javase\">&x;</adf-platform>"
        + "</adf-platform-config>");
    final Map<String, String> malformed = load("b", HEAD + "<adf-platform id=\"javase\">");
    for (final Map<String, String> map : List.of(doctype, malformed)) {
      // Neither construction fails; the error surfaces on the first map access as an
      // ExceptionInInitializerError wrapping a RuntimeException whose cause is the parser's
      // SAXException.
      final Throwable cause = assertThrows(ExceptionInInitializerError.class, map::size).getCause();
      assertEquals(RuntimeException.class, cause.getClass());
      assertInstanceOf(SAXException.class, cause.getCause());
    }
  }
}
