// Stand-in for the Siemens handset's media API (com.siemens.mp.media), which only
// Siemens phones carry: it hands on to MicroEmulator's javax.microedition.media.
package com.siemens.mp.media;

import java.io.InputStream;

public class Manager
{
    public static Player createPlayer(InputStream stream, String type) throws Exception {
        return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
    }
}
