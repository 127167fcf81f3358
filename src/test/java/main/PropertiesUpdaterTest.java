/*
 * Tests that running PropertiesUpdater's main with "-s" and a root folder encrypts password values
 * in place under that root: the password keys of conf/mail.properties and
 * conf/viewPoint.properties, and the default_password elements of
 * webapps/Sequel/WEB-INF/classes/hosts.xml. Each test writes its fixture files into a fresh
 * temporary root and runs main once. It then reads the files back and decrypts the changed values
 * to compare them with the original plaintext.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.ResourceUtil;

class PropertiesUpdaterTest {

    /**
     * JUnit gives each test method its own empty directory, so fixtures from one test never reach
     * another.
     */
    @TempDir
    Path folder;

    /**
     * These assertions pass only if the updater encrypts with this same key and "AES"
     * transformation and writes the ciphertext as Base64.
     */
    private static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("KEY_PLACEHOLDER_".getBytes(), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private Path write(String relativePath, String content) throws Exception {
        Path file = folder.resolve(relativePath);
        // The fixture paths are nested, so parent folders must exist before writing.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    @Test
    void encryptsBothPasswordPropertiesAndKeepsTheOthers() throws Exception {
        Path mail = write("conf/mail.properties", "mail.smtp.host=smtp.local\nmail.smtp.password=mailSecret\n");
        Path viewPoint = write("conf/viewPoint.properties", "user=admin\npassword=viewSecret\n");

        PropertiesUpdater.main(new String[] {"-s", folder.toString()});

        Properties mailProperties = ResourceUtil.loadProperties(mail.toString());
        assertEquals("mailSecret", decrypt(mailProperties.getProperty("mail.smtp.password")));
        assertEquals("smtp.local", mailProperties.getProperty("mail.smtp.host"));
        assertEquals("viewSecret", decrypt(ResourceUtil.loadProperties(viewPoint.toString()).getProperty("password")));
    }

    @Test
    void encryptsTheDefaultPasswordOfEveryHostThatHasOneAndLeavesAnEmptyOne() throws Exception {
        Path hosts = write("webapps/Sequel/WEB-INF/classes/hosts.xml", "<hosts>"
                + "<host><name>a</name><default_password>first</default_password></host>"
                + "<host><name>b</name><default_password>second</default_password></host>"
                + "<host><name>c</name></host>"
                + "<host><name>d</name><default_password/></host></hosts>");

        PropertiesUpdater.main(new String[] {"-s", folder.toString()});

        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(hosts.toFile())
                .getElementsByTagName("host");
        assertEquals("first", decrypt(password(list, 0)));
        assertEquals("second", decrypt(password(list, 1)));
        // Host c had no default_password, and the updater must not add one.
        Element third = (Element) list.item(2);
        assertEquals(0, third.getElementsByTagName("default_password").getLength());
        // getTextContent joins all descendant text, so "c" alone shows nothing was added beside
        // the name.
        assertEquals("c", third.getTextContent());
        // An empty element stays empty rather than holding an encrypted empty string.
        assertEquals("", password(list, 3));
    }

    /**
     * The helper assumes the host has a default_password child; item(0) is null otherwise.
     */
    private static String password(NodeList hosts, int index) {
        return ((Element) hosts.item(index)).getElementsByTagName("default_password").item(0).getTextContent();
    }

    @Test
    void leavesAPropertiesFileWithoutItsPasswordAsItWasAndSurvivesMissingFiles() throws Exception {
        Path viewPoint = write("conf/viewPoint.properties", "# no password here\nuser=admin\n");
        byte[] before = Files.readAllBytes(viewPoint);

        PropertiesUpdater.main(new String[] {"-s", folder.toString()});

        // Comparing bytes shows the file was not rewritten at all, because rewriting could drop or
        // change the comment line.
        assertArrayEquals(before, Files.readAllBytes(viewPoint));
        // A missing file must not be created.
        assertTrue(Files.notExists(folder.resolve("conf/mail.properties")));
    }
}
