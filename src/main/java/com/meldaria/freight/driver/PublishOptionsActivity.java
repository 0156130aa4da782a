package com.meldaria.freight.driver;

/**
 * 发布车源
 */
public class PublishOptionsActivity extends UpdateOptionsActivity {
}
