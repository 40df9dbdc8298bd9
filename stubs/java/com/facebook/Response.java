/* Stand-in for the Facebook SDK 3.x Response: a Graph answer, or the error that stopped it. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject mGraphObject;
	private final String mError;

	Response(GraphObject graphObject, String error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public String getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
