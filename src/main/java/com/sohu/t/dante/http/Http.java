/*
 * Holds one process-wide HttpClient and runs requests through it, turning each response into an
 * HttpResponseData. init builds the client and applies the proxy from ApnUtil. It must run before
 * setProxy or connServer, because both read mutiClient directly. connServer executes a request and
 * reads a 200 body as a String or a byte[], unpacking gzip when the server says so. Protocol and
 * I/O failures are caught and written to errorMsg rather than thrown, and a later failure
 * overwrites an earlier message. Its finally block closes the streams, consumes the entity so the
 * connection goes back to the pool, and prunes stale connections.
 */
package com.sohu.t.dante.http;

import com.sohu.t.dante.App;
import com.sohu.t.dante.tools.ApnUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Http {
	public enum HttpMethod {
		GET, POST, DELETE
	}
    /**
     * Set only by init; every request and setProxy use whatever client is here at that moment.
     */
    private static HttpClient mutiClient;
    /**
     * Milliseconds. It is used as both the connect and the read timeout, and as the idle cutoff
     * applied after each request.
     */
    private static final int TIMEOUT = 30000;
    
    /**
     * Calling this again replaces the client for later requests and re-reads the proxy.
     */
    public static void init() {
    	// On re-init, the old client's expired and idle connections are closed before the client
    	// is replaced. mutiClient never becomes null here, as other threads may be using it.
    	if (mutiClient != null) {
    		mutiClient.getConnectionManager().closeExpiredConnections();
    		mutiClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    	}
    	mutiClient = getMutiClient();
    	
        // This runs after the new client is assigned, because setProxy writes into mutiClient's
        // params; run earlier, it would only reach the old client.
        Http.setProxy(ApnUtil.getProxy(App.getInstance()));
    }
    
    /**
     * Sets the default proxy route on the client held now only; the next init builds a new client
     * and sets the proxy again.
     */
    public static void setProxy(HttpHost proxy) {
        mutiClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                proxy);
    }
    
    private static HttpClient getMutiClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        // A thread-safe pool lets requests from several threads share the one client.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    // 请求服务器
    public static HttpResponseData connServer(HttpRequestBase request,
            HttpResponseData httpData, boolean isBinary) {
    	System.out.println("http url----------->"+request.getURI());
        BufferedReader reader = null;
        InputStream in = null;
        HttpResponseData feedBack;
        if(httpData == null){
        	feedBack = new HttpResponseData();
        }else{
        	feedBack = httpData;
        	// reset clears status, data and messages from the last use but keeps url, so url is
        	// set again next.
        	feedBack.reset();
        	feedBack.url = request.getURI().toString();
        }
        
        HttpResponse response = null;
        HttpEntity entity = null;
        HttpClient client = null;
        try {
        	// A local copy means the finally block prunes the same client that ran the request,
        	// even if init swaps mutiClient meanwhile.
        	client = mutiClient;
        	try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				feedBack.errorMsg = "execute-ClientProtocolException:"+e.toString();
				e.printStackTrace();
			} catch (IOException e) {
				feedBack.errorMsg = "execute-IOException:"+e.toString();
				e.printStackTrace();
			}
            // response stays null when execute threw. In that case statusCode stays -1, errorMsg
            // holds the cause, and isSuccess is false.
            if (response != null) {
                entity = response.getEntity();
                feedBack.statusCode = response.getStatusLine()
                        .getStatusCode();
                feedBack.statusMsg = response.getStatusLine()
                        .getReasonPhrase();
                Header encoding = response
                        .getFirstHeader("Content-Encoding");

                // Only a 200 body is read. For any other status the body is left for
                // consumeContent in the finally block.
                if (feedBack.statusCode == HttpStatus.SC_OK) {
                    
                    // The match is exact and case-sensitive, so a header value of "GZIP" or "gzip,
                    // deflate" is read as raw bytes.
                    if(encoding != null && encoding.getValue().equals("gzip")){
                        try {
							in = new GZIPInputStream(entity.getContent());
						} catch (IllegalStateException e) {
							feedBack.errorMsg = "GZIP-IllegalStateException:"+e.toString();
							e.printStackTrace();
						} catch (IOException e) {
							feedBack.errorMsg = "GZIP-IOException:"+e.toString();
							e.printStackTrace();
						}
                    }else{
                    	try {
							in = entity.getContent();
						} catch (IllegalStateException e) {
							feedBack.errorMsg = "entity-IllegalStateException:"+e.toString();
							e.printStackTrace();
						} catch (IOException e) {
							feedBack.errorMsg = "entity-IOException:"+e.toString();
							e.printStackTrace();
						} 
                    }
                    
                    // When the stream could not be opened, errorMsg says why and data stays null.
                    if (isBinary && in != null) {
                        // Reads in chunks of up to 1024 bytes. For example, a 2500-byte body needs
                        // at least three reads: 1024, 1024 and 452.
                        byte[] data = new byte[1024];
                        int b = 0;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
							while ((b = in.read(data, 0, 1024)) != -1) {
							    baos.write(data, 0, b);
							}
						} catch (IOException e) {
							feedBack.errorMsg = "baos-IOException:"+e.toString();
							e.printStackTrace();
						}
                        // Set even after a read error, so data then holds only the bytes read
                        // before the failure.
                        feedBack.data = baos.toByteArray();
                        if(baos != null){
                        	try {
								baos.close();
							} catch (IOException e) {
								feedBack.errorMsg = "baos-close:"+e.toString();
								e.printStackTrace();
							}
                        }
                    } else if (in != null) {
                        // InputStreamReader without a charset decodes with the platform default.
                        reader = new BufferedReader(
                                new InputStreamReader(in));

                        StringBuilder sb = new StringBuilder();
                        String s;
                        try {
							// readLine drops line terminators, so "a\nb" is stored as "ab".
							while ((s = reader.readLine()) != null) {
							    sb.append(s);
							}
						} catch (IOException e) {
							feedBack.errorMsg = "reader-IOException:"+e.toString();
							e.printStackTrace();
						}

                        // Callers must cast data to String here and to byte[] in binary mode.
                        feedBack.data = sb.toString();
                    }

                } else {
                	feedBack.errorMsg = "status code error\n "+feedBack.statusCode+":"+feedBack.statusMsg;
                }
            }
        } finally {
        	if (reader != null) {
                try {
					reader.close();
				} catch (IOException e) {
					feedBack.errorMsg = "reader-close-IOException:"+e.toString();
					e.printStackTrace();
				}
            }

            if (in != null) {
                try {
					in.close();
				} catch (IOException e) {
					feedBack.errorMsg = "in-close-IOException:"+e.toString();
					e.printStackTrace();
				}
            }
            
            // Consuming the entity releases the pooled connection. This matters most for non-200
            // responses, whose body was never read.
            if (entity != null) {
                try {
					entity.consumeContent();
				} catch (IOException e) {
					feedBack.errorMsg = "entity-consumeContent-IOException:"+e.toString();
					e.printStackTrace();
				}
            }
            
            // Drops expired connections and any idle for more than 30 seconds; init, by contrast,
            // closes every idle one.
            client.getConnectionManager().closeExpiredConnections();
            client.getConnectionManager().closeIdleConnections(TIMEOUT, TimeUnit.MILLISECONDS);
        }

        return feedBack;
    }
}
