/*
 * Runs HTTP GET, POST and file-download requests on background threads, one per transaction id,
 * and reports each outcome through the native httpCalback with an error code, an HTTP status and a
 * body. The static entry points first call abort(id) for any request already running under the
 * same id. They then build a NativeHttpClient holding the URL, headers and delegate value, attach
 * a worker thread, register it in the shared fThreadmap and start it. A worker calls back only
 * while its state is still running, so an abort silences it. On exit it sets STATE_DONE, which
 * releases abort() waiters, and drops its own map entry.
 */
package com.welletro.halo.httpmon;

import com.welletro.halo.DWStatusCode;
import com.welletro.halo.DWThreadState;
import com.welletro.halo.utils.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NativeHttpClient 
{
    /**
     * Shared by all callers and keyed by the boxed transaction id, so each id has at most one
     * entry. Every read and write synchronizes on the map itself. An entry leaves either through
     * abort(id) or through its worker's finally block.
     */
    private static Map<Object,NativeHttpClient> fThreadmap = new HashMap<Object,NativeHttpClient>();
    /**
     * Base for the three workers; the state field is read and written only under this thread's own
     * monitor, because it is set by the worker and by a caller of abort() on another thread.
     */
    private class NativeHttpClientThreadBase extends Thread {
        HttpClient httpclient = null;
        /**
         * Moves from STATE_NOT_STARTED to STATE_RUNNING when run() begins, may become STATE_ABORT,
         * and ends at STATE_DONE.
         */
        DWThreadState state = DWThreadState.STATE_NOT_STARTED;
        
        NativeHttpClientThreadBase() {}

        public DWThreadState getThState() {
            synchronized (this) {
                return state;
            }
        }
        /**
         * STATE_DONE is terminal: once a worker has finished, a later setThState(STATE_ABORT) from
         * abort() is ignored, so the wait loop in abort() returns on its first check.
         */
        public void setThState(DWThreadState s) {
            synchronized (this) {
                if (state != DWThreadState.STATE_DONE) {
                    state = s;
                }
            }
        }
        
        /**
         * Blocks the calling thread, polling every 100 ms, until the worker's finally block sets
         * STATE_DONE. An interrupt is printed and the polling goes on, so this returns only when
         * the worker ends.
         */
        public void abort() {
            while(getThState() !=  DWThreadState.STATE_DONE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            
        }
    }
    
    /**
     * Set by the static entry points before the client is put in fThreadmap; abort(id)
     * dereferences it on whatever client it removes.
     */
    NativeHttpClientThreadBase fThread = null;
    
    /**
     * Native method called only by Init; a negative result is logged as a failure and otherwise
     * ignored.
     */
    private static native int cache();
    
    /**
     * 120000 ms, i.e. two minutes. It is the connect timeout in canReach and both the connection
     * and socket-read timeout in createStratusHttpClient.
     */
    private static int HOST_REACH_TIMEOUT = 120000;
    
    public static void Init() {
        int code = cache();
        if (code < 0) {
            Log.e("Failed to cache device utils class!");
        }
    }
    
    /**
     * The worker threads read these fields later. The header map is iterated by every worker, so a
     * null map throws inside the request block and is reported as an error callback rather than
     * thrown here.
     */
    public NativeHttpClient(int id, String url, Map<String,String> header, long delegate) {
        fTransactionId = id;
        fUrl = url;
        fHeader = header;
        fDelegate = delegate;
    }

    int fTransactionId;
    String fUrl;
    Map<String,String> fHeader;
    long fDelegate;

    /**
     * Every worker outcome goes through here: the transaction id, a DWStatusCode value, an HTTP
     * status, a body string, and the delegate value handed back unchanged.
     */
    private native void httpCalback(int id, int errorCode, int statusCode, String body, long delegate);

    public static boolean canReach(String host) {
        boolean exists = false;
        try {
            SocketAddress sockaddr;
            
            URL url = new URL(host);

            // Any protocol containing "https" uses the URL's port, or 443 when none is given.
            // Other protocols use the URL's port, or 80 when none is given.
            if (url.getProtocol().contains("https")) {
                sockaddr = new InetSocketAddress(url.getHost(), url.getPort() > 0 ? url.getPort() : 443);
            } else {
                if (url.getPort() > 0) {
                    sockaddr = new InetSocketAddress(url.getHost(),
                            url.getPort());
                } else {
                    sockaddr = new InetSocketAddress(url.getHost(), 80);
                }
            }
        
            // Create an unbound socket
            Socket sock = new Socket();
            int timeoutMs = HOST_REACH_TIMEOUT;
            sock.connect(sockaddr, timeoutMs);
            sock.close();
            
            exists = true;
        } catch (Exception e) {
            Log.e("canReach", e);
        }
        return exists;
    }
    /**
     * Returns DWStatus_INPROGRESS once the worker thread has started, or DWStatus_FAIL if anything
     * before that throws. Progress and the final result arrive later through httpCalback. The file
     * is resumed if it already exists.
     */
    public static int download(int id, String url, String filename, Map<String,String> header, long delegate) 
    {
        int code = DWStatusCode.DWStatus_FAIL.code;
        
        try {
            // Waits until any earlier worker under this id has reached STATE_DONE, so two workers
            // for one id never run at the same time.
            abort(id);
            
            NativeHttpClient newClient = new NativeHttpClient(id,url,header, delegate);
            // The worker is an inner-class instance bound to newClient, so it reads that client's
            // URL, headers, id and delegate.
            newClient.fThread = newClient.new NativeHttpDownloadThread(filename);
            // Registered before start() so that an abort(id) arriving from another thread can find
            // the client as soon as this returns.
            synchronized (fThreadmap) {
                fThreadmap.put(id,newClient);
            }
            newClient.fThread.start();
            code = DWStatusCode.DWStatus_INPROGRESS.code;
            
        } catch (Exception e) {
            
        } 
        
        return code;
    }
    /**
     * Same sequence as download, but with a GET worker; the result body comes back through
     * httpCalback.
     */
    public static int executeGet(int id, String url, Map<String,String> header, long delegate) 
    {
        int code = DWStatusCode.DWStatus_FAIL.code;
        
        try {
            abort(id);
            
            NativeHttpClient newClient = new NativeHttpClient(id,url,header, delegate);
            newClient.fThread = newClient.new NativeHttpGetThread();
            synchronized (fThreadmap) {  
                fThreadmap.put(id,newClient);
            }
            newClient.fThread.start();
            code = DWStatusCode.DWStatus_INPROGRESS.code;
                    
        } catch (Exception e) {
            
        }
        
        return code;
    }

    /**
     * Same sequence as executeGet. The body string is sent as the request entity by the POST
     * worker.
     */
    public static int executePost(int id, String url, Map<String,String> header, String body, long delegate) 
    {
        int code = DWStatusCode.DWStatus_FAIL.code;
        
        try {
            abort(id);
            
            NativeHttpClient newClient = new NativeHttpClient(id,url,header, delegate);
            newClient.fThread = newClient.new NativeHttpPostThread(body);
            synchronized (fThreadmap) {
                fThreadmap.put(id,newClient);
            }
            newClient.fThread.start();
            code = DWStatusCode.DWStatus_INPROGRESS.code;
                    
        } catch (Exception e) {
            
        }
        
        return code;
    }

    /**
     * Returns DWStatus_SUCCESS whether or not the id was registered; DWStatus_FAIL means something
     * threw. The entry is removed under the lock, but the blocking wait runs outside it. Waiting
     * inside it would hold the lock the worker's finally block needs, and abort would never
     * return.
     */
    public static int abort(int id) {
        int code = DWStatusCode.DWStatus_FAIL.code;
        
        try {
            NativeHttpClient oldSM = null;
            synchronized (fThreadmap) {
                if (fThreadmap.containsKey(id)) {
                    oldSM = fThreadmap.remove(id);
                }
            }
            if (oldSM != null) {
                // Runs the worker's abort() on the caller's thread: it marks the state, cancels
                // the request, shuts down its connections and then waits for STATE_DONE.
                oldSM.fThread.abort();
            }
            
            code = DWStatusCode.DWStatus_SUCCESS.code;
        } catch (Exception e) {
            
        }
        return code;
    }
    /**
     * Each worker builds its own client and shuts down its connection manager in its finally
     * block. The client speaks HTTP/1.1 with a UTF-8 content charset and HOST_REACH_TIMEOUT for
     * both connect and read. Plain http is registered on port 80 and https on port 443. If any
     * step throws, a DefaultHttpClient with library defaults is returned instead.
     */
    public HttpClient createStratusHttpClient() {     
    
        DefaultHttpClient baseClient;
        
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which is only handed to the
            // MySSLSocketFactory constructor.
            trustStore.load(null, null);
    
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            
            HttpParams params = new BasicHttpParams();
                    
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            
            HttpConnectionParams.setConnectionTimeout(params, HOST_REACH_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, HOST_REACH_TIMEOUT);
    
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
        
            // A worker's abort() shuts this manager down from the caller's thread while a request
            // on the worker thread may still be using it.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
    
            baseClient = new DefaultHttpClient(ccm, params);
            
        }catch(Exception e) {
            baseClient = new DefaultHttpClient();
        }
        
        return baseClient;
    }
    
    /**
     * Overrides both socket-creation methods to use its own TLS context, so the trust store passed
     * to the superclass is not used by these two methods.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
    
        /**
         * This field initializer runs after super(truststore) and before the constructor body, so
         * sslContext exists when init is called. getInstance can throw NoSuchAlgorithmException,
         * which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");
    
        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
                super(truststore);
    
                // Use the platform's default trust managers
                sslContext.init(null, null, null);
        }
    
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers a TLS socket from sslContext over an already connected socket.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    
        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket from sslContext; the connection manager connects
            // it.
            return sslContext.getSocketFactory().createSocket();
        }
    }
    /**
     * Sends one GET to fUrl with every entry of fHeader as a request header. It reports exactly
     * one callback unless the state has left STATE_RUNNING.
     */
    private class NativeHttpGetThread extends NativeHttpClientThreadBase {
        HttpGet httpget = null;

        public NativeHttpGetThread() {
            super();
        }

        public void run() {
            setThState(DWThreadState.STATE_RUNNING);
            // Stays DWStatus_FAIL only if no branch below sets it. Every branch sets it, including
            // the catch blocks.
            int errorCode = DWStatusCode.DWStatus_FAIL.code;
            int responseCode = 0;
            String responseBody = "";
            try {
                httpclient = createStratusHttpClient();
                try {
                    httpget = new HttpGet(fUrl);
                    
                    // setHeader replaces any earlier header of the same name, so the map's entries
                    // are the request's only values for those names.
                    Iterator it = fHeader.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
                        httpget.setHeader(entry.getKey(), entry.getValue()); 
                    }
                    
                    // Execute the GET request.
                    HttpResponse response = httpclient.execute(httpget);
   
                    responseCode = response.getStatusLine().getStatusCode();
                    // On 200, the body is read line by line and the lines are joined with no
                    // separator, so "a\nb" arrives as "ab". The reader uses the platform default
                    // charset.
                    if(responseCode == HttpStatus.SC_OK) {
                        
                        // 200 is good
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseBody += line;
                        }
                        errorCode =  DWStatusCode.DWStatus_SUCCESS.code;
                    }
                    else {
                        // reading error response
                        byte[] tempBuf = new byte[1024];
                        // One read of at most 1024 bytes, so a longer error body is cut off. If
                        // nothing was read (len of 0 or -1), the message "HTTP error: 503" is
                        // built for a 503 status.
                        int len = response.getEntity().getContent().read(tempBuf);
            
                        if(len > 0) {
                            String errmsg = new String(tempBuf,0,len);
                            responseBody = errmsg;
                        }
                        else {            
                            String errmsg = "HTTP error: " + responseCode;
                            responseBody = errmsg;
                        }
                        // A non-200 reply still counts as DWStatus_SUCCESS, because the request
                        // itself completed; the callee tells success from failure by the status
                        // code.
                        errorCode = DWStatusCode.DWStatus_SUCCESS.code;
                    }   
                   
                } catch (ClientProtocolException e) {
                    // Exceptions are mapped as follows: a protocol error gives DWStatus_ERROR with
                    // 400, any IOException gives DWStatus_SERVER_NOT_REACHABLE with 404, and
                    // anything else gives DWStatus_ERROR with 500. The exception message becomes
                    // the body.
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_BAD_REQUEST;
                } catch (IOException e) {
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_SERVER_NOT_REACHABLE.code;
                    responseCode = HttpStatus.SC_NOT_FOUND;
                }catch (Exception e) {
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                }
                // After abort() sets STATE_ABORT, the IOException raised by the cancelled request
                // still lands above, but no callback is made.
                if(getThState() ==  DWThreadState.STATE_RUNNING) {
                    httpCalback(fTransactionId,errorCode,responseCode,responseBody,fDelegate);
                }
            } catch (Exception e) {
                // Reached when the callback itself throws; the outcome is then only logged.
                Log.e("Unable to send outcome to UI thread. ", e);
            } finally {
                if(httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
                // STATE_DONE must be set for abort() waiting on another thread to return. This
                // client's map entry, if still present, is then dropped.
                setThState(DWThreadState.STATE_DONE);
                synchronized (fThreadmap) {
                    // Compares by identity, so a newer client already registered under the same id
                    // by a later call is not removed.
                    if (fThreadmap.get(fTransactionId) == NativeHttpClient.this) {
                        fThreadmap.remove(fTransactionId);
                    }
                }
            }
        }
        
        /**
         * The state is set to STATE_ABORT before cancelling, so the failure this provokes in run()
         * does not produce a callback. If run() has not yet created httpget or httpclient, only
         * the wait in super.abort() happens.
         */
        public void abort() {
            setThState(DWThreadState.STATE_ABORT);
            
            if(httpget != null) {
                httpget.abort();
            }
            
            if(httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
            
            super.abort();
        }
    }
    
/**
 * Same flow and error mapping as the GET worker, but it sends fBody as the request entity.
 */
private class NativeHttpPostThread extends NativeHttpClientThreadBase {
        
        HttpPost httppost = null;
        String fBody;
        public NativeHttpPostThread(String b) {
            super();
            fBody = b;
        }
        
        public void run() {
            setThState(DWThreadState.STATE_RUNNING);
            int errorCode = DWStatusCode.DWStatus_FAIL.code;
            int responseCode = 0;
            String responseBody = "";
            
            try { 
                httpclient = createStratusHttpClient();
                try {
                    httppost = new HttpPost(fUrl);
                    Iterator it = fHeader.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,String> entry = (Map.Entry<String,String>)it.next();
                        httppost.setHeader(entry.getKey(), entry.getValue()); 
                    }
            
                    // The body is encoded as UTF-8, independent of the platform default charset.
                    httppost.setEntity(new StringEntity(fBody, "utf-8"));
            
                    // Execute the POST request.
                    HttpResponse response = httpclient.execute(httppost);
            
                    responseCode = response.getStatusLine().getStatusCode();
                    // On 200, the lines are joined with no separator; any other status is reported
                    // as DWStatus_SUCCESS with up to 1024 bytes of the error body or an "HTTP
                    // error: " message.
                    if(responseCode == HttpStatus.SC_OK) {
                        
                        // 200 is good
                        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseBody += line;
                        }
                        
                        errorCode =  DWStatusCode.DWStatus_SUCCESS.code;
                    }
                    else {
                        // reading error response
                        byte[] tempBuf = new byte[1024];
                        int len = response.getEntity().getContent().read(tempBuf);

                        if(len > 0) {
                            String errmsg = new String(tempBuf,0,len);
                            responseBody = errmsg;
                        }
                        else {            
                            String errmsg = "HTTP error: " + responseCode;
                            responseBody = errmsg;
                        }
                        
                        errorCode = DWStatusCode.DWStatus_SUCCESS.code;
                    }   
                   
                } catch (ClientProtocolException e) {
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_BAD_REQUEST;
                } catch (IOException e) {
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_SERVER_NOT_REACHABLE.code;
                    responseCode = HttpStatus.SC_NOT_FOUND;
                }catch (Exception e) {
                    responseBody = e.getMessage();
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                }
            
                // The callback is skipped once abort() has moved the state to STATE_ABORT.
                if(getThState() ==  DWThreadState.STATE_RUNNING) {
                    httpCalback(fTransactionId,errorCode,responseCode,responseBody,fDelegate);
                }
            } catch (Exception e) {
                Log.e("Unable to send outcome to UI thread. ", e);
            } finally {
                if(httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
                setThState(DWThreadState.STATE_DONE);
                synchronized (fThreadmap) {
                    if (fThreadmap.get(fTransactionId) == NativeHttpClient.this) {
                        fThreadmap.remove(fTransactionId);
                    }
                }
            }
        }
        /**
         * Mirrors the GET worker's abort: mark, cancel, shut down, then wait for STATE_DONE.
         */
        public void abort() {
            setThState(DWThreadState.STATE_ABORT);
            
            if(httppost != null) {
                httppost.abort();
            }
            
            if(httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
            
            super.abort();
        }
    }    

/**
 * Downloads fUrl into fFileName, resuming from the file's current size. Each pass of the outer
 * loop builds a fresh client, sends a Range request and writes what arrives. It makes a new pass
 * while the server's Content-Range shows bytes still missing.
 */
private class NativeHttpDownloadThread extends NativeHttpClientThreadBase {
    HttpGet httpget = null;
    String fFileName;
    
    public NativeHttpDownloadThread(String fileName) {
        super();
        fFileName = fileName;
    }
    
    /**
     * Used in finally so that a failing close is only logged and cleanup continues to the
     * connection shutdown.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("closeQuietly", e);
            }
        }
    }
    
    public void run() {
        setThState(DWThreadState.STATE_RUNNING);
        int errorCode = DWStatusCode.DWStatus_FAIL.code;
        int responseCode = 0;
        HttpResponse response = null;
        InputStream content = null;
        
        try { 
            // Every pass ends either in a return or in continue, and the finally below runs on
            // each of them.
            while(true) {
                httpclient = createStratusHttpClient();
                FileOutputStream fos = null;
                BufferedOutputStream bout = null;
                try {
                    // Counts the bytes already in the file plus those written in this pass. It is
                    // used only to choose between truncating and appending.
                    int downloaded = 0;
                    
                    httpget = new HttpGet(fUrl);
                    
                    Iterator it = fHeader.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String,String> s = (Map.Entry)it.next();
                        httpget.setHeader(s.getKey(), s.getValue());
                    }
                    
                    // A 5000-byte existing file gives "Range: bytes=5000-" with downloaded = 5000;
                    // with no file, the value is "bytes=0-". The length is cast to int.
                    File f = new File(fFileName);        
                    if(f.exists()) {            
                        downloaded = (int)f.length(); 
                        httpget.setHeader("Range", "bytes="+f.length()+"-");
                    }
                    else {
                        httpget.setHeader("Range", "bytes="+downloaded+"-");
                    }
                    
                    response = httpclient.execute(httpget);
                    
                    // A 200 reply carries the whole body, so the file is rewritten from the start.
                    // Any status other than 200 or 206 is reported as an error.
                    responseCode = response.getStatusLine().getStatusCode();
                    // A 206 keeps downloaded as set above, so the file is appended to. The return
                    // below still runs the inner and outer finally blocks.
                    if(responseCode == HttpStatus.SC_OK) {
                        downloaded = 0;
                    }
                    else if(responseCode != HttpStatus.SC_PARTIAL_CONTENT) {
                        if(getThState() ==  DWThreadState.STATE_RUNNING) {
                            httpCalback(fTransactionId, DWStatusCode.DWStatus_ERROR.code, responseCode, "HTTP error: " + responseCode, fDelegate);
                        }
                        return;
                    }
                    
                    int start = 0,end = 0,length = 0;
                    
                    // For "bytes 5000-9999/20000", the substring after "bytes " is
                    // "5000-9999/20000". That gives start = 5000, then end = 9999 and length =
                    // 20000. A non-numeric part such as "*" throws NumberFormatException, which
                    // ends in an error callback.
                    if(response.containsHeader("Content-Range")) {
                        Header hCRange = response.getFirstHeader("Content-Range");
                        
                        String val = hCRange.getValue();
                        val = val.substring(val.indexOf("bytes ")+6);
                        String[] vals = val.split("-");
                        start = Integer.parseInt(vals[0]);
                        
                        vals = vals[1].split("/");
                        end = Integer.parseInt(vals[0]);
                        length = Integer.parseInt(vals[1]);
                    }
            
                    content = response.getEntity().getContent();
               
                    // An empty or missing file, or a 200 reply, truncates; otherwise the stream
                    // appends.
                    if(downloaded == 0) {
                        fos = new FileOutputStream(fFileName);    
                    }
                    else {
                        fos = new FileOutputStream(fFileName,true);
                    }
                    bout = new BufferedOutputStream(fos,1024);
                    byte data[] = new byte[1024];
                    
                    while (true)
                    {
                        // Reads up to 1024 bytes at a time until end of stream. Cancelling httpget
                        // from abort() makes this read throw.
                        int x = content.read(data, 0, 1024);
                        if (x < 0)
                        {
                            break;
                        }
                        
                        bout.write(data, 0, x);
                        downloaded += x;
                        
                        // notify callback
                        if(getThState() ==  DWThreadState.STATE_RUNNING) {
                            // Fires once per chunk read, with no byte count; only
                            // DWStatus_INPROGRESS and 200 are passed.
                            httpCalback(fTransactionId, DWStatusCode.DWStatus_INPROGRESS.code,HttpStatus.SC_OK, "", fDelegate);
                        }
                    }
                    
                    // Closed here on the normal path; closeQuietly in the finally block covers the
                    // paths where an exception skips these lines.
                    bout.flush();
                    bout.close();
                    fos.flush();
                    fos.close();
                    
                    // While still running, a response whose end falls short of the last byte of
                    // length starts another pass with a new client. That pass resumes from the
                    // file's current size.
                    // Without a Content-Range header, both values stay 0 and the loop finishes.
                    if(getThState() ==  DWThreadState.STATE_RUNNING) {
                        // With end = 9999 and length = 20000, 10000 < 20000, so another pass
                        // requests "bytes=10000-". That is the file size after appending 5000
                        // bytes to the first 5000.
                        if(end + 1 < length) {
                            continue;
                        }                
                    }
                    
                    // Reached once the transfer is complete or no Content-Range was sent; after an
                    // abort, neither this nor the loop continues.
                    if(getThState() ==  DWThreadState.STATE_RUNNING) {
                        httpCalback(fTransactionId, DWStatusCode.DWStatus_SUCCESS.code, HttpStatus.SC_OK, "", fDelegate);
                    }
                    return;
                } catch (ClientProtocolException e) {
                    // Exceptions are mapped as follows: a protocol error gives DWStatus_ERROR with
                    // 400, an IOException gives DWStatus_SERVER_NOT_REACHABLE with 404, and
                    // anything else gives DWStatus_ERROR with 404. Each ends the download.
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_BAD_REQUEST;
                    if(getThState() ==  DWThreadState.STATE_RUNNING) {
                        httpCalback(fTransactionId,errorCode,responseCode,e.getMessage(),fDelegate);
                    }
                    return;
                } catch (IOException e) {
                    errorCode = DWStatusCode.DWStatus_SERVER_NOT_REACHABLE.code;
                    responseCode = HttpStatus.SC_NOT_FOUND;
                    if(getThState() ==  DWThreadState.STATE_RUNNING) {
                        httpCalback(fTransactionId,errorCode,responseCode,e.getMessage(),fDelegate);
                    }
                    return;
                }catch (Exception e) {
                    errorCode = DWStatusCode.DWStatus_ERROR.code;
                    responseCode = HttpStatus.SC_NOT_FOUND;
                    if(getThState() ==  DWThreadState.STATE_RUNNING) {
                        httpCalback(fTransactionId, errorCode,responseCode,e.getMessage(),fDelegate);
                    }
                    return;
                } finally {
                    closeQuietly(bout);
                    closeQuietly(fos);
                    // Shuts down this pass's client. The next pass replaces httpclient, so abort()
                    // always reaches the current one.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        } catch (Exception e) {
            // Catches what escapes the inner blocks, such as a callback or a shutdown that throws.
            Log.e("Unable to send outcome to UI thread. ", e);
        } finally {
            // Set only after the last pass, so abort() waits through every pass, not just the
            // current one.
            setThState(DWThreadState.STATE_DONE);
            synchronized (fThreadmap) {
                if (fThreadmap.get(fTransactionId) == NativeHttpClient.this) {
                    fThreadmap.remove(fTransactionId);
                }
            }
        }
    }
   
    /**
     * Setting STATE_ABORT first stops progress callbacks and the next pass. Cancelling the request
     * unblocks the read; the error it raises is not reported.
     */
    public void abort() {
        setThState(DWThreadState.STATE_ABORT);
        
        if(httpget != null) {
            httpget.abort();
        }
        
        if(httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }
        
        super.abort();
    }
}

}
