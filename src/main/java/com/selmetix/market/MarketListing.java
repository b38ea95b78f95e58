package com.selmetix.market;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One market listing; immutable. Times are epoch milliseconds. The item is kept as given, so
 * callers clone it before handing it out.
 */
public final class MarketListing {
    private final int id;
    private final UUID seller;
    private final String sellerName;
    private final ItemStack item;
    private final double price;
    private final long createdAt;
    private final long expireAt;

    public MarketListing(int id, UUID seller, String sellerName, ItemStack item, double price, long createdAt, long expireAt) {
        this.id = id; this.seller = seller; this.sellerName = sellerName; this.item = item;
        this.price = price; this.createdAt = createdAt; this.expireAt = expireAt;
    }

    public int getId() { return id; }
    public UUID getSeller() { return seller; }
    public String getSellerName() { return sellerName; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
    public long getCreatedAt() { return createdAt; }
    public long getExpireAt() { return expireAt; }

    /** Expired from the expiry moment on, e.g. expired(expireAt) is already true. */
    public boolean expired(long now) { return now >= expireAt; }
}
