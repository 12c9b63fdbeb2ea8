// Stand-in for the Siemens handset's media player (com.siemens.mp.media.Player):
// each call hands on to a MicroEmulator javax.microedition.media.Player.
package com.siemens.mp.media;

public class Player
{
    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public int getState() {
        return player.getState();
    }

    public void stop() throws Exception {
        player.stop();
    }

    public void deallocate() {
        player.deallocate();
    }

    public void realize() throws Exception {
        player.realize();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void prefetch() throws Exception {
        player.prefetch();
    }

    public void start() throws Exception {
        player.start();
    }
}
