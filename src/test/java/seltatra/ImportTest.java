/*
 * Imports text over HTTP from a local server into today's notes and manages the saved URL list.
 * The server binds a system-chosen port on the loopback address. /page records the request method
 * and returns a fixed Windows-1250 body, and /fail answers 500 with no body. Screens are reached
 * from the start list's Import item, whose URL box offers OK, Save URL and From list.
 */
package seltatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ImportTest {

    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    static volatile String method;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "Miłość, góra" in Windows-1250
        byte[] page = {'M', 'i', (byte) 0xb3, 'o', (byte) 0x9c, (byte) 0xe6, ',', ' ', 'g', (byte) 0xf3, 'r', 'a'};
        server.createContext("/page", exchange -> {
            method = exchange.getRequestMethod();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Phone.start("en");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static TextBox urlBox() {
        Phone.select(Phone.toStart(), "Import");
        return Phone.screen(TextBox.class, "URL");
    }

    static void importFrom(TextBox box, String url) {
        box.setString(url);
        Phone.command(box, "OK");
    }

    static TextBox saveUrl(TextBox box, String url) {
        box.setString(url);
        Phone.command(box, "Save URL");
        Phone.alert("Saved");
        // After the Saved alert times out, the same box is expected back.
        return Phone.waitFor(TextBox.class, b -> b == box);
    }

    @Test
    public void aPostedPageArrivesWithItsPolishLettersAndIsSavedAsANoteOfToday() {
        importFrom(urlBox(), base + "/page");
        Form reply = Phone.screen(Form.class, NotesTest.TODAY_PATH);
        // The expected text shows that the body is decoded as Windows-1250, and the method check
        // shows that the import uses POST.
        assertEquals("Miłość, góra", ((StringItem) reply.get(0)).getText());
        assertEquals("POST", method);
        Phone.command(reply, "OK");
        TextBox title = Phone.screen(TextBox.class, "Title");
        title.setString("page");
        Phone.command(title, "OK");
        Phone.alert("Saved");
        Phone.select(Phone.toStart(), "Today");
        // The list reached from Today has two spaces after Files, unlike the one-space title shown
        // after saving.
        Phone.select(Phone.screen(List.class, "Files  " + NotesTest.TODAY_PATH), "page");
        assertEquals("Miłość, góra", ((StringItem) Phone.screen(Form.class, "page").get(0)).getText());
    }

    @Test
    public void aMissingUrlAServerErrorAndNoServerGiveTheirAlerts() throws Exception {
        // Saving a URL first ensures the URL store holds a record, so the box reopened after the
        // alert can be compared with its first string.
        TextBox box = saveUrl(urlBox(), base + "/first");
        // A URL with no host gives URL not defined and reopens the URL box.
        importFrom(box, "http://");
        Phone.alert("URL not defined");
        box = Phone.screen(TextBox.class, "URL");
        assertEquals(Storage.readFirstString(Seltatra.URL_STORE), box.getString());

        importFrom(box, base + "/fail");
        Phone.alert("Data not changed");

        int closedPort;
        // The port is bound and then released by this try block before the request is made, so the
        // import gets no reply and leaves the data unchanged.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        importFrom(urlBox(), "http://127.0.0.1:" + closedPort + "/page");
        Phone.alert("Data not changed");
    }

    @Test
    public void savedUrlsAreListedPickedAndDeleted() {
        TextBox box = saveUrl(urlBox(), base + "/a");
        box = saveUrl(box, base + "/b");
        Phone.command(box, "From list");
        List urls = Phone.screen(List.class, "URL");
        java.util.List<String> items = java.util.Arrays.asList(Phone.items(urls));
        // Other tests in this class may already have saved URLs to the same store, so only
        // containment is checked, and the later size is compared with items.
        assertTrue(items.containsAll(java.util.List.of(base + "/a", base + "/b")));

        Phone.select(urls, base + "/a");
        box = Phone.screen(TextBox.class, "URL");
        assertEquals(base + "/a", box.getString());

        Phone.command(box, "From list");
        urls = Phone.screen(List.class, "URL");
        Phone.highlight(urls, base + "/a");
        Phone.command(urls, "Delete");
        Phone.alert("Deleted");
        urls = Phone.screen(List.class, "URL");
        assertEquals(items.size() - 1, urls.size());
        assertFalse(java.util.Arrays.asList(Phone.items(urls)).contains(base + "/a"));
        // Deleting through the list must leave no record listener on the store that Storage keeps
        // open.
        assertEquals("no enumeration stays registered on the open store", 0, Phone.storeListeners());

        // After Delete all, From list finds nothing and shows Empty list, then returns to the URL
        // box.
        Phone.command(urls, "Delete all");
        Phone.alert("Deleted");
        Phone.command(Phone.screen(TextBox.class, "URL"), "From list");
        Phone.alert("Empty list");
        Phone.screen(TextBox.class, "URL");
    }
}
