/*
 * Holds seven pairs of fixed base-URL lists, a test list and an irc list per server type;
 * selectUrls picks one of each pair by test mode. Each list has two entries, which limits failover
 * to two attempts. Entries carry no port; NetworkClient appends :8084 or :8088.
 */
package app.network;

/**
 * 服务器地址
 */
public interface ServerUrls {

    /**
     * Array order is failover order: index 0 is tried first, and index 1 only after index 0 fails.
     */
    String[] testAlphaUrls = new String[]{"http://test.alpha1.example", "http://test.alpha2.example"};
    String[] ircAlphaUrls = new String[]{"http://irc.alpha1.example", "http://irc.alpha2.example"};

    String[] testBravoUrls = new String[]{"http://test.bravo1.example", "http://test.bravo2.example"};
    String[] ircBravoUrls = new String[]{"http://irc.bravo1.example", "http://irc.bravo2.example"};

    String[] testCharlieUrls = new String[]{"http://test.charlie1.example", "http://test.charlie2.example"};
    String[] ircCharlieUrls = new String[]{"http://irc.charlie1.example", "http://irc.charlie2.example"};

    String[] testDeltaUrls = new String[]{"http://test.delta1.example", "http://test.delta2.example"};
    String[] ircDeltaUrls = new String[]{"http://irc.delta1.example", "http://irc.delta2.example"};

    String[] testEchoUrls = new String[]{"http://test.echo1.example", "http://test.echo2.example"};
    String[] ircEchoUrls = new String[]{"http://irc.echo1.example", "http://irc.echo2.example"};

    String[] testFoxtrotUrls = new String[]{"http://test.foxtrot1.example", "http://test.foxtrot2.example"};
    String[] ircFoxtrotUrls = new String[]{"http://irc.foxtrot1.example", "http://irc.foxtrot2.example"};

    String[] testGolfUrls = new String[]{"http://test.golf1.example", "http://test.golf2.example"};
    String[] ircGolfUrls = new String[]{"http://irc.golf1.example", "http://irc.golf2.example"};
}
