// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.netty.channel.raknet.config;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOption;

/** Stand-in for the Cloudburst RakNet type of the same name. */
public final class RakChannelOption {
    public static final ChannelOption<ByteBuf> RAK_ADVERTISEMENT = ChannelOption.valueOf(RakChannelOption.class, "RAK_ADVERTISEMENT");
    public static final ChannelOption<Long> RAK_GUID = ChannelOption.valueOf(RakChannelOption.class, "RAK_GUID");

    private RakChannelOption() {}
}
