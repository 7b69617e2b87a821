/*
 * Each getter reads the TelephonyManager again on every call, so two calls can return different
 * values. Cell id and LAC come from the GSM cell location, and MCC and MNC come from the operator
 * string.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Reads the serving GSM cell and the network operator. A value the phone does not give is "".
 */
public class CellTowerUtil {
	private TelephonyManager telephonyManager;

	private CellTowerUtil(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Each call builds a new instance, and nothing is cached.
	 */
	public static CellTowerUtil instance(Context context) {
		return new CellTowerUtil(context);
	}

	private GsmCellLocation getGsmCellLocation() {
		try {
			CellLocation cellLocation = telephonyManager.getCellLocation();
			// A cell location of any other kind, such as CDMA, gives null, and the getters then
			// return "".
			if (cellLocation instanceof GsmCellLocation) {
				return (GsmCellLocation) cellLocation;
			}
		} catch (SecurityException e) {
			VPLog.i("CellTowerUtil", "No android.permission.ACCESS_FINE_LOCATION");
		}
		return null;
	}

	public String getCellId() {
		GsmCellLocation location = getGsmCellLocation();
		return location == null ? "" : String.valueOf(location.getCid());
	}

	public String getLac() {
		GsmCellLocation location = getGsmCellLocation();
		return location == null ? "" : String.valueOf(location.getLac());
	}

	/** The operator code is the three-digit MCC followed by the MNC. */
	public String getMcc() {
		String operator = telephonyManager.getNetworkOperator();
		// For an operator string "12345", the MCC is "123" and the MNC is "45".
		return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
	}

	public String getMnc() {
		String operator = telephonyManager.getNetworkOperator();
		// A string of exactly three characters passes the check and gives "" here, since
		// substring(3) is then empty.
		return operator == null || operator.length() < 3 ? "" : operator.substring(3);
	}
}
