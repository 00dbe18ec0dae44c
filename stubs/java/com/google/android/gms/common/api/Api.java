// Stand-in for Play services' Api (not served by any registry): names an API a client is built with.
package com.google.android.gms.common.api;

public class Api
{
	public final String name;

	public Api(String name)
	{
		this.name = name;
	}
}
