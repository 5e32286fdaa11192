/*
 * Tests an HTML rendering filter through a live Jetty server that serves the app's webapp folder
 * alongside test pages, plus one servlet producing a UTF-8 page. Each test fetches pages over HTTP
 * and checks the styled result, the cleaned fallback for pages without a usable stylesheet, and
 * that a failed transform sends the page unchanged unless debug output is requested.
 */
package wet.variants.javaRendering;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderingFilterTest {
    private static Server server;
    private static URLConnection conn;

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 lets the OS pick a free port, and server.getURI() later reports the real one.
	server = new Server(new InetSocketAddress("localhost", 0));
	WebAppContext context = new WebAppContext();
	context.setBaseResource(new ResourceCollection(
	    new String[] {"src/main/webapp", "src/test/webapp"}));
	context.addServlet(new ServletHolder(new HttpServlet() {
	    protected void doGet(HttpServletRequest req,
				 HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		// The two non-ASCII characters take two bytes each in UTF-8, so byte and character counts
		// differ.
		resp.getOutputStream().write(("<?xml-stylesheet href=\"page.xsl\"?>"
		    + "<title>\u0434\u0430</title>").getBytes("UTF-8"));
	    }
	}), "/utf8.html");
	server.setHandler(context);
	server.start();
    }

    private static String get(String path) throws Exception {
	// Kept in a static field so tests can read response headers after get returns.
	conn = server.getURI().resolve(path).toURL().openConnection();
	// The "\\A" delimiter makes the whole stream one token, and an empty body would throw
	// NoSuchElementException.
	return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void rendersWithItsStylesheet() throws Exception {
	String body = get("index.html");
	assertTrue(body.contains("<h1>Hello</h1>"));
	assertFalse(body.contains("xml-stylesheet"));
	assertEquals(body.length(), conn.getContentLength());
	body = get("utf8.html");
	assertTrue(body.contains("<h1>\u0434\u0430</h1>"));
	// Counts bytes here, because the character count would fall short by two.
	assertEquals(body.getBytes("UTF-8").length, conn.getContentLength());
    }

    @Test
    public void cleansPageWithoutUsableStylesheet() throws Exception {
	String body = get("plain.html");
	assertTrue(body.contains("<p>one</p>"));
	assertTrue(body.contains("<span style=\"color: red\">x</span></p>"));
	assertTrue(get("missing.html").contains("<br />"));
    }

    @Test
    public void failedTransformSendsOriginal() throws Exception {
	String page = new String(
	    Files.readAllBytes(Paths.get("src/test/webapp/bad.html")));
	// Debug output is the original page followed by an appended debug div.
	String debug = page + "<div class=\"debug\"";
	assertEquals(page, get("bad.html"));
	// An unrelated query parameter must not turn on debug output.
	assertEquals(page, get("bad.html?a=1"));
	String shown = get("bad.html?debug=true");
	assertTrue(shown.startsWith(debug));
	assertTrue(shown.contains("&lt;/xsl:template&gt;"));
	assertTrue(get("bad.html?a=1&debug=true").startsWith(debug));
    }
}
