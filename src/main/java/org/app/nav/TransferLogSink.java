package org.app.nav;

import org.cyvadex.ios.common.Task;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.Base64Data;
import org.cyvadex.ios.nav.data.HexData;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public interface TransferLogSink extends Task {
	
	/**
	 * Log a message passed between two stations.
	 * 
	 * @param from the source of the message
	 * @param to the target of the message
	 * @param msg the message
	 */
	public void logTransfer(TypedRecord from, TypedRecord to, String msg);
	
	/**
	 * Log data passed between two stations.
	 * 
	 * @param from the source of the message
	 * @param to the target of the message
	 * @param data the data
	 */
	public void logTransfer(TypedRecord from, TypedRecord to, Base64Data data);
	
	/**
	 * Log data passed between two stations.
	 * 
	 * @param from the source of the message
	 * @param to the target of the message
	 * @param data the data
	 */
	public void logTransfer(TypedRecord from, TypedRecord to, HexData data);
	
	/**
	 * Log a position passed between two stations.
	 * 
	 * @param from the source of the message
	 * @param to the target of the message
	 * @param data the position
	 */
	public void logTransfer(TypedRecord from, TypedRecord to, Position3D data);
	
	/**
	 * Log a position passed between two stations.
	 * 
	 * @param from the source of the message
	 * @param to the target of the message
	 * @param data the position
	 */
	public void logTransfer(TypedRecord from, TypedRecord to, PositionWGS84 data);
	
	/**
	 * Log a message from a station.
	 * 
	 * @param sender the source of the message
	 * @param message the message
	 */
	public void logText(TypedRecord sender, String message);
	
	/**
	 * Log data from a station.
	 * 
	 * @param sender the source of the data
	 * @param data the data
	 */
	public void logBase64(TypedRecord sender, Base64Data data);
	
	/**
	 * Log data from a station.
	 * 
	 * @param sender the source of the data
	 * @param data the data
	 */
	public void logHex(TypedRecord sender, HexData data);
	
	/**
	 * Log a position from a station.
	 * 
	 * @param sender the source of the data
	 * @param pos the data
	 */
	public void logPosition(TypedRecord sender, Position3D pos);
	
	/**
	 * Log a position from a station.
	 * 
	 * @param sender the source of the data
	 * @param pos the data
	 */
	public void logPositionWgs(TypedRecord sender, PositionWGS84 pos);
}
