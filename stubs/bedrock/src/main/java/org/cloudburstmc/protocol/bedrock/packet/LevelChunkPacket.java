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

    public int getChunkX() { return chunkX; }

    public void setChunkX(int chunkX) { this.chunkX = chunkX; }

    public int getChunkZ() { return chunkZ; }

    public void setChunkZ(int chunkZ) { this.chunkZ = chunkZ; }

    public int getSubChunksLength() { return subChunksLength; }

    public void setSubChunksLength(int subChunksLength) { this.subChunksLength = subChunksLength; }

    public boolean isCachingEnabled() { return cachingEnabled; }

    public void setCachingEnabled(boolean cachingEnabled) { this.cachingEnabled = cachingEnabled; }

    public int getDimension() { return dimension; }

    public void setDimension(int dimension) { this.dimension = dimension; }

    public ByteBuf getData() { return data; }

    public void setData(ByteBuf data) { this.data = data; }
}
