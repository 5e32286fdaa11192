/*
 * Buffers everything downstream code writes, through either the writer or the output stream, in
 * memory instead of the real response. toString returns the captured text: the writer's characters
 * first, then the stream's bytes decoded with the response's character encoding.
 */
package wet.variants.javaRendering;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CharResponseWrapper extends HttpServletResponseWrapper {
    private CharArrayWriter output;
    private ByteArrayOutputStream bytes;

    public String toString() {
        return output.toString() + new String(bytes.toByteArray(),
	    Charset.forName(getCharacterEncoding()));
    }

    public CharResponseWrapper(HttpServletResponse response){
	super(response);
	output = new CharArrayWriter();
	bytes = new ByteArrayOutputStream();
    }

    public PrintWriter getWriter(){
	// Each call wraps the same shared buffer, so text from repeated getWriter calls accumulates in
	// one place.
	return new PrintWriter(output);
    }

    public ServletOutputStream getOutputStream(){
	return new ServletOutputStream() {
	    public void write(int b){
		bytes.write(b);
	    }

	    public boolean isReady(){
		return true;
	    }

	    public void setWriteListener(WriteListener listener){
	    }
	};
    }
}
