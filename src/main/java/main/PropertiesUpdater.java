/*
 * Command-line tool that encrypts stored passwords in place under an installation folder. It reads
 * an optional folder from the arguments. It then replaces one password property in each listed
 * properties file with its encrypted Base64 form, and does the same for each host's default
 * password in hosts.xml. Every value passes through one AES cipher built once in the static
 * initializer, and every change overwrites the file it came from.
 */
package main;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.ResourceUtil;

public class PropertiesUpdater {

    private static final Logger LOGGER = LogManager.getLogger(PropertiesUpdater.class);

    /**
     * Its bytes in the platform default charset become the AES key, so it must encode to 16, 24 or
     * 32 bytes or cipher initialization fails.
     */
    private static final String ENCRYPTION_KEY = "KEY_PLACEHOLDER_";
    private static final String SEQUEL_PATH_PARAM = "-s";
    private static final String DEFAULT_CONFIG_FOLDER_PATH = "/conf/";
    private static final String DEFAULT_SEQUEL_PATH = ".";
    private static final String HOSTS_XML_PATH = "/webapps/Sequel/WEB-INF/classes/hosts.xml";
    /**
     * Filled in the static block; a HashMap has no fixed order, so the properties files are
     * processed in no guaranteed sequence.
     */
    private static final Map<String, String> PROPERTIES_TO_UPDATE = new HashMap<>();

    private static String sequelPath = DEFAULT_SEQUEL_PATH;
    /**
     * Stays null if initialization fails, and encrypt then throws IllegalStateException on every
     * call.
     */
    private static Cipher ecipher;

    static {
        SecretKey key = new SecretKeySpec(ENCRYPTION_KEY.getBytes(), "AES");
        try {
            // Plain "AES" leaves the mode and padding to the provider's default.
            ecipher = Cipher.getInstance("AES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            LOGGER.error("Failed in initialization of ecipher", e);
        }

        // properties file (relative to the sequel path) -> name of the password property to encrypt
        PROPERTIES_TO_UPDATE.put(DEFAULT_CONFIG_FOLDER_PATH + "mail.properties", "mail.smtp.password");
        PROPERTIES_TO_UPDATE.put(DEFAULT_CONFIG_FOLDER_PATH + "viewPoint.properties", "password");
    }

    public static void main(String[] args) {
        // A "-s" followed by a value sets the folder; the last such pair wins, a trailing "-s"
        // with no value is ignored and other arguments are skipped, e.g. {"-s", "/opt/app"} gives
        // /opt/app/conf/mail.properties.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(SEQUEL_PATH_PARAM)) {
                i++;
                if (i < args.length) {
                    sequelPath = args[i];
                }
            }
        }

        // An exception from encrypt here is not caught, so it ends main before hosts.xml is
        // touched.
        for (Map.Entry<String, String> entry : PROPERTIES_TO_UPDATE.entrySet()) {
            updateProperties(sequelPath + entry.getKey(), entry.getValue());
        }
        try {
            updateHostsXml();
        } catch (Exception e) {
            LOGGER.error("Error while trying to update hosts.xml", e);
        }
    }

    /**
     * Encrypts one property and rewrites the file; when the property is absent, including when the
     * file could not be read and loaded empty, nothing is written but success is still logged.
     */
    private static void updateProperties(String propertiesFilePath, String paramName) {
        LOGGER.info("Property file '{}' update started", propertiesFilePath);

        Properties properties = ResourceUtil.loadProperties(propertiesFilePath);
        String value = properties.getProperty(paramName);
        if (value != null) {
            properties.setProperty(paramName, encrypt(value));
            if (!ResourceUtil.storeProperties(propertiesFilePath, properties)) {
                return;
            }
        }

        LOGGER.info("Property file '{}' updated successfully", propertiesFilePath);
    }

    private static void updateHostsXml() throws Exception {
        LOGGER.info("Hosts.xml update started");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Turning off external entities keeps the parser from pulling in outside content that the
        // document names.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // With the default folder this resolves to ./webapps/Sequel/WEB-INF/classes/hosts.xml.
        File hostsXmlFile = new File(sequelPath + HOSTS_XML_PATH);
        Document doc = db.parse(hostsXmlFile);

        doc.normalize();

        NodeList hosts = doc.getElementsByTagName("host");
        for (int i = 0; i < hosts.getLength(); i++) {
            // Searches all descendants of the host, but only the first default_password match and
            // its first child node, normally its text, is encrypted; empty elements are skipped.
            NodeList defaultPasswords = ((Element) hosts.item(i)).getElementsByTagName("default_password");
            if (defaultPasswords.getLength() > 0 && defaultPasswords.item(0).getFirstChild() != null) {
                Node passwordText = defaultPasswords.item(0).getFirstChild();
                passwordText.setNodeValue(encrypt(passwordText.getNodeValue()));
            }
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(hostsXmlFile);

        // Writes the whole DOM back over the file it was read from.
        transformer.transform(source, result);

        LOGGER.info("Hosts.xml updated successfully");
    }

    /**
     * Encodes the text as UTF-8, encrypts it with the shared cipher and returns Base64 text; null
     * comes back unchanged. Each run encrypts whatever value is present, so a value that is
     * already encrypted is encrypted again.
     */
    private static String encrypt(String plainText) {
        if (plainText != null) {
            try {
                byte[] utf8 = plainText.getBytes("UTF-8");
                byte[] enc = ecipher.doFinal(utf8);
                return Base64.getEncoder().encodeToString(enc);
            } catch (Exception e) {
                LOGGER.error("Failed in Encryption of String", e);
                throw new IllegalStateException("Failed in Encryption of String", e);
            }
        }
        return plainText;
    }
}
