/*
 * Turns a geocoder JSON reply, shaped like the sample below, into AddressItem entries: one per
 * featureMember whose point lies on the current map. It walks response, GeoObjectCollection and
 * featureMember, takes the display text from GeocoderMetaData and splits the Point "pos" string
 * into coordinates. A null, empty or unparseable input yields null, while a reply without the
 * expected containers yields an empty list.
 */
package com.beldario.appid413.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid413.map_module.MapHelper;
import com.beldario.appid413.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {

	private static final String LOG_TAG = "YandexResultParser";

	/**
	 * Sample:
	 *
	 new Gson().toJson(e);
	 {
	 "response":{
	 "GeoObjectCollection":{
	 "metaDataProperty":{
	 "GeocoderResponseMetaData":{
	 "boundedBy":{
	 "Envelope":{
	 "lowerCorner":"-89.1999906096459 -179.9999906076194",
	 "upperCorner":"89.1 179.9999906076194"
	 }
	 },
	 "request":"",
	 "found":"1",
	 "results":"10"
	 }
	 },
	 "featureMember":[
	 {
	 "GeoObject":{
	 "metaDataProperty":{
	 "GeocoderMetaData":{
	 "Address":{
	 "country_code":"RU",
	 "formatted":"Россия",
	 "Components":[
	 {
	 "kind":"country",
	 "name":"Россия"
	 }
	 ]
	 },
	 "text":"Россия",
	 "kind":"country",
	 "precision":"exact",
	 "AddressDetails":{
	 "Country":{
	 "AddressLine":"Россия",
	 "CountryNameCode":"RU",
	 "CountryName":"Россия"
	 }
	 }
	 }
	 },
	 "name":"Россия",
	 "description":"Страна в Восточной Европе и Северной Азии",
	 "Point":{
	 "pos":"37.622504 55.753215"
	 },
	 "boundedBy":{
	 "Envelope":{
	 "lowerCorner":"19.6389059999999 41.151416",
	 "upperCorner":"180 81.2504249999999"
	 }
	 }
	 }
	 }
	 ]
	 }
	 }
	 */

	public ArrayList<AddressItem> parseYandexAddress(String result)
	{
		if (result == null || result.equals(""))
			return null;

		ArrayList<AddressItem> listAddress = new ArrayList<AddressItem>();
		JsonParser parser = new JsonParser();
		JsonElement jsonElement;
		try {
			jsonElement = parser.parse(result);
		}
		catch (JsonSyntaxException e) {
			return null;
		}

		// Only syntax errors were turned into null above. getAsJsonObject throws if the top level
		// is an array or a primitive.
		JsonObject json = jsonElement.getAsJsonObject();

		if (json != null) {

			Log.d(LOG_TAG, "json= " + json);

			JsonObject responseObject = json.getAsJsonObject("response");

			if (responseObject != null) {

				JsonObject geoObjectCollection = responseObject.getAsJsonObject("GeoObjectCollection");

				if (geoObjectCollection != null) {

					JsonArray featureMemberArray = geoObjectCollection.getAsJsonArray("featureMember");

					if ( featureMemberArray != null )
					{
						listAddress = new ArrayList<AddressItem>();

						// Each element is expected to be an object holding a GeoObject, and the
						// returned list keeps the reply's order.
						for (int i = 0; i < featureMemberArray.size(); i++) {

							JsonObject featureMemberItem = featureMemberArray.get(i).getAsJsonObject();
							if (featureMemberItem != null) {
								JsonObject geoObjectObject = featureMemberItem.get("GeoObject").getAsJsonObject();

								if (geoObjectObject != null) {

									AddressItem addressItem = new AddressItem();

									JsonObject metaDataPropertyObject = geoObjectObject.get("metaDataProperty").getAsJsonObject();

									if ( metaDataPropertyObject != null ) {

										JsonObject geocoderMetaDataObject = metaDataPropertyObject.get("GeocoderMetaData").getAsJsonObject();

										if ( geocoderMetaDataObject != null )
										{
											// The address is the human-readable "text" value, for
											// example the country name in the sample.
											addressItem.setAddress(geocoderMetaDataObject.get("text").getAsString());
										}
									}

									JsonObject pointObject = geoObjectObject.getAsJsonObject("Point");

									if ( pointObject != null )
									{
										String pos = pointObject.get("pos").getAsString();

										if ( pos != null )
										{
											// pos holds longitude, then latitude, separated by a
											// space. Characters before the first space build
											// longitudeString and all later non-space characters
											// build latitudeString, so "37.622504 55.753215" gives
											// longitude 37.622504 and latitude 55.753215.
											String longitudeString = "";
											String latitudeString = "";
											boolean isLongitude = true;

											char curChar;
											for (int c = 0; c < pos.length(); c++) {

												curChar = pos.charAt(c);

												if ( curChar == ' ' )
												{
													isLongitude = false;
													continue;
												}

												if ( isLongitude )
													longitudeString = longitudeString + curChar;
												else
													latitudeString = latitudeString + curChar;
											}

											Log.d(LOG_TAG, "longitudeString= " + longitudeString);
											Log.d(LOG_TAG, "latitudeString= " + latitudeString);

											// A part that fails to parse stays at 0 instead of
											// aborting the item, for example an empty latitude
											// when pos has no space.
											double latitude = 0;
											double longitude = 0;

											try {
												latitude = Double.parseDouble(latitudeString);
											} catch (NumberFormatException nfe) {

											}
											try {
												longitude = Double.parseDouble(longitudeString);
											} catch (NumberFormatException nfe) {

											}

											//Check, if point on current map
											if (!MapHelper.isPointInMap(latitude, longitude)) {
												// Skipping here drops the whole item, so results
												// outside the map never reach the list. Items with
												// no Point are still added, just without
												// coordinates.
												continue;
											}

											addressItem.setLatitude(latitude);
                        					addressItem.setLongitude(longitude);
                    					}
									}

									listAddress.add(addressItem);
								}
							}
						}
					}
				}
			}
		}

		return listAddress;
	}
}
