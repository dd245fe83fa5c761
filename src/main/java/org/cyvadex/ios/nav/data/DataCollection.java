package org.cyvadex.ios.nav.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.data.DataContainer;

/** The data elements of one sample (WLAN, GPS, RSS, MUSIC, ...), grouped by their kind. */
public class DataCollection {

	public final Map<DataType, List<Data>> data = new LinkedHashMap<DataType, List<Data>>();
	public long timestamp = System.currentTimeMillis();

	public DataCollection(List<DataContainer> elements) {
		for (DataContainer element : elements) {
			Data d = (Data) element;
			List<Data> list = data.get(d.getDataType());
			if (list == null)
				data.put(d.getDataType(), list = new ArrayList<Data>());
			list.add(d);
		}
	}

	public Map<DataType, List<Data>> getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
