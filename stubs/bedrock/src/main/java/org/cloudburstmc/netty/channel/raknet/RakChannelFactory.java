// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.netty.channel.raknet;

import io.netty.channel.ChannelFactory;
import io.netty.channel.ServerChannel;
import io.netty.channel.socket.DatagramChannel;

/** Stand-in for the Cloudburst RakNet type of the same name: a server channel over a plain UDP channel of the given class. */
public final class RakChannelFactory {
    private RakChannelFactory() {}

    public static ChannelFactory<ServerChannel> server(Class<? extends DatagramChannel> clazz) {
        return () -> {
            try {
                return new RakServerChannel(clazz.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + clazz.getName(), e);
            }
        };
    }
}
