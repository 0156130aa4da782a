/*
 * Weather values: a weatherNo and a temperature, both kept as strings.
 */
package com.meldaria.freight.driver.vo;

/** 天气 */
public class WeatherData {
	private String weatherNo;
	private String temperature;

	public String getWeatherNo() {
		return weatherNo;
	}

	public String getTemperature() {
		return temperature;
	}
}
