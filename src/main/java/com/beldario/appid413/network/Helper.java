/*
 * Reads a Retrofit response body into a string through StringConverter, logging each step. It
 * returns null when the response or its body is null or the conversion fails, so callers must
 * treat null as no text.
 */
package com.beldario.appid413.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {

    final static String LOG_TAG = "Network Helper";


    public String getMyBodyString(Response response) throws IOException {

        if ( response == null)
            return null;

        Log.d ( LOG_TAG,"response = " + response);

        StringConverter stringConverter;

        try {

        stringConverter = new StringConverter();

        Log.d ( LOG_TAG,"stringConverter = " + stringConverter);

        TypedInput typedInput = response.getBody();

        Log.d ( LOG_TAG,"typedInput = " + typedInput);

        String body;

        if ( typedInput != null ) {

            body = stringConverter.fromBody(typedInput);

            Log.d ( LOG_TAG,"body = " + body);

        } else { return null; }

            // Reaching this line means a body was present and converted. A read error inside
            // fromBody already turns into null here rather than an exception.
            return body;

        } catch (ConversionException ce) {

            Log.d ( LOG_TAG,"ConversionException");

            return null;
        }
    }
}
