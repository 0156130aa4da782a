/*
 * Response wrapping code, msg and one WeatherData holding weatherNo and temperature.
 */
package com.meldaria.freight.driver.vo;

/** 天气返回 */
public class WeatherVo {
	private String code;
	private String msg;
	private WeatherData weatherInfo;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public WeatherData getWeatherInfo() {
		return weatherInfo;
	}
}
