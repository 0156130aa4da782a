package com.meldaria.freight.stub;

public interface Route {
	Object handle(Req req) throws Exception;
}
