// Stand-in for Play services' Scope (not served by any registry): an OAuth scope a client asks for.
package com.google.android.gms.common.api;

public class Scope
{
	public final String uri;

	public Scope(String uri)
	{
		this.uri = uri;
	}
}
