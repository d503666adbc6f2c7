/*
 * Connects to a game server, sends the username and prints the one String reply, then starts a
 * send thread and a receive thread that run while connected is true. The send thread repeatedly
 * snapshots the position fields into a DataPackage and writes the state Integer followed by that
 * package. The receive thread reads a state Integer and then a list of packages, drops the local
 * player's entry and stores the rest in enemies. A state of 1 sent by this side means leaving; 1
 * or 2 from the server ends the connection.
 */
package net.pelrito.kingdom.network;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import net.pelrito.kingdom.Game;

public class Client {
	
	/**
	 * Static, so every Client instance shares one socket; the threads set it to null when the
	 * connection ends, and the send loop stops when it sees null.
	 */
	public static Socket socket;
	public static String ip = "";
	public static int port;
	
	/**
	 * Sent to the server on each send pass; setting it to 1 makes the send thread send once more,
	 * then close the socket.
	 */
	public int state = 0;
	public boolean connected = false;
	
	public int x;
	public int y;
	public int dir;
	
	public int xOffset;
	public int yOffset;
	
	public String username;
	
	public ArrayList<DataPackage> enemies = new ArrayList<DataPackage>();
	
	/**
	 * Only the listed classes may be deserialized and "!*" rejects everything else: String for the
	 * handshake reply, Integer and Number for states, ArrayList and DataPackage for the player
	 * list.
	 */
	private static final ObjectInputFilter INPUT_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.String;java.lang.Integer;java.lang.Number;java.lang.Object;java.util.ArrayList;net.pelrito.kingdom.network.DataPackage;!*");
	
	/**
	 * A new stream is needed per object because the server writes each object through its own
	 * ObjectOutputStream, each with a fresh stream header; the filter is set before any
	 * readObject.
	 */
	private static ObjectInputStream openInput(Socket socket) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
		ois.setObjectInputFilter(INPUT_FILTER);
		return ois;
	}

	public Client(String ip, int port, String username) {
		try {
			Client.ip = ip;
			Client.port = port;
			this.username = username;
			
			// The handshake order (username out, one String in) must match the server's accept
			// thread.
			socket = new Socket(ip, port);
			
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(username);
			
			ObjectInputStream ois = openInput(socket);
			String response = (String) ois.readObject();
			System.out.println(response);
			
			// Must be true before the threads start, since both loops check it before their first
			// pass.
			connected = true;
			
			new Thread(send).start();
			new Thread(receive).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public ArrayList<DataPackage> getEnemies() {
		return enemies;
	}
	
	
	public Runnable send = new Runnable() {
		
		public void run() {
			while(connected) {
				if(socket != null)
				{
					try {
						// A fresh package per pass captures the fields as they are now, so game
						// code only has to update x, y, dir and the offsets.
						DataPackage dp = new DataPackage();
						dp.x = x;
						dp.y = y;
						dp.dir = dir;
						dp.username = username;
						dp.xOffset = xOffset;
						dp.yOffset = yOffset;
						
						//Sending over state
						ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
						oos.writeObject(state);
						
						//Sending over dp
						oos = new ObjectOutputStream(socket.getOutputStream());
						oos.writeObject(dp);
						
						// connected is cleared first so neither loop starts another pass.
						if(state == 1)
						{
							connected = false;
							// Giving the server time to drop us before hanging up
							Thread.sleep(1000);
							socket.close();
							socket = null;
							System.out.println("We're disconnecting");
						}
						
						// Paces sending to roughly one update every 10 ms plus write time.
						Thread.sleep(10);
						
					} catch (SocketException e) {
						e.printStackTrace();
						connected = false;
						socket = null;
						System.out.println("Server disconnected");
					}catch (Exception ex) {
						ex.printStackTrace();
						System.out.println("Seomthing went wrong");
					} 
				}
				else {
					System.out.println("Broken socket");
					break;
				}
			}
		}
	};
	
	public Runnable receive = new Runnable() {
		
		public void run() {
			while(connected) {
			try {
				
				// Checking status
				ObjectInputStream ois = openInput(socket);
				// Unboxes the Integer the server writes.
				int receive_state = (int) ois.readObject();
				
				// The server sends 1 for a kick, and 2 while destroy is shutting it down.
				if(receive_state == 1)
				{
					connected = false;
					socket = null;
					System.out.println("Kicked");
				}
				else if(receive_state == 2)
				{
					connected = false;
					socket = null;
					System.out.println("Server disconnected");
				}
				
				//Updating list
				ois = openInput(socket);
				// The server writes the state and then the list, so the reads follow that order.
				ArrayList<DataPackage> list_data = (ArrayList<DataPackage>) ois.readObject();
						
				// Filtering the local player
				for(int i = 0; i < list_data.size(); i++) {
					// The server list includes this player's own package; it is matched against
					// Game.username, not this.username.
					if(list_data.get(i).username.equals(Game.username)) {
						list_data.remove(i);
					}
				}
				
				//Updating enemy list
				enemies = list_data;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		}
	};
}
