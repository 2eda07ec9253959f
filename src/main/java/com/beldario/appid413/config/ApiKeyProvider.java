/*
 * Supplies an API key; getApiKey returns a fixed string literal.
 */
package com.beldario.appid413.config;

public class ApiKeyProvider {
    public String getApiKey() {
        return "YOUR_API_KEY";
    }
}
