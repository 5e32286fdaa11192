package wet.variants.javaRendering;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderingFilterTest {
    private static Server server;
    private static URLConnection conn;

    @BeforeClass
    public static void start() throws Exception {
	server = new Server(new InetSocketAddress("localhost", 0));
	WebAppContext context = new WebAppContext();
	context.setBaseResource(new ResourceCollection(
	    new String[] {"src/main/webapp", "src/test/webapp"}));
	server.setHandler(context);
	server.start();
    }

    private static String get(String path) throws Exception {
	conn = server.getURI().resolve(path).toURL().openConnection();
	return new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
    }

    @Test
    public void rendersWithItsStylesheet() throws Exception {
	String body = get("index.html");
	assertTrue(body.contains("<h1>Hello</h1>"));
	assertFalse(body.contains("xml-stylesheet"));
	assertEquals(body.length(), conn.getContentLength());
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
	String debug = page + "<div class=\"debug\"";
	assertEquals(page, get("bad.html"));
	assertEquals(page, get("bad.html?a=1"));
	assertTrue(get("bad.html?debug=true").startsWith(debug));
	assertTrue(get("bad.html?a=1&debug=true").startsWith(debug));
    }
}
