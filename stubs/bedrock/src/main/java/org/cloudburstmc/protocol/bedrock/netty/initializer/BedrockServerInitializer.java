// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.netty.initializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import org.cloudburstmc.protocol.bedrock.BedrockServerSession;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name: makes a session for each accepted connection. */
public abstract class BedrockServerInitializer extends ChannelInitializer<Channel> {
    @Override
    protected final void initChannel(Channel channel) {
        // No codecs are added to the pipeline here, unlike the library.
        initSession(new BedrockServerSession(channel));
    }

    protected abstract void initSession(BedrockServerSession session);
}
