package com.beldario.appid413.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid413.helper.LogUtils;
import com.beldario.appid413.map_module.MapHelper;
import com.beldario.appid413.map_module.search.AddressItem;

import java.util.ArrayList;

/**
 * Парсер адреса, полученного от сервера Bing
 */
public final class BingResultParser {

	private static final String LOG_TAG = "BingRequestListener";

	/**
	 * Sample:
	 *
	new Gson().toJson(e);
	 {
	 "authenticationResultCode": "ValidCredentials",
	 "brandLogoUri": "http://dev.virtualearth.net/Branding/logo_powered_by.png",
	 "copyright": "Copyright © 2017 Microsoft and its suppliers. All rights reserved. This API cannot be accessed and its content cannot be downloaded, transferred, or used in any way, including to determine land boundary demarcation or ownership, without the express written permission of Microsoft Corporation or its third party data suppliers. By using the Bing Maps Platform APIs as guest, you acknowledge and agree that Microsoft may collect and use technical and related information in accordance with our privacy statement.",
	 "resourceSets": [
	 {
	 "estimatedTotal": 1,
	 "resources": [
	 {
	 "__type": "Location:http://schemas.microsoft.com/search/local/ws/rest/v1",
	 "bbox": [
	 -27.3867685775878,
	 -59.3867687889653,
	 -17.6132314224122,
	 -49.6132315736209
	 ],
	 "name": "Moldova",
	 "point": {
	 "type": "Point",
	 "coordinates": [
	 -22.5,
	 -54.5
	 ]
	 },
	 "address": {
	 "adminDistrict": "MD",
	 "countryRegion": "Moldova"
	 },
	 "confidence": "Medium",
	 "entityType": "CountryRegion",
	 "geocodePoints": [
	 {
	 "type": "Point",
	 "coordinates": [
	 47.247354787362,
	 29.6381064530098
	 ],
	 "calculationMethod": "Rooftop",
	 "usageTypes": [
	 "Display"
	 ]
	 }
	 ],
	 "matchCodes": [
	 "Good"
	 ]
	 }
	 ]
	 }
	 ],
	 "statusCode": 200,
	 "statusDescription": "OK",
	 "traceId": "5fab0b5e04f346eb89302da5fe2a9fa8|DUB30EDGE1548|7.7.0.0"
	 }
	 */

	public ArrayList<AddressItem> parseBingAddress(String result)
    {
        // Null or empty input returns null, while a parsed response with no usable resources
        // returns an empty list.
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

        // A top-level JSON array or primitive throws here instead of returning null.
        JsonObject json = jsonElement.getAsJsonObject();

        if (json != null) {

			Log.d(LOG_TAG, "json= " + json);

			JsonArray resourceSetsArray = json.getAsJsonArray("resourceSets");

            if ( resourceSetsArray != null && resourceSetsArray.size() > 0 ) {

                // Only the first resource set is read; later sets are ignored.
                JsonObject resourceSetsObject = resourceSetsArray.get(0).getAsJsonObject();

				if (resourceSetsObject != null){

					JsonArray resourcesArray = resourceSetsObject.getAsJsonArray("resources");

					if ( resourcesArray != null && resourcesArray.size() > 0 ) {

						listAddress = new ArrayList<AddressItem>();

						for (int i = 0; i < resourcesArray.size(); i++) {

							AddressItem addressItem = new AddressItem();

							JsonObject resourcesItem = resourcesArray.get(i).getAsJsonObject();
							LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);

							// Every resource must carry a string "name"; a missing one throws and
							// aborts the whole parse.
							addressItem.setAddress(resourcesItem.get("name").getAsString());

							JsonArray geocodePointsArray = resourcesItem.getAsJsonArray("geocodePoints");

							if (geocodePointsArray != null && geocodePointsArray.size() != 0) {

								JsonArray coordinatesArray = geocodePointsArray.get(0).getAsJsonObject().getAsJsonArray("coordinates");

								LogUtils.debug(LOG_TAG, "coordinates: " + coordinatesArray);
								// Coordinates come as [latitude, longitude], so at least two
								// entries are needed.
								if (coordinatesArray != null && coordinatesArray.size() > 1 ) {

									double latitude = coordinatesArray.get(0).getAsDouble();
									double longitude = coordinatesArray.get(1).getAsDouble();

									//Check, if point on current map
									if (!MapHelper.isPointInMap(latitude, longitude)) {
										continue;
									}
									else {
										LogUtils.debug(LOG_TAG, "Point on map");
										addressItem.setLatitude(latitude);
                                        addressItem.setLongitude(longitude);
									}
								}
							}
							// Items with no geocode points or short coordinate arrays are still
							// added, keeping only the name.
							listAddress.add(addressItem);
						}
					}
				}
            }
        }

        return listAddress;
    }

}
