package org.cyvadex.ios.nav.ref;

import java.util.ArrayList;
import java.util.List;

/**
 * A carpet whose reference points are also sorted into layers (by heading class), one list a layer.
 */
public class Layered_Carpet extends Carpet {

	public static final long serialVersionUID = 1L;

	public List<ArrayList<ReferencePoint>> Layer = new ArrayList<ArrayList<ReferencePoint>>();
}
