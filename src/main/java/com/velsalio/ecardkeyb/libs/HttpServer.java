/*
 * Serves a small HTTP interface on a chosen port using Apache HttpCore. execute starts a listener
 * thread that accepts sockets, binds each to a server connection and gives it to a daemon worker
 * thread, which runs requests through HttpService until the connection closes. Every request is
 * routed to WebServiceHandler, which answers from the static parameter list filled by addPara and
 * clearPara, and posts progress messages to the static Handler. The list and Handler are static,
 * so all instances and all worker threads share them, and the constructor must run first because
 * it creates the list and sets the Handler.
 */
package com.velsalio.ecardkeyb.libs;

import android.os.Handler;

import com.velsalio.ecardkeyb.AppConfig;
import com.velsalio.ecardkeyb.SysApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class HttpServer {
	private static final String TAG = "HttpServer";
	private RequestListenerThread  mSerThread;
	/**
	 * Created by the first constructor call and never replaced afterwards; addPara and clearPara
	 * need that call to have happened.
	 */
	private static ArrayList<String> mParas = null;
	/**
	 * Receives sound_wave_stop and AP_DOWN_OVER from worker threads; each new HttpServer replaces
	 * it for every instance.
	 */
	public static Handler mHandler;
	/**
	 * Address of the most recently accepted client, overwritten on every connection.
	 */
	private static String ipAddress="";

	public HttpServer(Handler pHandler) {
		mHandler=pHandler;
		if (mParas==null)
			mParas=new ArrayList<String>();
	};

	/**
	 * The ServerSocket is opened in the listener's constructor, so a port already in use throws
	 * here before any thread starts.
	 */
	public void execute(int port) throws Exception {
		mSerThread = new RequestListenerThread(port);
		// A non-daemon listener keeps the process alive while it is accepting.
		mSerThread.setDaemon(false);
		mSerThread.start();
	};
	
	public void clearPara(){
		mParas.clear();
	}
	
	public void addPara(String para){
		mParas.add(para);
	}

	static class RequestListenerThread extends Thread {

		private final HttpParams params;
		private final HttpService httpService;
		private final ServerSocket serversocket;

		public RequestListenerThread(int port) throws IOException {
			this.serversocket = new ServerSocket(port);

			// These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
			// Connection headers to every response.
			HttpProcessor httpproc = new ImmutableHttpProcessor(
					new HttpResponseInterceptor[] { new ResponseDate(),
							new ResponseServer(), new ResponseContent(),
							new ResponseConnControl() });
			this.params = new BasicHttpParams();
			// Each accepted socket gets a 5000 ms read timeout and an 8 KiB buffer, and Nagle is
			// off; the Server header takes the ORIGIN_SERVER value.
			this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
							8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY,true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER,"HttpComponents/1.1");

			HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
			// The "*" pattern sends every request URI to the single handler, which dispatches on
			// its own.
			reqistry.register("*", new WebServiceHandler());

			// Set up the HTTP service
			httpService = new HttpService(httpproc,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			httpService.setParams(this.params);
			httpService.setHandlerResolver(reqistry);
		}

		@Override
		public void run() {
			xLog.i(TAG,"Listening on port " + this.serversocket.getLocalPort());
			// Thread.interrupted() clears the flag it reports, so this logging call consumes any
			// interrupt set before run began.
			xLog.i(TAG,"Thread.interrupted = " + Thread.interrupted());
			// accept blocks, so an interrupt is only noticed after the next connection arrives or
			// accept fails.
			while (!Thread.interrupted()) {
				try {
					// Set up HTTP connection
					Socket socket = this.serversocket.accept();
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					ipAddress=socket.getInetAddress().getHostAddress();
					xLog.i(TAG,"Incoming connection from " + socket.getInetAddress());
					// bind applies the timeout, buffer and TCP_NODELAY settings to this socket.
					conn.bind(socket, this.params);

					// Start worker thread
					Thread t = new WorkerThread(this.httpService, conn);
					// Daemon workers do not keep the process alive once the listener ends.
					t.setDaemon(true);
					t.start();
				} catch (InterruptedIOException ex) {
					xLog.e(TAG,"异常:InterruptedIOException");
					break;
				} catch (IOException e) {
					xLog.e(TAG,"I/O error initialising connection thread: "+ e.getMessage());
					break;
				}
			}
			try {
				// Closing releases the port so a later execute can bind it again.
				this.serversocket.close();
			} catch (IOException e) {
			}
		}
	}

	static class WebServiceHandler implements HttpRequestHandler {
		private static final String TAG = "WebServiceHandler";

		public boolean isUpdateOver = false;

		public WebServiceHandler() {

		}


		/**
		 * Matching is exact on the full URI, so "/getpara?x=1" falls through to the default reply;
		 * every branch answers with status 200.
		 */
		public void handle(final HttpRequest request,final HttpResponse response,
				final HttpContext context) throws HttpException, IOException {
			String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			String target = request.getRequestLine().getUri();
			response.setStatusCode(HttpStatus.SC_OK);
			// Entries are joined with a trailing newline each, e.g. ["a","b"] gives "a\nb\n" and
			// an empty list gives "". AP_DOWN_OVER is posted once the entity is set, before
			// HttpService writes the response.
			if(target.equals("/cardfile.txt")){
				String para="";
				mHandler.sendEmptyMessage(AppConfig.sound_wave_stop);
				for (int ii=0;ii< mParas.size();ii++){
					para+= mParas.get(ii)+"\n";
				}
				xLog.i(TAG,"CardList:"+para);
				
				response.addHeader("Content-Type", "text/html; charset=utf-8");
				StringEntity entity = new StringEntity(para, "UTF-8");
				response.setEntity(entity);
				mHandler.sendEmptyMessage(AppConfig.AP_DOWN_OVER);
			}else if(target.equals("/jquery.min.js")){
				// The buffer is sized from available() and filled with readFully, then decoded
				// with the platform default charset.
				InputStream ins= SysApp.getMe().getResources().getAssets().open("jquery.min.js");
				byte[]buf=new byte[ins.available()];
				new DataInputStream(ins).readFully(buf);
				ins.close();
				String body=new String(buf);

				response.addHeader("Content-Type", "application/x-javascript");
				StringEntity entity = new StringEntity(body);
				response.setEntity(entity);
			}else if(target.equals("/getpara")){
				// Only the last added entry is returned, or "" when the list is empty.
				String para="";
				if (mParas.size()>0)
					para= mParas.get( mParas.size()-1);

				response.addHeader("Content-Type", "text/html; charset=utf-8");
				StringEntity entity = new StringEntity(para, "UTF-8");
				response.setEntity(entity);
			}

			else{
				// Unknown paths get the literal body "null".
				StringEntity entity = new StringEntity("null");
				response.setEntity(entity);
			}

			return;
		}

	}

	static class WorkerThread extends Thread{
		private final HttpServerConnection conn;
		private final HttpService httpservice;

		public WorkerThread(final HttpService httpservice,final HttpServerConnection conn){
			super();
			this.httpservice = httpservice;
			this.conn = conn;
		}

		@Override
		public void run() {
			System.out.println("New connection thread");
			// One context serves every request on this connection.
			HttpContext context = new BasicHttpContext(null);
			try {
				// Keeps serving keep-alive requests; the loop ends when the reuse strategy closes
				// the connection or the 5 s read timeout raises an IOException.
				while (!Thread.interrupted() && this.conn.isOpen()) {
					this.httpservice.handleRequest(this.conn, context);
                }
			} catch (ConnectionClosedException ex) {
				System.err.println("Client closed connection");
			} catch (IOException ex) {
				System.err.println("I/O error: " + ex.getMessage());
			} catch (HttpException ex) {
				System.err.println("Unrecoverable HTTP protocol violation: "+ ex.getMessage());
			} finally {
				try {
					// shutdown closes the socket at once, whichever way the loop ended.
					this.conn.shutdown();
				} catch (IOException ignore) {
				}
			}
		}

	}

}
