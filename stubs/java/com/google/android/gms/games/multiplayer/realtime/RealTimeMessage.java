// Stand-in for Play Games' RealTimeMessage (not served by any registry): only its presence is
// probed, to tell that the games library is there.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
}
