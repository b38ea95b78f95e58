/*
 * Has only a private constructor, so it is never instantiated.
 */
package com.selmetix.bedrock;

/**
 * Java 与基岩之间的包翻译（目前没有内容）。
 */
public final class PacketTranslator {

    private PacketTranslator() {}
}
