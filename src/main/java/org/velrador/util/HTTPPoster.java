/*
 * Sends one file field as a multipart/form-data POST. The constructor opens the connection and
 * writes the opening boundary and part headers. The caller then writes the file bytes to
 * getStream(), and close() writes the closing boundary and reads the response.
 */
package org.velrador.util;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPPoster {

	final String boundary =  "****************";

	HttpURLConnection con;
	PrintStream printer;
	
	public HTTPPoster(URL url, String fieldname, String filename) throws IOException {
		con = (HttpURLConnection)url.openConnection();
		
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		
		printer = new PrintStream(con.getOutputStream());
		
		printer.print("--"+boundary+"\r\n");
		printer.print("Content-Disposition: form-data; name=\""+fieldname+"\"; filename=\""+filename+"\"\r\n");
		printer.print("\r\n");
	}
		
	public PrintStream getStream() {
		return printer;
	}
	
	public void close() throws IOException {
		printer.print("\r\n");
		printer.print("--"+boundary+"--\r\n");
		printer.close();		
		// Opening the input stream completes the request and waits for the server's response.
		con.getInputStream().close();
		con.disconnect();
	}
}
