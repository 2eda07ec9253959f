/*
 * Converts a Retrofit response body into a String by reading its stream line by line. Writing
 * request bodies is not supported, and toBody returns null. Both fromBody variants delegate to
 * fromStream and differ only in how they handle a read error.
 */
package com.beldario.appid413.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter
{

	static final String  LOG_TAG = "StringConverter";


	@Override
	public Object fromBody(final TypedInput typedInput, final Type type) throws ConversionException {
		String text  = null;
		try {
			text  = fromStream(typedInput.in());
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	public String fromBody(final TypedInput typedInput) throws ConversionException {

		try {
			Log.d(LOG_TAG,"Point 10");
			return fromStream(typedInput.in());
		}
		catch (IOException e) {
			return null;
		}
	}

	@Override
	public TypedOutput toBody(final Object o) {
		return null;
	}

	public static String fromStream(final InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		final StringBuilder out = new StringBuilder();
		final String newLine = System.getProperty("line.separator");
		String line;
		try {
			// Each line gets the platform line separator appended, so the result always ends with
			// one. For example, "a\nb" comes back as "a", separator, "b", separator.
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append(newLine);
			}
		} finally {
			// The raw stream and its reader are both closed even when reading throws, so the
			// caller cannot read from the stream afterwards.
			in.close();
			reader.close();
		}
		return out.toString();
	}
}
