/* Stand-in for Google Play services' common library (see GooglePlayServicesUtil): an API's name. */
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
