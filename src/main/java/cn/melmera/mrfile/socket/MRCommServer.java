/*
 * Runs a TCP listener on its own thread that accepts connections and hands each one, with the
 * shared IMRServer, to an MRServerSocket task on a thread pool. Init binds the port, builds the
 * pool and starts the accept loop in run. Close ends the loop by setting bQuit and closing the
 * server socket, which breaks the blocking accept. Accepted sockets are tracked in clientsockets
 * so Close can close them too.
 */
package cn.melmera.mrfile.socket;

import cn.melmera.mrfile.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MRCommServer implements Runnable {
	private ServerSocket serverSocket = null;

	private ExecutorService executorService = null;

	private final int POOL_SIZE = 200;
	private IMRServer instance = null;

	private boolean bQuit = false;

	private Thread thread = null;

	private Vector<Socket> clientsockets = new Vector<Socket>();

	public boolean Init(int nPort, IMRServer instance) {
		this.instance = instance;
		try {
			serverSocket = new ServerSocket(nPort);
			// Pool size is processors times 200, e.g. 4 cores give 800 threads.
			executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
			common.queryLogger.info("Listening on port : " + nPort);
		} catch (IOException e) {
			common.queryLogger.info("Listening failed on port: " + nPort
					+ " Cause：" + e.getMessage());
			return false;
		}
		thread = new Thread(this);
		
		thread.start();

		return true;
	}

	/**
	 * Call only after Init returned true. Closing serverSocket makes a blocked accept throw
	 * SocketException, which run swallows before the loop sees bQuit and exits.
	 */
	public void Close() {
		this.bQuit = true;
		
		try {
			serverSocket.close();
			for (Socket s : clientsockets) {
				s.close();
			}

			executorService.shutdown();
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (!bQuit) {
			Socket socket = null;
			
			try {
				socket = serverSocket.accept();
				// Connections arriving after the backend has closed are dropped at once.
				if (instance.isClosed()) {
					socket.close();
					continue;
				}
				executorService.execute(new MRServerSocket(socket, instance));	
				
				// drop already closed client sockets, restarting the scan after each removal
				boolean bDelete = true;
				// The break after each removal is needed because changing the Vector during its
				// for-each would throw ConcurrentModificationException.
				while (bDelete) {
					bDelete = false;
					for (Socket s : clientsockets) {
						if (s.isClosed()) {
							clientsockets.removeElement(s);
							bDelete = true;
							break;
						}
					}
				}
				
				clientsockets.add(socket);
			} catch (Exception e) {
				if (!(e instanceof SocketException)) {
					e.printStackTrace();
				}
			}
		}
	}
}
