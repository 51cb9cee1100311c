/*
 * Serves files over HTTP on port 5555 to one accepted client connection. A listen thread accepts a
 * single connection and stores its socket and data streams in the outer fields. It then starts a
 * communication thread that reads request headers and answers from the index stream as text/html
 * for the root path, or from the plain file as text/plain for any other path. Both inner threads
 * share those outer fields. listen must be called after construction, and stop or reset shut the
 * threads down by stopping the communication thread through the listen thread and joining each.
 */
package com.torvatra.server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class Server {
	
	/**
	 * HTML is chosen when the request path is exactly "/", PLAIN for any other token starting with
	 * '/'.
	 */
	private enum HTTPRequestType {HTML, PLAIN};

	private ServerSocket serverSocket;
	/**
	 * Set by ListenThread when it accepts, and closed by reset and stop.
	 */
	private Socket communicationSocket;
	/**
	 * Sent as the body for "/" requests and rewound with reset() after each send.
	 */
	private InputStream index;
	private ListenThread listenThread;
	private DataOutputStream outputStream;
	private DataInputStream inputStream;
	private File plainFile;
	private long plainFileLength;
	private Object mainLock = new Object();

	
	/**
	 * If binding port 5555 fails, serverSocket stays null and the failure is reported through m
	 * when m is not null.
	 */
	public Server(InputStream index, Message m) {

		try {
			this.serverSocket = new ServerSocket(5555);
		} catch (IOException e) {
			if (m != null) m.printMessage("Error creating server socket.");
			e.printStackTrace();
		}
		if (this.serverSocket != null && m != null) m.printMessage("Server created");
		this.index = index;
		
	}
	
	/**
	 * The file is assigned inside the try after the bind, so a failed bind also leaves plainFile
	 * unset.
	 */
	public Server(InputStream index, File plainFile, Message m) {

		try {
			this.serverSocket = new ServerSocket(5555);
			this.plainFile = plainFile;
			this.plainFileLength = plainFile.length();
		} catch (IOException e) {
			if (m != null) m.printMessage("Error creating server socket.");
			e.printStackTrace();
		}
		if (this.serverSocket != null && m != null) m.printMessage("Server created");
		this.index = index;
		
	}
	
	/**
	 * Returns at once, because accepting happens on the new thread.
	 */
	public void listen(Message m) {
		
		listenThread = new ListenThread(m);
		listenThread.start();
		
	}
	
	/**
	 * Sends the stream's bytes as they are, so the body matches the declared Content-Length.
	 */
	private void send(InputStream s){
		
		try {
			// Copies in 1024-byte chunks until read returns -1. An IOException stops the copy and
			// leaves the body shorter than declared.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = s.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The old listening socket is closed before rebinding so port 5555 is free for the new
	 * ServerSocket. Old threads are stopped and joined before listen starts a fresh one.
	 */
	public void reset(Message m) {
		
		try {
			this.serverSocket.close();
			if (this.communicationSocket != null) this.communicationSocket.close();
			this.serverSocket = new ServerSocket(5555);
			if (this.listenThread != null) {
				listenThread.stopListening();
				this.listenThread.join();
			}
			this.listen(m);
		} catch (IOException e) {
			e.printStackTrace();
			if (m != null) m.printMessage("Error on reset (socket error)");
		} catch (InterruptedException e) {
			if (m != null) m.printMessage("Error on reset (join listen thread error)");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Like reset, but it neither rebinds nor listens again.
	 */
	public void stop(Message m) {
		
		try {
			if (this.serverSocket != null && !this.serverSocket.isClosed()) this.serverSocket.close();
			if (this.communicationSocket != null && !this.communicationSocket.isClosed()) this.communicationSocket.close();
			if (this.listenThread != null) {
				listenThread.stopListening();
				this.listenThread.join();
			}
		} catch (IOException e) {
			if (m != null) m.printMessage("Error on stop (socket error)");
			e.printStackTrace();
		} catch (InterruptedException e) {
			if (m != null) m.printMessage("Error on stop (join listen thread error)");
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Later PLAIN responses use the new file, since the handler opens plainFile on each request.
	 */
	public void changePlainText(File file) {
		
		this.plainFile = file;
		this.plainFileLength = file.length();
		
	}
	
	/**
	 * Relies on available() as the size, and gives -1 if it throws.
	 */
	private int sizeOfFile(InputStream s) {
		
		int size = -1;
		try {
			size = s.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
		
	}
	
	private class ListenThread extends Thread {
		
		private Message m;
		CommunicationThread commThr;
		
		public ListenThread(Message m) {
			
			this.m = m;
			
		}
		
		/**
		 * Does nothing when no connection has been accepted yet, because commThr is still null.
		 */
		public void stopListening() {
			
			try {
				if (this.commThr != null) {
					this.commThr.stopRunning();
					this.commThr.join();
				}
			} catch (InterruptedException e) {
				if (m != null) m.printMessage("Error on reset (listen thread error)");
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Accepts exactly one connection, and the thread ends after starting its handler.
		 */
		public void run() {
			
			try {
				if(m!=null) m.printMessage("Listenning for connections...");
				communicationSocket = serverSocket.accept();	
				outputStream = new DataOutputStream(communicationSocket.getOutputStream());
				inputStream = new DataInputStream(communicationSocket.getInputStream());
			} catch (IOException e) {
				if (m != null) m.printMessage("Error listening.");
				e.printStackTrace();
			}
			
			if (m != null && communicationSocket != null)
				m.printMessage("Incoming connection from " + communicationSocket.getInetAddress().getHostAddress());
			
			if (communicationSocket != null) {
				commThr = new CommunicationThread(m);
				commThr.start();
			}
			
		}
		
	}
	
	private class CommunicationThread extends Thread {
		
		private Message m;
		private HTTPRequestType requestType;
		/**
		 * Read and written only under lock, since stopRunning runs on another thread.
		 */
		private boolean running;
		
		Object lock = new Object();
		
		public CommunicationThread(Message m) {
			
			this.m = m;
			this.running = true;
			
		}

		public void stopRunning() {
			synchronized(lock) {
				this.running = false;
			}
		}
		
		/**
		 * Each outer pass reads one header block and sends one response. Exceptions are reported,
		 * and the loop goes on until running is false.
		 */
		public void run() {
			
			while (true) {
				
				synchronized(lock) {
					if (this.running == false) return;
				}
				
				try {
					String line = "";
					String token;
					StringTokenizer tok;
					BufferedReader br = new BufferedReader( new InputStreamReader(inputStream));
					while (true) {
						// wait until a line can be read or the thread is stopped
						while (true) {
							synchronized(this.lock) {
								// Polls ready() every 100 ms instead of blocking in readLine, so
								// stopRunning is noticed even when no request arrives.
								if (this.running == false || br.ready()) break;
							}
							Thread.sleep(100);
						}
						synchronized(this.lock) {
							if (this.running == false) break;
						}
						line = br.readLine();
						// For "GET /notes.txt HTTP/1.1" the tokens are "GET" and then
						// "/notes.txt", giving PLAIN. "GET / HTTP/1.1" gives HTML, and lines
						// naming ".ico" leave requestType as it was.
						if (line.contains("GET") && line.contains("HTTP/") && !line.contains(".ico")) {
							tok = new StringTokenizer(line, " ");
							while (tok.hasMoreTokens()) {
								token = tok.nextToken();
								if (token.charAt(0) == '/') {
									if (token.equals("/")) {
										this.requestType = HTTPRequestType.HTML;
										break;
									} else {
										this.requestType = HTTPRequestType.PLAIN;
										break;
									}
								}
							}
						}
						// A blank line ends the request headers.
						if (line.equals("")) break;
					}
					
					// Uses whatever type the last matching GET line set.
					switch(requestType) {
					case PLAIN:
						FileInputStream fis = new FileInputStream(plainFile);
						outputStream.writeBytes("HTTP/1.1 200 OK\r\n");
						// The length is read from the file at send time.
						outputStream.writeBytes("Content-Length: " + plainFile.length() + "\r\n");
						outputStream.writeBytes("Content-type: text/plain\r\n");
						outputStream.writeBytes("\r\n");
						send(fis);
						fis.close();
						break;
					case HTML:
						outputStream.writeBytes("HTTP/1.1 200 OK\r\n");
						outputStream.writeBytes("Content-Length: " + sizeOfFile(index) + "\r\n");
						outputStream.writeBytes("Content-type: text/html\r\n");
						outputStream.writeBytes("\r\n");
						send(index);
						// Rewinds the index stream so the next HTML request sends the whole page
						// again.
						index.reset();
						break;
					}
				
				} catch (Exception e) {
					if (m != null) m.printMessage("Communication closed unexpectedly");
					e.printStackTrace();
				}
				
			}
			
		}
		
	}
	
}
