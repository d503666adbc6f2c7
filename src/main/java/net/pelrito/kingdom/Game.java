/*
 * Runs a console player: arguments give host, port and username, stdin lines drive the Client, and
 * the other players' positions go to stdout.
 */
package net.pelrito.kingdom;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.pelrito.kingdom.network.Client;
import net.pelrito.kingdom.network.DataPackage;

public class Game {
	
	public static String username;
	
	public static void main(String[] args) throws Exception {
		username = args[2];
		Client client = new Client(args[0], Integer.parseInt(args[1]), username);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while(client.connected && (line = in.readLine()) != null) {
			line = line.trim();
			if(line.equals("quit")) {
				client.state = 1;
				break;
			}
			
			// Moving: x y dir xOffset yOffset
			if(line.matches("-?\\d+(\\s+-?\\d+){4}")) {
				// Only five whitespace-separated integers match; for example, "7 8 3 1 2" sets
				// x=7, y=8, dir=3, xOffset=1 and yOffset=2.
				String[] move = line.split("\\s+");
				client.x = Integer.parseInt(move[0]);
				client.y = Integer.parseInt(move[1]);
				client.dir = Integer.parseInt(move[2]);
				client.xOffset = Integer.parseInt(move[3]);
				client.yOffset = Integer.parseInt(move[4]);
			}
			
			// Runs after every line except quit, so even an empty line reprints the enemy list.
			for(DataPackage dp : client.getEnemies()) {
				System.out.println(dp.username + " " + dp.x + " " + dp.y + " " + dp.dir + " " + dp.xOffset + " " + dp.yOffset);
			}
		}
	}
}
