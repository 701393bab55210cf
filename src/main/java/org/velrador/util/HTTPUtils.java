/*
 * Opens URL connections with timeouts taken from Prefs.current and returns UTF-8 readers,
 * downloads to files, or reads whole pages into strings. fetch and fetchUntil go through
 * connectAsMozilla, which sends browser-like Accept, charset and User-Agent headers. With quiet
 * set, these methods print nothing and turn any failure into an empty string. Otherwise they
 * rethrow the failure as a RuntimeException. decode and encode wrap the URL codecs with UTF-8.
 */
package org.velrador.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velrador.vis.Prefs;

public class HTTPUtils {

	public static BufferedReader connect(URL url, boolean quiet) throws IOException {
		if(!quiet) System.out.print("Connecting "+url);
		URLConnection con=url.openConnection();
		con.setConnectTimeout(Prefs.current.timeout);
		con.setRequestProperty("Accept-Language", Prefs.current.language);
		con.setReadTimeout(Prefs.current.timeout);
		// The body is always decoded as UTF-8, whatever charset the server declares.
		BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream(),Charset.forName("utf8")));
		if(!quiet) System.out.print(", reading ");
		return reader;
	}
	
	public static BufferedReader connectAsMozilla(URL url, boolean quiet) throws IOException {
		if(!quiet) System.out.print("Connecting "+url);
		URLConnection con=url.openConnection();
		con.setConnectTimeout(Prefs.current.timeout);
		con.setReadTimeout(Prefs.current.timeout);
		con.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		con.setRequestProperty("Accept-Language", Prefs.current.language );
		con.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.8.0.5) Gecko/20060719 Firefox/1.5.0.5");
		BufferedReader reader=new BufferedReader(new InputStreamReader(con.getInputStream(),Charset.forName("utf8")));
		if(!quiet) System.out.print(", reading ");
		return reader;
	}

	static void download(URL url, File file) throws IOException {
		System.out.print("Downloading "+url+"...");
		URLConnection con=url.openConnection();
		con.setConnectTimeout(Prefs.current.timeout);
		con.setReadTimeout(Prefs.current.timeout);
		// This is read before the body. getLastModified returns 0 when the header is absent, and
		// the file then gets time 0.
		long filetime=con.getLastModified();
		InputStream stream=con.getInputStream();
		OutputStream out=new FileOutputStream(file);
		byte[] buf=new byte[4096];
		int len=0;
		// read returns -1 at end of stream; both streams are closed, also when it fails.
		try(stream; out) {
			while((len=stream.read(buf))>0)
				out.write(buf,0,len);
		}
		// This runs only after the copy succeeded, since an exception leaves the method first.
		file.setLastModified(filetime);
		System.out.println(" -> "+file.getPath()+" OK" );
	}
	
	static long getLastModified(URL url) throws IOException {
		URLConnection con=url.openConnection();
		con.setConnectTimeout(Prefs.current.timeout);
		con.setReadTimeout(Prefs.current.timeout);
		// Opens no body stream and returns milliseconds since the epoch, or 0 if unknown.
		return con.getLastModified();
	}
	
	public static String fetch(String urlstring, boolean quiet) { 
		try {
			URL url=new URL(urlstring);
			BufferedReader r=connectAsMozilla(url,quiet);
			StringBuilder b=new StringBuilder(1024);
			String s;
			try(r) {
				// readLine drops line terminators, so a page with lines "a" and "b" becomes "ab".
				while((s=r.readLine())!=null)
					b.append(s);
			}
			if(!quiet) System.out.println(b.length()+" chars finished.");
			return b.toString();
		} catch(Exception e) {
			// Catches every Exception, including a malformed URL, timeouts and read errors.
			if(!quiet) 
				throw new RuntimeException(e);
			else
				return "";
		}
	}
	
	public static String fetchUntil(String urlstring, Pattern pause, boolean quiet) { 
		try {
			URL url=new URL(urlstring);
			BufferedReader r=connectAsMozilla(url,quiet);
			StringBuilder b=new StringBuilder(1024);
			String s;
			Matcher m=pause.matcher("");
			try(r) {
				while((s=r.readLine())!=null) {
					b.append(s);
					m.reset(s);
					// The matching line is already appended, so the result ends with the line
					// containing the pause match, and the rest of the page is not read.
					if(m.find()) break;
				}
			}
			if(!quiet) System.out.println(b.length()+" chars finished.");
			return b.toString();
		} catch(Exception e) {
			if(!quiet)
				throw new RuntimeException(e);
			else
				return "";
		}
	}

	
	public static String decode(String s) {
		try {
			// Every Java platform must support UTF-8, so this rethrow is not expected to run.
			return URLDecoder.decode(s, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
			
	

}
