package org.cyvadex.ios.nav.data;

import java.util.ArrayList;
import java.util.List;

/** The GSM cell a device is in (country/network code, area, cell id) and the neighbour cells it hears with their levels. */
public class GSMData extends Data {

	public static final long serialVersionUID = 1L;

	public int networkCode, areaCode, cellId;
	public final List<int[]> cells = new ArrayList<int[]>();

	public GSMData() {
		super(DataType.GSM);
		setTimeStamp(System.currentTimeMillis());
	}

	public void setCellInfo(int networkCode, int areaCode, int cellId) {
		this.networkCode = networkCode;
		this.areaCode = areaCode;
		this.cellId = cellId;
	}

	public void addCell(int cellId, int level) {
		cells.add(new int[] { cellId, level });
	}
}
