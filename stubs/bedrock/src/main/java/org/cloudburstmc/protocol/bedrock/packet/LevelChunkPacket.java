// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.protocol.bedrock.packet;

import io.netty.buffer.ByteBuf;

/** Stand-in for the Cloudburst Bedrock protocol type of the same name. */
public class LevelChunkPacket implements BedrockPacket {
    private int chunkX;
    private int chunkZ;
    private int subChunksLength;
    private boolean cachingEnabled;
    private int dimension;
    private ByteBuf data;

    public void setChunkX(int chunkX) { this.chunkX = chunkX; }

    public void setChunkZ(int chunkZ) { this.chunkZ = chunkZ; }

    public void setSubChunksLength(int subChunksLength) { this.subChunksLength = subChunksLength; }

    public void setCachingEnabled(boolean cachingEnabled) { this.cachingEnabled = cachingEnabled; }

    public void setDimension(int dimension) { this.dimension = dimension; }

    public void setData(ByteBuf data) { this.data = data; }
}
