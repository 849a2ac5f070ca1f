/*
 * Applies the generic-data JSON sent with a server reply to shared state. It reads charging values
 * into ServerHub.userInfo and MT coefficients into Session. It sets the dialled number on
 * ServerHub.callDetails, and stores the message date, typing signal and caller permissions on
 * Session. Subclasses such as ServerRouting call parseJson once the generic text arrives.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.GenericDataKeys;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingSocketRequest {
	private static final String logTag = PollingSocketRequest.class.getName();

	/**
	 * Parses the charging values and call details from the generic data JSON
	 * and updates the current values.
	 *
	 * @param genericData
	 * @param overwriteCredit
	 *            specifies whether credit should be updated.
	 */
	public void parseJson(String genericData,
			boolean overwriteCredit) {

		JSONObject genericDataJson;

		float creditBalance = 0, minUnits = 0, tcpDataCoef = 0;

		// Null or whitespace-only input changes nothing.
		if (genericData != null) {

			boolean hasGenericData = Strings.isNotNullAndNotWhitespace(genericData);

			try {
				if (hasGenericData) {
					genericDataJson = new JSONObject(genericData);
					if (genericDataJson.has(GenericDataKeys.charging.getName())) {
						JSONObject chargingJSON = genericDataJson
								.getJSONObject(GenericDataKeys.charging.getName());

						// Credit is replaced only when the key is present and overwriteCredit is
						// true. Otherwise the current balance is written back unchanged.
						if (chargingJSON.has(GenericDataKeys.creditBalance
								.getName()) && overwriteCredit) {
							creditBalance = (float) chargingJSON
									.getDouble(GenericDataKeys.creditBalance
											.getName());
						} else {
							creditBalance = ServerHub.userInfo.GetCreditBalance();
						}
						ServerHub.userInfo.SetCreditBalance(creditBalance);

						if (chargingJSON
								.has(GenericDataKeys.minUnitsRealTime.getName())) {
							minUnits = (float) chargingJSON
									.getDouble(GenericDataKeys.minUnitsRealTime
											.getName());
						} else {
							// A missing key writes back whatever getTcpMinUnits returns. The same
							// pattern holds for the data coefficient below.
							minUnits = ServerHub.userInfo.getTcpMinUnits();
						}
						ServerHub.userInfo.setMinUnitsRealTime(minUnits);

						if (chargingJSON
								.has(GenericDataKeys.dataCoefRealTime.getName())) {
							tcpDataCoef = (float) chargingJSON
									.getDouble(GenericDataKeys.dataCoefRealTime
											.getName());
						} else {
							tcpDataCoef = ServerHub.userInfo.getTcpDataCoef();
						}
						ServerHub.userInfo.setDataCoefRealTime(tcpDataCoef);

						// c0, c1 and c2 must all be present. A missing one throws, so dnis and the
						// later fields are skipped while the charging values set above remain.
						if (chargingJSON.has(GenericDataKeys.mtcCoefs.getName())) {
							JSONObject coefJson = chargingJSON
									.getJSONObject(GenericDataKeys.mtcCoefs
											.getName());
							float coefs0 = (float) coefJson
									.getDouble(GenericDataKeys.c0.getName());
							float coefs1 = (float) coefJson
									.getDouble(GenericDataKeys.c1.getName());
							float coefs2 = (float) coefJson
									.getDouble(GenericDataKeys.c2.getName());

							Session.lowMTCoef = coefs0;
							Session.mediumMTCoef = coefs1;
							Session.highMTCoef = coefs2;
						}
					}

					// extract dnis
					long dnis = 0;
					if (genericDataJson.has(GenericDataKeys.dnis.getName())) {
						dnis = genericDataJson.getLong(GenericDataKeys.dnis
								.getName());
					}
					ServerHub.callDetails.setDnis(dnis);

					String dateTimeString = "";
					if (genericDataJson.has(GenericDataKeys.messageReceivedDate
							.getName())) {
						dateTimeString = genericDataJson
								.getString(
									GenericDataKeys.messageReceivedDate.getName());
					}
					Session.messageReceivedDate = dateTimeString;

					int typingSignal = -1;
					if(genericDataJson.has(GenericDataKeys.typingSignal.getName())) {
						typingSignal = genericDataJson.getInt(GenericDataKeys.typingSignal.getName());
					}
					Session.typingSignal = typingSignal;
					
					int callerAppPermissions = -1;
					if(genericDataJson.has(GenericDataKeys.callerAppPermissions.getName())) {
						callerAppPermissions = genericDataJson.getInt(GenericDataKeys.callerAppPermissions.getName());
					}
					Session.callerAppPermissions = callerAppPermissions;
					
				}

			} catch (JSONException e) {
				Session.logMessage(logTag, "Error parsing JSON Generic Data:"+ genericData);
			}
		}
	}
}
