/*
 * Four static flags, all false at start, one for each map view.
 */
package com.fenritec.bwt;

public class WebViewControls {
	public static boolean mainMapIsInit = false;
	public static boolean closeToMapIsInit = false;
	public static boolean routeMapIsInit = false;
	public static boolean wifiMapIsInit = false;
}
