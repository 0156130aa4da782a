// Stand-in for the Baidu map SDK: a reverse geocode answer (GeoCoder never produces one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
