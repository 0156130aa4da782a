/*
 * Reuses UpdateOptionsActivity with sourceType set to "02"; the instance initializer runs after
 * the superclass constructor, so this value wins.
 */
package com.meldaria.freight.driver;

/**
 * 发布回程车
 */
public class PublishBackCarActivity extends UpdateOptionsActivity {
	{
		sourceType = "02";
	}
}
