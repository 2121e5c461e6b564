/*
 * Sends blocking HTTP POST and GET requests with HttpURLConnection and returns the whole response
 * body as text. Both use a 20-second connect and read timeout, send an empty User-Agent, read the
 * body line by line and disconnect in finally. The POST writes the given parameter string as UTF-8
 * and can ask for gzip and unpack it; the GET reads the body as it comes.
 */
package org.renralor.android.mixradio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Performs HTTP requests
 *
 */
public class CustomHttpClient {
    /** Times in milliseconds */
	public static final int HTTP_TIMEOUT = 20 * 1000;//20 sec
    
    /**
     * Executes the HTTP post request
     * @param url
     * @param params
     * @return The resulting content
     * @throws IOException
     */
    public  static StringBuffer executeHttpPost(String url, String params, boolean gzip) throws IOException {
    	// IOExceptions are printed and thrown on, so a failed request returns nothing. readLine
    	// strips line breaks, so lines come back joined with no separator.
    	Log.d("mixradio", "executeHttpPost url: " + url);
        StringBuffer stb = new StringBuffer("");
        HttpURLConnection connection = null;
        try {
				URL obj = new URL(url);
				connection = (HttpURLConnection) obj.openConnection();
				connection.setReadTimeout(HTTP_TIMEOUT);
				connection.setConnectTimeout(HTTP_TIMEOUT);
				if (gzip) {
					// Only asks for gzip; the reader below unpacks only when the response's
					// Content-Encoding says gzip.
					connection.setRequestProperty("Accept-Encoding", "gzip");
				}
				// An empty value is sent as the User-Agent header.
				connection.setRequestProperty("User-Agent", "");
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect(); 
	        
				//Send request
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
				        new OutputStreamWriter(os, "UTF-8"));
				// params is written exactly as given; no encoding or Content-Type header is added
				// here, so the caller supplies a ready body.
				writer.write(params);
				writer.flush();
				writer.close();
				os.close();

				// getInputStream throws an IOException for error status codes such as 404 or 500,
				// so those reach the catch below.
				InputStream inputStream = connection.getInputStream();
				
				String encoding = connection.getHeaderField("Content-Encoding");
				// No charset is named for the reader, so the platform default is used to decode
				// the body.
				BufferedReader in = (encoding != null && encoding.equalsIgnoreCase("gzip") ? new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream))) : new BufferedReader(new InputStreamReader(inputStream)));
				String line = null;
		        while (( line=in.readLine())!=null) {
		            stb.append(line);
		        }
		        in.close();
        }catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return stb;
    }

	/**
	 * Unlike the POST, this asks for no compression and returns a String; lines are also joined
	 * with no separator.
	 */
	public static String executeHttpGet(String url) throws Exception {
       
	   StringBuffer stb = new StringBuffer("");
	   HttpURLConnection connection = null;
	   try {
		        URL obj = new URL(url);
		        connection = (HttpURLConnection) obj.openConnection();
		        connection.setReadTimeout(HTTP_TIMEOUT);
				connection.setConnectTimeout(HTTP_TIMEOUT);
				
				connection.setRequestProperty("User-Agent", "");
				
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect(); 
		   
			   InputStream is = connection.getInputStream();
			   // A gzip-encoded body would be read undecoded here, since no Accept-Encoding is set
			   // and no unpacking is done.
			   BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			   String line = null;
		       while (( line=reader.readLine())!=null) {
		            stb.append(line);
		       }
		       reader.close();
        
        } catch (IOException e) { 
        	e.printStackTrace();
        	throw e;
   	   } finally {
   	   	if (connection != null) connection.disconnect();
   	   }
       return stb.toString();
  }

}
