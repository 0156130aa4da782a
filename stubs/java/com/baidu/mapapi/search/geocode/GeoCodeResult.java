// Stand-in for the Baidu map SDK: a geocode answer; location is null and error RESULT_NOT_FOUND when the place is unknown.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	LatLng location;

	public LatLng getLocation() {
		return location;
	}
}
