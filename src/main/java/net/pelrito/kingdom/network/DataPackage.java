/*
 * Holds one player's position, facing, offsets and name for sending between client and server.
 */
package net.pelrito.kingdom.network;

import java.io.Serializable;

public class DataPackage implements Serializable {

	public int x = 0;
	public int y = 0;
	public int dir = 0;
	
	public int xOffset = 0;
	public int yOffset = 0;
	
	public String username = "";

}
