package org.app.nav;

import org.cyvadex.ios.common.Task;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.Base64Data;
import org.cyvadex.ios.nav.data.HexData;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * A sink for navigation messages, data and positions.
 * 
 */
public interface NavLogSink extends Task {
	
	/**
	 * Log a message without reference to a station.
	 * 
	 * @param message the message
	 */
	public void logText(String message);
	
	/**
	 * Log a message from a station.
	 * 
	 * @param sender the station that logs information
	 * @param message the message
	 */
	public void logText(TypedRecord sender, String message);

	
	/**
	 * Log Base64 data from a station.
	 * 
	 * @param sender the station that logs information
	 * @param data the information
	 */
	public void logBase64(TypedRecord sender, Base64Data data);
	
	/**
	 * Log hex data from a station.
	 * 
	 * @param sender the station that logs information
	 * @param data the information
	 */
	public void logHex(TypedRecord sender, HexData data);

	
	/**
	 * Log a 3D position received from a station.
	 * 
	 * @param sender the station that logs information
	 * @param pos the position received from a station
	 */
	public void logPosition(TypedRecord sender, Position3D pos);
	
	/**
	 * Log a WGS84 position received from a station.
	 * 
	 * @param sender the station that logs information
	 * @param pos the position received from a station
	 */
	public void logPositionWgs(TypedRecord sender, PositionWGS84 pos);

	
	/**
	 * Log data.
	 * 
	 * @param data the data to log
	 */
	public void logBase64(Base64Data data);
	
	/**
	 * Log hex data.
	 * 
	 * @param data the data to log
	 */
	public void logHex(HexData data);
	
	/**
	 * Log a position to the sink.
	 * 
	 * @param pos the position
	 */
	public void logPosition(Position3D pos);
	
	/**
	 * Log a position to the sink. This position is converted to a 3D position.
	 * 
	 * @param pos the position
	 */
	public void logPositionWgs(PositionWGS84 pos);
}
