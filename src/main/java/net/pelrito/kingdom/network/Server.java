/*
 * Runs a game server bound to the local host address. The accept thread starts the send and
 * receive threads, then loops accepting sockets, reading a username and rejecting it if a current
 * player already has that name ignoring case. Three parallel lists hold each client's socket,
 * state and latest DataPackage at the same index, and every add or remove touches all three under
 * the shared lock. The send thread writes each client its state and then the whole data list; the
 * receive thread reads each client's state and then its package. State 1 or 2 leads to
 * disconnectClient, which removes the client at that index from all lists.
 */
package net.pelrito.kingdom.network;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Server extends Thread {
	
	
	/**
	 * Used only as a tag in log lines.
	 */
	private enum server {
		
		SERVER, ERROR, CONNECT, DISCONNECT, INFO;
		
	}
	
	private static ServerSocket serverSocket;
	private int port;
	
	/**
	 * Index i here, in list_client_states and in list_data always refers to the same client.
	 */
	private static ArrayList<Socket> list_sockets = new ArrayList<Socket>();
	
	/**
	 * 0 is the normal state; 1 and 2 make the send thread drop the client after sending it the
	 * state.
	 */
	private static ArrayList<Integer> list_client_states = new ArrayList<Integer>();
	
	private static ArrayList<DataPackage> list_data = new ArrayList<DataPackage>();
	
	// Shared by the accept, send and receive threads: whoever reads or changes the lists holds it
	private static ReentrantLock lock = new ReentrantLock(true);
	
	/**
	 * Narrower than the client's filter since clients only send a String, Integers and
	 * DataPackages, never an ArrayList.
	 */
	private static final ObjectInputFilter INPUT_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.String;java.lang.Integer;java.lang.Number;net.pelrito.kingdom.network.DataPackage;!*");
	
	private static ObjectInputStream openInput(Socket socket) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
		ois.setObjectInputFilter(INPUT_FILTER);
		return ois;
	}
	
	public Server (int port) throws IOException {
		this.port = port;
		// Backlog 0 lets the platform choose its default queue length.
		serverSocket = new ServerSocket(port, 0, InetAddress.getLocalHost());
		new Thread(accept).start();
	}
	
	
	private static Runnable accept = new Runnable () {
		public void run () {
			log(server.SERVER, "Server is up and running");
			// Both threads start before any client exists and just loop over the empty lists.
			new Thread(send).start();
			new Thread(receive).start();
			while (true) {
				try {
					log(server.SERVER, "Accepting connection ...");
					Socket socket = serverSocket.accept();
					
					// Getting players username
					ObjectInputStream ois = openInput(socket);
					// Blocks this thread until the new client sends its name, so no other client
					// is accepted meanwhile.
					String username = (String) ois.readObject();
					
					// Checking if username is valid
					lock.lock();
					boolean accepted = true;
					for(int i = 0; i < list_data.size(); i++) {
						// Case is ignored, so "Bob" is refused while "bob" is connected.
						if(list_data.get(i).username.toLowerCase().equals(username.toLowerCase()))
						{
							accepted = false;
							break;
						}
					}
					lock.unlock();
					
					// Either accepting, or denying access
					ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
					if(accepted) {
						oos.writeObject("Welcome to this server ...");
						log(server.CONNECT, username + " connected to the server.");
						DataPackage dp = new DataPackage();
						dp.username = username;
						lock.lock();
						// All three adds happen under one lock hold so the send and receive
						// threads never see the lists at different lengths.
						list_client_states.add(0);
						list_data.add(dp);
						list_sockets.add(socket);
						lock.unlock();
						log(server.INFO, "Added socket " + socket);
					}
					else {
						oos.writeObject("A player with this username is already on the server.");
						// The refused client still gets the reason as its handshake reply before
						// the socket closes.
						socket.close();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
private static Runnable send = new Runnable () {
		public void run () {
			while (true) {		
				System.out.println("Sockety " + list_sockets.size());
				lock.lock();
				for(int i = 0; i < list_sockets.size(); i++) {
					System.out.println("Looping thru " + list_sockets.get(i));
					try {
						
						//Sending over the state
						ObjectOutputStream oos = new ObjectOutputStream(list_sockets.get(i).getOutputStream());
						// State goes first and the list second, matching the client's read order.
						int client_state = list_client_states.get(i);
						oos.writeObject(client_state);
						
						//Updating the list
						oos = new ObjectOutputStream(list_sockets.get(i).getOutputStream());
						// The full list includes the receiving client's own package; the client
						// removes it itself.
						oos.writeObject(list_data);
						log(server.INFO, "Sent data");
						
						// Checking the state
						if(client_state == 1)
						{
							log(server.INFO, "Disconnecting because of state 1");
							// Removal shifts later clients down one index, so i-- makes the loop
							// visit the same index again.
							disconnectClient(i);
							i--;
						}
						else if(client_state == 2)
						{
							log(server.INFO, "Disconnecting because of state 2");
							disconnectClient(i);
							i--;
						}
					} catch (SocketException e) {
						log(server.INFO, list_data.get(i).username + " disconnected");
						disconnectClient(i);
						i--;
					}  catch (Exception e) {
						e.printStackTrace();
					} 
				}
				// The lock is held for the whole pass, so accept and receive wait until every
				// client has been written to.
				lock.unlock();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private static Runnable receive = new Runnable () {
		public void run () {
			while (true) {		
				System.out.println("Sockety2 " + list_sockets.size());
				lock.lock();
				for(int i = 0; i < list_sockets.size(); i++) {
					try {
						ObjectInputStream ois = openInput(list_sockets.get(i));
						// readObject waits for this client's next write while the lock is held, so
						// clients are read one after another.
						int receive_state = (int) ois.readObject();
						
						ois = openInput(list_sockets.get(i));
						DataPackage dp = (DataPackage) ois.readObject();
						System.out.println("Received dp from " + dp.username);
						// Replaces the placeholder added at accept, which only carried the
						// username, with the client's latest package.
						list_data.set(i, dp);
						
						if(receive_state == 1)
						{
							log(server.INFO, "Disconnecting because of state 1...");
							disconnectClient(i);
							i--;
						}
					
					} catch (SocketException e) {
						log(server.INFO, list_data.get(i).username + " disconnected");
						disconnectClient(i);
						i--;
					} catch (Exception e) {
						// Any other failure, such as a class rejected by the filter or a bad cast,
						// also removes the client.
						log(server.INFO, "Timeout ?");
						disconnectClient(i);
						i--;
					}
				}
				lock.unlock();
			}
		}
	};
	
	/**
	 * Removes the same index from all three lists and closes its socket; callers hold the lock so
	 * the lists change together.
	 */
	public static void disconnectClient(int index)
	{
		try {
			log(server.SERVER, "Disconnecting");
			
			list_client_states.remove(index);
			list_data.remove(index);
			list_sockets.remove(index).close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps marking every client with state 2 until the send thread has delivered it and removed
	 * each one, so this returns once the socket list is empty.
	 */
	public void destroy() {
		while(list_sockets.size() != 0) {
			lock.lock();
			try {
				for(int i = 0; i < list_client_states.size(); i++) {
					list_client_states.set(i, 2);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			lock.unlock();
		}
	}
	
	/**
	 * Produces lines such as "[CONNECT] Bob connected to the server.".
	 */
	private static void log(server s, String message) {
		System.out.println("[" + s + "]" + " " + message);
	}
	
	/**
	 * The constructor already binds the socket and starts the accept thread.
	 */
	public static void main(String[] args) {
		try {
			new Server(7777).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
