/*
 * Describes one reward item as a mutable bean: text fields for identity, prices and on-card reward
 * values, a style list and two Android Bitmaps. Every accessor stores or returns its value
 * unchanged, and this class itself converts, fetches and validates nothing.
 */
package com.jalvivio.client.android.api;

import android.graphics.Bitmap;
import java.io.Serializable;
import java.util.List;

/**
 * A reward item of a sale program. Prices stay text. The images are fetched while parsing and
 * are transient, so they are not serialized.
 */
public class RewardItemConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String itemType;
	private String code;
	/**
	 * The days are text, so arithmetic on them needs a parse, which throws NumberFormatException
	 * on non-numeric input.
	 */
	private String expirationDays;
	private String label;
	private String description;
	private String imageUrl;
	/**
	 * Java serialization skips these two transient Bitmaps, so after an instance is read back,
	 * both getters return null until the images are set again.
	 */
	private transient Bitmap imgThumbnailBitMap;
	private transient Bitmap imgImage;
	/**
	 * All prices are strings, so comparing them as text misorders them: "10.00" sorts before
	 * "9.00". Parse them to BigDecimal before comparing or adding.
	 */
	private String price;
	/**
	 * This is boxed, so it may be null as well as true or false, and unboxing null in a condition
	 * throws NullPointerException.
	 */
	private Boolean customerPriceEnabled;
	/**
	 * Nothing checks that priceRangeLow is at most priceRangeHigh or that initialPrice lies
	 * between them.
	 */
	private String priceRangeLow;
	private String priceRangeHigh;
	private String initialPrice;
	/**
	 * The list is stored by reference, and the getter returns that same list, so edits made
	 * through it change this object.
	 */
	private List<String> priceList;
	private List<Style> styles;
	/**
	 * The wallet code is text here, while Balance keeps its walletCode as an Integer, so matching
	 * the two needs a conversion.
	 */
	private String onCardRewardWalletCode;
	private String onCardRewardAmount;
	private Boolean onCardRewardGiftable;

	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getExpirationDays() {
		return expirationDays;
	}
	public void setExpirationDays(String expirationDays) {
		this.expirationDays = expirationDays;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public Bitmap getImgThumbnailBitMap() {
		return imgThumbnailBitMap;
	}
	public void setImgThumbnailBitMap(Bitmap imgThumbnailBitMap) {
		this.imgThumbnailBitMap = imgThumbnailBitMap;
	}
	public Bitmap getImgImage() {
		return imgImage;
	}
	public void setImgImage(Bitmap imgImage) {
		this.imgImage = imgImage;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public Boolean getCustomerPriceEnabled() {
		return customerPriceEnabled;
	}
	public void setCustomerPriceEnabled(Boolean customerPriceEnabled) {
		this.customerPriceEnabled = customerPriceEnabled;
	}
	public String getPriceRangeLow() {
		return priceRangeLow;
	}
	public void setPriceRangeLow(String priceRangeLow) {
		this.priceRangeLow = priceRangeLow;
	}
	public String getPriceRangeHigh() {
		return priceRangeHigh;
	}
	public void setPriceRangeHigh(String priceRangeHigh) {
		this.priceRangeHigh = priceRangeHigh;
	}
	public String getInitialPrice() {
		return initialPrice;
	}
	public void setInitialPrice(String initialPrice) {
		this.initialPrice = initialPrice;
	}
	public List<String> getPriceList() {
		return priceList;
	}
	public void setPriceList(List<String> priceList) {
		this.priceList = priceList;
	}
	public List<Style> getStyles() {
		return styles;
	}
	public void setStyles(List<Style> styles) {
		this.styles = styles;
	}
	public String getOnCardRewardWalletCode() {
		return onCardRewardWalletCode;
	}
	public void setOnCardRewardWalletCode(String onCardRewardWalletCode) {
		this.onCardRewardWalletCode = onCardRewardWalletCode;
	}
	public String getOnCardRewardAmount() {
		return onCardRewardAmount;
	}
	public void setOnCardRewardAmount(String onCardRewardAmount) {
		this.onCardRewardAmount = onCardRewardAmount;
	}
	public Boolean getOnCardRewardGiftable() {
		return onCardRewardGiftable;
	}
	public void setOnCardRewardGiftable(Boolean onCardRewardGiftable) {
		this.onCardRewardGiftable = onCardRewardGiftable;
	}
}
