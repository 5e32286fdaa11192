/*
 * Post-processes pages by letting the chain render into a CharResponseWrapper and then running the
 * captured text through Tidy to get well-formed XML. If that text carries an xml-stylesheet
 * instruction, the stylesheet is fetched and applied with XSLT before the result goes to the real
 * response. Any exception in that pipeline sends the raw captured content instead, optionally
 * followed by a debug block. A fresh Tidy, factory and transformer are built per request, and init
 * and destroy keep no state.
 */
package wet.variants.javaRendering;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.tidy.Tidy;

public class RenderingFilter implements Filter {


    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
			 FilterChain chain)
	throws IOException, ServletException {

	HttpServletRequest hrequest = (HttpServletRequest)request;
	HttpServletResponse hresponse = (HttpServletResponse)response;

	CharResponseWrapper responseWrapper =
	    new CharResponseWrapper(hresponse);
	// The wrapper swallows all output, so nothing reaches the client until this filter writes it
	// below.
	chain.doFilter(request, responseWrapper);
	PrintWriter out = response.getWriter();
	String content = responseWrapper.toString();
	try {
	    out.write(process(content, hrequest, hresponse));
	} catch(Exception ex){
	    // fall back to the untransformed page; with debug=true the error
	    // is appended to it
	    out.write(content);
	    try {
		// Matches debug=true only as the first parameter or right after an ampersand, so
		// a=1&debug=true qualifies but a=1xdebug=true does not.
		if (hrequest.getQueryString()!=null &&
		    (hrequest.getQueryString()
		     .startsWith("debug=true") ||
		     hrequest.getQueryString().indexOf("&debug=true") > -1)){
		    
		    out.println("<div class=\"debug\" style=\"border:1px solid #555;background-color:#FFCCCC;padding:0 2em\"><h1>Debug Information</h1><h2>"+escape(ex.toString())+"</h2><h3>Stack Trace</h3><p>");
		    for (StackTraceElement stack : ex.getStackTrace()){
			out.println(escape(stack.toString())+"<br />");
		    }
		    out.println("</p></div>");
		}
	    } catch(Exception err){
	    }
	}
    }

    protected String process(String content,HttpServletRequest request, HttpServletResponse response) throws TransformerConfigurationException, TransformerException {
	Source styleSource = null;

	// Tidy runs first so that both the stylesheet regex and the XSLT parser see XML rather than
	// loose HTML.
	content = clean(content);

	styleSource = getStylesheet(content, request, response);
	if (styleSource != null) {
	    
	    StringReader sr = new StringReader(content);
	    // The system ID is the requested resource's file path, so relative references inside the
	    // document resolve against its location.
	    Source xmlSource =
		new StreamSource(
		    sr,
		    request.getServletContext()
		    .getRealPath(
			request.getRequestURI().substring(
			    request.getContextPath().length())));
	    
	    TransformerFactory transformerFactory =
		TransformerFactory.newInstance();
	    // Set before newTransformer so the secure-processing limits also cover compiling the
	    // fetched stylesheet.
	    transformerFactory.setFeature(
		XMLConstants.FEATURE_SECURE_PROCESSING, true);

	    Transformer transformer =
		transformerFactory.newTransformer(styleSource);
	    CharArrayWriter caw = new CharArrayWriter();
	    StreamResult result =
		new StreamResult(caw);
	    transformer.transform(xmlSource, result);
	    // The transformed text has a different length, so the header is recomputed as the byte
	    // count in the response charset; the untransformed path leaves it untouched.
	    response.setContentLength(caw.toString().getBytes(
		Charset.forName(response.getCharacterEncoding())).length);
	    
	    return caw.toString();
	}
	return content;
    }



    protected Source getStylesheet(String content,
				 HttpServletRequest request, HttpServletResponse response) {

	// Captures the href of the first stylesheet instruction. For example, <?xml-stylesheet
	// type="text/xsl" href="page.xsl"?> yields page.xsl, and a '?' anywhere inside the instruction
	// prevents a match.
	Pattern p = Pattern.compile(
	    "<\\?xml-stylesheet [^\\?]*href=['\"]([^'\"]*)['\"][^\\?]*\\?>");
	Matcher m = p.matcher(content);
	if (m.find()) {
	
	    try {
		URI requestedUrl = URI.create(request.getRequestURL().toString());
		URI styleUrl = requestedUrl.resolve(m.group(1));

		URLConnection conn = styleUrl.toURL().openConnection(); 
		return new StreamSource(
		    conn.getInputStream(),
		    request.getServletContext().getRealPath(m.group(1)));
	    } catch(MalformedURLException err){
		// Returning null makes process serve the cleaned page untransformed, while exceptions not
		// caught here reach the fallback in doFilter.
		return null;
	    } catch(IOException err){
		return null;
	    }
	}
        return null;
    }

    protected String clean(String content){
	Tidy tidy = new Tidy(); // obtain a new Tidy instance
        // XML output with numeric entities avoids named entities such as nbsp, which an XML parser
        // would reject because no doctype is emitted.
        tidy.setXmlOut(true);
        tidy.setHideComments(false);
        tidy.setDocType("omit"); 
        // Forces output even when Tidy finds errors, so malformed pages still yield text to
        // transform.
        tidy.setForceOutput(true);
        tidy.setWraplen(0); // disable wrapping
        tidy.setNumEntities(true);
	tidy.setMakeClean(true);

	StringReader input = new StringReader(content);
	StringWriter output = new StringWriter();
	tidy.parse(input, output);
	input.close();
	return output.toString();
    }

    protected String escape(String text){
	// Ampersands are replaced first so the ones added for < and > are not escaped again; <a&b>
	// becomes &lt;a&amp;b&gt;.
	return text.replace("&", "&amp;").replace("<", "&lt;")
	    .replace(">", "&gt;");
    }


    public void destroy() {
    }

    
}
