package org.cyvadex.ios.nav.data.emp;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.nav.data.Data;

/**
 * An extended measurement pack that also keeps every data record set on it, in order (e.g. all motion samples of a
 * scan, not only the last of each kind).
 */
public class ExtendedMeasurementPack_Container extends ExtendedMeasurementPack {

	public static final long serialVersionUID = 1L;

	public final List<Data> dataList = new ArrayList<Data>();

	@Override
	public void setData(Data data) {
		super.setData(data);
		if (data != null) {
			dataList.add(data);
		}
	}

	public List<Data> getDataList() {
		return dataList;
	}
}
