/*
 * Models one catalogue entry, which may hold nested entries as sub items, and carries it between
 * JSON and objects. fromJson, fromGameState, createLocal and fromImageSource all end in the
 * private constructor. toJson writes only values that differ from their defaults so that fromJson
 * restores the rest, and clone runs through that pair. Image and thumbnail paths are resolved
 * lazily and cached in fields, preferring packaged assets, then files in the images directory,
 * then remote URLs built from AppConfig.imageBaseUrl. Ownership, history and similar flags come
 * from PuzzleListDatabase and stay cached until resetState or a refreshCache argument forces a new
 * lookup.
 */
package puzzle.list;

import android.content.Context;

import app.server.AppConfig;
import app.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem {
	/**
	 * toJson leaves out a value equal to its default and fromJson puts the same default back, so
	 * changing one here changes how stored JSON is read.
	 */
	private static final boolean DEFAULT_DELETABLE = false;
	private static final boolean DEFAULT_MYSTERY = false;
	private static final boolean DEFAULT_PLAY_VIDEO = false;
	private static final boolean DEFAULT_LIMIT_HISTORY = false;
	/**
	 * The four resolved-path caches start here. An empty string means not yet resolved or nothing
	 * found, so a miss is looked up again on every call; clearCache empties all four.
	 */
	private String localImage;
	private String localThumbnail;
	private String resolvedImage;
	private String resolvedThumbnail;
	private String assetImage;
	private String badge;
	/**
	 * Only values above 500 make shouldAnimateThumbnail true; 500 itself does not.
	 */
	private int animateThumbnail;
	private long serverTimestamp;
	private String recommendedCut;
	private String dataTag;
	private String keyWords;
	/**
	 * Either empty or two uuids joined by a comma, as setDependantUuids builds it;
	 * isBundleAvailable splits it again.
	 */
	private String dependantUuids = "";
	private boolean limitHistory;
	private boolean visible;
	private boolean nameVisible;
	private String uuid;
	private String name;
	private String thumbnail;
	private String image;
	private int price;
	private boolean priceHidden;
	/**
	 * completed, inProgress, lastPlayedTime and enabled are runtime state only: toJson does not
	 * write them, so clone and a JSON round trip reset them to these initial values.
	 */
	private boolean completed = false;
	private String callToAction;
	private String desc;
	private int index;
	private List<ShopItem> subItems;
	private String artist;
	private boolean gamePaused;
	private boolean gameRotation;
	private int gameProgress;
	private String gameCut;
	private boolean inProgress = false;
	private long lastPlayedTime = 0;
	private boolean enabled = true;
	private boolean playVideo;
	private boolean mystery;
	private boolean deletable;
	/**
	 * Database results cached per instance; resetState drops them so the next getter queries
	 * again.
	 */
	private PuzzleHistory cachedEntitlement = null;
	private List<PuzzleHistory> cachedEntitlements = null;
	/**
	 * Tri-state caches: -1 means not looked up yet, 0 false, 1 true. A lookup while
	 * PuzzleListDatabase is not initialized leaves -1, so the getter answers false and tries again
	 * on the next call.
	 */
	private int cachedFavorite = -1;
	private int cachedOwned = -1;
	private int cachedTrial = -1;

	/**
	 * Writes the key only when the value differs from defaultValue, so fromJson's matching default
	 * restores it; a null object or empty key writes nothing.
	 */
	private void putIntIfChanged(JSONObject item, String key, int value, int defaultValue)
			throws JSONException {
		if (item == null)
			return;
		if (key == null || key.length() <= 0)
			return;
		if (value == defaultValue) return;
		item.put(key, value);
	}

	private void putLongIfChanged(JSONObject item, String key, long value, long defaultValue)
			throws JSONException {
		if (item == null)
			return;
		if (key == null || key.length() <= 0)
			return;
		if (value == defaultValue) return;
		item.put(key, value);
	}

	private void putStringIfChanged(JSONObject item, String key, String value, String defaultValue)
			throws JSONException {
		if (item == null) return;
		if (key == null || key.length() <= 0) return;
		// A null value is left out, so fromJson reads it back as the empty default.
		if (value == null || defaultValue == null) return;
		// Compared ignoring case; with the empty default used throughout toJson, only empty
		// strings are left out.
		if (value.equalsIgnoreCase(defaultValue)) return;
		item.put(key, value);
	}

	/**
	 * Builds an entry for an image file on the device, or returns null when the name or uuid is
	 * null, the uuid or path is empty, the file does not exist, or anything throws. The path
	 * serves as thumbnail, image and asset image, the entry is visible with its price hidden, and
	 * the name shows only when non-empty: createLocal("", "u1", "/x.jpg", true) gives a nameless,
	 * deletable item.
	 */
	public static ShopItem createLocal(String localName, String localUuid, String filePath,
			boolean canDelete) {
		try {
			if (localName == null || localUuid == null)
				return null;
			if (localUuid.length() <= 0 || filePath == null || filePath.length() <= 0)
				return null;
			File targetFile = new File(filePath);
			if (!targetFile.exists())
				return null;
			boolean hasVisibleName = (localName.length() > 0);
			List<ShopItem> emptylist = new ArrayList<>();
			return new ShopItem(localUuid, localName, hasVisibleName, true, false, false, 0, "",
					true, filePath, 0, filePath, filePath, "", "", 0, "", canDelete, 0, 0, "", "", "", "", false, false, false, "", emptylist);
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return null;
	}

	private void putBooleanIfChanged(JSONObject item, String key, boolean value,
			boolean defaultValue) throws JSONException {
		if (item == null)
			return;
		if (key == null || key.length() <= 0)
			return;
		if (value == defaultValue) return;
		item.put(key, value);
	}

	/**
	 * Parses a saved game's item JSON, overwrites the game fields with the given state, and sets
	 * the display fields to fixed values before handing the object to fromJson. Those fixed values
	 * are no name, visible, price hidden and zero, and not deletable. Returns null for null or
	 * empty json or on any parse failure.
	 */
	public static ShopItem fromGameState(String json, boolean gamePaused, boolean gameRotation,
			String gameSizeText, int gameProgress) {
		try {
			if (json != null && json.length() > 0) {
				JSONObject baseJson = new JSONObject(json);
				baseJson.put("gamePaused", gamePaused);
				baseJson.put("gameRotation", gameRotation);
				baseJson.put("gameCut", gameSizeText);
				baseJson.put("gameProgress", gameProgress);
				baseJson.put("name", "");
				baseJson.put("recommendedCut", "");
				baseJson.put("nameVisibility", false);
				baseJson.put("visibility", true);
				baseJson.put("badge", "");
				baseJson.put("hidePrice", true);
				baseJson.put("price", 0);
				baseJson.put("animateThumbnail", 0);
				baseJson.put("deletable", false);
				baseJson.put("serverTimestamp", 0);
				return fromJson(baseJson);
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return null;
	}

	/**
	 * Reads every field with opt defaults, so missing keys fall back silently. Several JSON keys
	 * differ from the field names, such as hidePrice, dataTAG, isMystery and dependantUUIDS.
	 * Returns null for a null object or on any exception.
	 */
	public static ShopItem fromJson(JSONObject baseObj) {
		try {
			if (baseObj != null) {
				String uuid = baseObj.optString("uuid", "");
				String name = baseObj.optString("name", "");
				boolean nameVisibility = baseObj.optBoolean("nameVisibility", false);
				boolean visibility = baseObj.optBoolean("visibility", true);
				boolean gamePaused = baseObj.optBoolean("gamePaused", false);
				boolean gameRotation = baseObj.optBoolean("gameRotation", false);
				int gameProgress = baseObj.optInt("gameProgress", 0);
				String gameCut = baseObj.optString("gameCut", "");
				boolean priceHidden = baseObj.optBoolean("hidePrice", false);
				String thumbnail = baseObj.optString("thumbnail", "");
				int animateThumbnail = baseObj.optInt("animateThumbnail", 0);
				String image = baseObj.optString("image", "");
				String assetImage = baseObj.optString("assetImage", "");
				String badge = baseObj.optString("badge", "");
				String recommendedCut = baseObj.optString("recommendedCut", "");
				String call2Action = baseObj.optString("callToAction", "");
				boolean deletable = baseObj.optBoolean("deletable", DEFAULT_DELETABLE);
				long serverTimestamp = baseObj.optLong("serverTimestamp", 0);
				int index = baseObj.optInt("index", 0);
				String artist = baseObj.optString("artist", "");
				String desc = baseObj.optString("desc", "");
				String keyWords = baseObj.optString("keyWords", "");
				int price = baseObj.optInt("price", 0);
				String tag = baseObj.optString("dataTAG", "");
				boolean mystery = baseObj.optBoolean("isMystery", DEFAULT_MYSTERY);
				boolean playVideo = baseObj.optBoolean("playVideo", DEFAULT_PLAY_VIDEO);
				boolean limitHistory = baseObj.optBoolean("limitHistory", DEFAULT_LIMIT_HISTORY);
				String dependantUuids = baseObj.optString("dependantUUIDS", "");

				List<ShopItem> subItems = new ArrayList<>();
				// A missing subItems array is treated as empty, giving an item without sub items.
				JSONArray subJsonArray = baseObj.optJSONArray("subItems");
				if (subJsonArray == null)
					subJsonArray = new JSONArray();
				if (subJsonArray != null) {
					for (int ix = 0; ix < subJsonArray.length(); ix++) {
						// getJSONObject throws when an element is not an object, which the catch
						// below turns into a null result.
						JSONObject subJson = subJsonArray.getJSONObject(ix);
						ShopItem subItem = ShopItem.fromJson(subJson);
						if (subItem != null) {
							subItems.add(subItem);
						} else {
							// A sub item that fails to parse stops the loop; the size check below
							// then rejects the whole item, so one bad child makes the parent null
							// too.
							break;
						}
					}
					if (subJsonArray.length() == subItems.size()) {
						return new ShopItem(uuid, name, nameVisibility, visibility, gamePaused,
								gameRotation, gameProgress, gameCut, priceHidden, thumbnail,
								animateThumbnail, image, assetImage, badge, recommendedCut, price,
								call2Action, deletable, serverTimestamp, index, artist, desc,
								keyWords, tag, mystery, playVideo, limitHistory, dependantUuids, subItems);
					}
				}
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return null;
	}

	/**
	 * Takes every persisted field, while runtime fields keep their initializers. The sub item list
	 * is stored as the very list passed in.
	 */
	private ShopItem(String uuid, String name, boolean nameVisible, boolean visible,
			boolean gamePaused, boolean gameRotation, int gameProgress, String gameCut,
			boolean priceHidden, String thumbnail, int animateThumbnail, String image,
			String assetImage, String badge, String recommendedCut, int price, String callToAction,
			boolean deletable, long serverUpdate, int index, String artist, String desc,
			String keyWords, String dataTag, boolean mystery, boolean playVideo, boolean limitHistory, String dependantUuids,
			List<ShopItem> subItems) {
		this.uuid = uuid;
		this.name = name;
		this.nameVisible = nameVisible;
		this.visible = visible;
		this.gamePaused = gamePaused;
		this.gameRotation = gameRotation;
		this.gameProgress = gameProgress;
		this.gameCut = gameCut;
		this.priceHidden = priceHidden;
		this.thumbnail = thumbnail;
		this.animateThumbnail = animateThumbnail;
		this.image = image;
		this.assetImage = assetImage;
		this.badge = badge;
		this.price = price;
		this.callToAction = callToAction;
		this.deletable = deletable;
		this.serverTimestamp = serverUpdate;
		this.index = index;
		this.recommendedCut = recommendedCut;
		this.artist = artist;
		this.desc = desc;
		this.keyWords = keyWords;
		this.dataTag = dataTag;
		this.mystery = mystery;
		this.limitHistory = limitHistory;
		this.dependantUuids = dependantUuids;
		this.playVideo = playVideo;
		this.subItems = subItems;
	}

	/**
	 * Builds a bare entry for a played puzzle from its history record. Thumbnail and image default
	 * to remote paths under AppConfig.imageBaseUrl, such as base + "thumbnails/p1.jpg" and base +
	 * "images/p1.jpg" for uuid p1. Both switch to the local image path when the record has a
	 * non-empty one.
	 */
	public static ShopItem fromImageSource(HistoryItem historyItem, Context context) {
		try {
			if (historyItem != null) {
				String thumbPath = AppConfig.imageBaseUrl + "thumbnails/" + historyItem.getPuzzleUuid()
						+ ".jpg";
				String imagePath = AppConfig.imageBaseUrl + "images/" + historyItem.getPuzzleUuid() + ".jpg";
				String localImage = historyItem.getImagePath(context);
				List<ShopItem> emptylist = new ArrayList<>();
				if (localImage != null && localImage.length() > 0) {
					thumbPath = localImage;
					imagePath = thumbPath;
				}
				return new ShopItem(historyItem.getPuzzleUuid(), "", false, true, false,
						false, 0, "", true, thumbPath, 0, imagePath, localImage, "", "", 0,
						"", false, 0, 0, "", "", "", "", false, false, false, "", emptylist);
			}
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
		return null;
	}

	// For bundles, looks for a thumbnail with the same file name among the packaged assets
	private String resolveLocalThumbnail(Context context, boolean refreshCache) {
        // refreshCache forces a new lookup; otherwise a found asset path is reused.
        if (localThumbnail == null || localThumbnail.length() == 0 || refreshCache) {
            localThumbnail = "";
			// Only items with sub items whose thumbnail contains the host prefix qualify; the
			// asset is looked up by the file name after the last slash.
			if (thumbnail != null && thumbnail.length() > 0 && thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > -1 && getSubItemCount() > 0) {
				int lastIndex = thumbnail.lastIndexOf("/");
				if (lastIndex > -1 && thumbnail.toLowerCase().indexOf(".jpg", lastIndex) > -1) {
                    String assetFileName = "assets/thumbnails/" + thumbnail.substring(lastIndex + 1);
					if (Utility.assetOrFileExists(context, assetFileName)) {
                        localThumbnail = assetFileName.replace("assets/", "file:///android_asset/");
                    }
                }
            }
        }
        return localThumbnail;
	}

	public long getLastPlayedTime() {
		return lastPlayedTime;
	}

	public String getName() {
		if (name == null)
			return "";
		return name;
	}

	public boolean isNameVisible() {
		return nameVisible;
	}

	public int getPrice() {
		return price;
	}

	public boolean isPriceVisible() {
		return !priceHidden;
	}

	/**
	 * Only leaf items have a single history record; items with sub items always get null here and
	 * are served by getEntitlements instead.
	 */
	public PuzzleHistory getEntitlement(boolean refreshCache) {
		if (getSubItemCount() == 0) {
			// With limitHistory set, the cache is bypassed and the database is queried on every
			// call, so the age check is reapplied each time.
			if (cachedEntitlement == null || refreshCache || limitHistory) {

				// When the database is not initialized, the previous cached value, possibly null,
				// is returned unchanged.
				if (PuzzleListDatabase.isInitialized()) {
					cachedEntitlement = PuzzleListDatabase.getInstance().findHistory(getUuid());
					if (cachedEntitlement != null && limitHistory) { //ignore entitlement if not accessed in the last 30 days
						if (!cachedEntitlement.hasPlayedSince(30))
							cachedEntitlement = null;
					}
				}
			}
			return cachedEntitlement;
		} else {
			return null;
		}
	}

	/**
	 * Counterpart of getEntitlement for items with sub items: it returns the cached list of
	 * histories found under this uuid, and null for leaf items.
	 */
	public List<PuzzleHistory> getEntitlements(boolean refreshCache) {
		if (getSubItemCount() > 0) {
			if (cachedEntitlements == null || refreshCache) {
				if (PuzzleListDatabase.isInitialized()) {
					cachedEntitlements = PuzzleListDatabase.getInstance().findHistories(getUuid());
				}
			}
			return cachedEntitlements;
		}
		return null;
	}

	public String getRecommendedCut() {
		return recommendedCut;
	}

	public long getServerTimestamp() {
		return serverTimestamp;
	}

	/**
	 * Hashes uuid, game cut and rotation concatenated, so uuid p1, cut 6x8 and rotation true hash
	 * "p16x8true". The int hash is widened to long, so different combinations can share a key.
	 */
	public long computeKey() {
		return ((getUuid() != null ? getUuid() : "NOT CORRECT") + (getGameCut() != null ? getGameCut() : "NA") + isGameRotation()).hashCode();
	}

	public int getSubItemCount() {
		return (subItems != null ? subItems.size() : 0);
	}

	public List<ShopItem> getSubItems() {
		return subItems;
	}

	/**
	 * An empty or null tag reads as NA, while toJson writes the raw field.
	 */
	public String getDataTag() {
		if (dataTag == null || dataTag.length() == 0)
			return "NA";
		return dataTag;
	}

	// Replaces the host placeholder with the configured base URL
	public String getThumbnailUrl() {
		// The prefix is swapped for AppConfig.imageBaseUrl only when that value contains http.
		// Otherwise, or when the prefix is absent, the thumbnail is returned as stored, possibly
		// null.
		if (thumbnail != null && thumbnail.length() > 0 && thumbnail.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
			if (AppConfig.imageBaseUrl != null && AppConfig.imageBaseUrl.indexOf("http") > -1) {
				return thumbnail.replace("http://IMAGE_HOST_BASE_URL/", AppConfig.imageBaseUrl);
			} else {
				return thumbnail;
			}
		}
		return thumbnail;
	}

	public String getUuid() {
		if (uuid == null)
			return "";
		return uuid;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A catalogue entry is usable when it has a uuid.
	 */
	public boolean isValid() {
		return getUuid().length() > 0;
	}

	/**
	 * True when dependantUuids holds exactly two non-empty parts, the database is ready, this item
	 * has no history record, and at least one of the two dependants lacks one. For a,b with a
	 * recorded and b not, the result is true; a value such as "a," splits into one part and gives
	 * false.
	 */
	public boolean isBundleAvailable() {
		if (dependantUuids != null && dependantUuids.length() > 0) {
			String[] uuids = dependantUuids.split(",");
			if (uuids != null && uuids.length == 2) {
				if (PuzzleListDatabase.isInitialized() &&
						uuids[0].length() > 0 &&
						uuids[1].length() > 0 &&
						PuzzleListDatabase.getInstance().findHistory(getUuid()) == null &&
						(PuzzleListDatabase.getInstance().findHistory(uuids[0]) == null || PuzzleListDatabase.getInstance().findHistory(uuids[1]) == null))
					return true;
			}
		}
		return false;
	}

	/**
	 * Uses the cached entitlement, so the answer can be stale until a refresh; returns false when
	 * there is no record.
	 */
	public boolean isEntitlementNotPlayedSince(int days) {
		PuzzleHistory history = getEntitlement(false);
		return history != null && history.isNotPlayedSince(days);
	}

	public boolean isDeletable() {
		return deletable;
	}

	/**
	 * Cached answer to PuzzleListDatabase.isDownloaded for this uuid.
	 */
	public boolean isOwned(boolean refreshCache) {
		if (cachedOwned == -1 || refreshCache) {
			if (PuzzleListDatabase.isInitialized()) {
				if (PuzzleListDatabase.getInstance().isDownloaded(getUuid())) {
					cachedOwned = 1;
				} else {
					cachedOwned = 0;
				}
			}
		}
		return cachedOwned == 1;
	}

	/**
	 * Backed by PuzzleListDatabase.isFavourite for this uuid and cached in cachedTrial.
	 */
	public boolean isTrialActive(boolean refreshCache) {
		if (cachedTrial == -1 || refreshCache) {
			if (PuzzleListDatabase.isInitialized()) {
				if (PuzzleListDatabase.getInstance().isFavourite(getUuid())) {
					cachedTrial = 1;
				} else {
					cachedTrial = 0;
				}
			}
		}
		return cachedTrial == 1;
	}

	/**
	 * Forces a fresh local image lookup on every call, which also overwrites the localImage cache.
	 */
	public Boolean hasLocalImage(Context context) {
		return getLocalImage(context, true).length() > 0;
	}

	public boolean isGameRotation() {
		return gameRotation;
	}

	/**
	 * Once a mystery item has a history record, it is revealed for good: badge and mystery are
	 * cleared and the image caches emptied so paths are resolved again. Returns the mystery flag
	 * after that check.
	 */
	public boolean checkMystery() {
		if (mystery) {
			PuzzleHistory history = getEntitlement(false);
			if (history != null) {
				badge = "";
				mystery = false;
				clearCache();
			}
		}
		return mystery;
	}

	public boolean isGamePaused() {
		return gamePaused;
	}

	/**
	 * Backed by PuzzleListDatabase.isPurchased for this uuid and cached in cachedFavorite.
	 */
	public boolean isFavorited(boolean refreshCache) {
		if (cachedFavorite == -1 || refreshCache) {
			if (PuzzleListDatabase.isInitialized()) {
				if (PuzzleListDatabase.getInstance().isPurchased(getUuid())) {
					cachedFavorite = 1;
				} else {
					cachedFavorite = 0;
				}
			}
		}
		return cachedFavorite == 1;
	}

	public boolean isPlayVideo() {
		return playVideo;
	}

	/**
	 * Compares the displayed fields: uuid, name, thumbnail, image, asset image and badge ignoring
	 * case, plus index, visibility flags, animation value, price and the number of sub items. It
	 * does not compare the sub items themselves or the game state.
	 */
	public boolean isEquivalentTo(ShopItem aOther) {
		return uuid.equalsIgnoreCase(aOther.uuid) &&
				name.equalsIgnoreCase(aOther.name) &&
				index == aOther.index &&
				nameVisible == aOther.nameVisible &&
				visible == aOther.visible &&
				animateThumbnail == aOther.animateThumbnail &&
				thumbnail.equalsIgnoreCase(aOther.thumbnail) &&
				image.equalsIgnoreCase(aOther.image) &&
				assetImage.equalsIgnoreCase(aOther.assetImage) &&
				badge.equalsIgnoreCase(aOther.badge) &&
				price == aOther.price &&
				getSubItemCount() == aOther.getSubItemCount();
	}

	public boolean shouldAnimateThumbnail() {
		return animateThumbnail > 500;
	}

	/**
	 * Equality is by uuid alone, ignoring case.
	 */
	@Override
	public boolean equals(Object aObject) {
		if (aObject instanceof ShopItem) {
			return ((ShopItem) aObject).getUuid().equalsIgnoreCase(getUuid());
		}
		return false;
	}

	public int getAnimateThumbnail() {
		return animateThumbnail;
	}

	/**
	 * Empties only the image path caches; the database caches are dropped by resetState.
	 */
	public void clearCache() {
		localImage = "";
		localThumbnail = "";
		resolvedImage = "";
		resolvedThumbnail = "";
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	/**
	 * Marks every database-backed cache as unknown, recursively through the sub items, so the next
	 * getter queries PuzzleListDatabase again.
	 */
	public void resetState() {
		cachedFavorite = -1;
		cachedTrial = -1;
		cachedOwned = -1;
		cachedEntitlement = null;
		cachedEntitlements = null;
		if (subItems != null && subItems.size() > 0) {
			for (int ix = 0; ix < subItems.size(); ix++) {
				subItems.get(ix).resetState();
			}
		}
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * Copies through toJson and fromJson, so runtime fields and caches start fresh in the copy; if
	 * that throws, this same instance is returned.
	 */
	@Override
	public ShopItem clone() {
		try {
			return fromJson(toJson());
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
			return this;
		}
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public String getArtist() {
		return artist;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getAssetImage() {
		return assetImage;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getBadge() {
		if (badge == null)
			return "";
		return badge;
	}

	public void setLastPlayedTime(long lastPlayedTime) {
		this.lastPlayedTime = lastPlayedTime;
	}

	/**
	 * Prefers the local image, otherwise the image URL with the host prefix replaced. The second
	 * getLocalImage call passes false and so reuses the value just cached.
	 */
	public String getResolvedImage(Context context, boolean refreshCache) {
		if (resolvedImage == null || resolvedImage.length() == 0 || refreshCache) {
			resolvedImage = "";
			if (getLocalImage(context, refreshCache).length() > 0) {
				resolvedImage = getLocalImage(context, false);
			} else if (getImageUrl().length() > 0) {
				resolvedImage = getImageUrl();
			}
		}
		return resolvedImage;
	}

	public void setLimitHistory(boolean limitHistory) {
		this.limitHistory = limitHistory;
	}

	public String getLocalImage(Context context, boolean refreshCache) {
		// An empty cache counts as unresolved, so a missing image is checked for again on each
		// call.
		if (localImage == null || localImage.length() == 0 || refreshCache) {
			localImage = "";
			if (getAssetImage().length() > 0 && Utility.assetOrFileExists(context, getAssetImage())) {
                localImage = getAssetImage().replace("assets/", "file:///android_asset/");
                return localImage;
            }
			if (getUuid().length() > 0) {
				// Otherwise a downloaded file named after the uuid, such as the images directory
				// plus /p1.jpg, is used if it exists.
				String path = Utility.getImagesDirPath(context) + "/" + getUuid() + ".jpg";
				if (new File(path).exists()) {
					localImage = path;
					return localImage;
				}
			}
		}
		return localImage;
	}

	public void setMystery(boolean mystery) {
		this.mystery = mystery;
	}

	/**
	 * Resolves in order: bundle thumbnail from assets, local image, thumbnail URL, then the
	 * resolved image, and caches the first non-empty result.
	 */
	public String getThumbnail(Context context, boolean refreshCache) {
		if (resolvedThumbnail == null || resolvedThumbnail.length() == 0 || refreshCache) {
			resolvedThumbnail = "";
			if (resolveLocalThumbnail(context, refreshCache).length() > 0) {
				resolvedThumbnail = resolveLocalThumbnail(context, false);
			} else if (getLocalImage(context, refreshCache).length() > 0) {
				resolvedThumbnail = getLocalImage(context, false);
			} else if (getThumbnailUrl().length() > 0) {
				resolvedThumbnail = getThumbnailUrl();
			} else if (getImageUrl().length() > 0) {
				// Falls back to getResolvedImage, which itself prefers the local image and then
				// the image URL.
				resolvedThumbnail = getResolvedImage(context, refreshCache);
			}
		}
		return resolvedThumbnail;
	}

	/**
	 * Stores master,slave only when both are non-empty; otherwise the old value stays.
	 */
	public void setDependantUuids(String master, String slave) {
		if (master.length() > 0 && slave.length() > 0) {
			dependantUuids = master + "," + slave;
		}
	}

	/**
	 * Normalizes a null field to the empty string as a side effect.
	 */
	public String getCallToAction() {
		if (callToAction == null)
			callToAction = "";
		return callToAction;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setPriceVisible(boolean priceVisible) {
		this.priceHidden = !priceVisible;
	}

	public String getDesc() {
		return desc;
	}

	public void setServerTimestamp(long lastUpdate) {
		this.serverTimestamp = lastUpdate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDataTag(String dataTag) {
		this.dataTag = dataTag;
	}

	public String getGameCut() {
		return gameCut;
	}

	public void setPlayVideo(boolean playVideo) {
		this.playVideo = playVideo;
	}

	public int getGameProgress() {
		return gameProgress;
	}

	/**
	 * Returns the empty string when toJson failed and gave null.
	 */
	public String toJsonString() {
		JSONObject jsonObj = toJson();
		if (jsonObj != null) {
			return jsonObj.toString();
		}
		return "";
	}

	/**
	 * Applies the same prefix substitution as getThumbnailUrl, here to image.
	 */
	public String getImageUrl() {
		if (image != null && image.length() > 0 && image.indexOf("http://IMAGE_HOST_BASE_URL/") > -1) {
			if (AppConfig.imageBaseUrl != null && AppConfig.imageBaseUrl.indexOf("http") > -1) {
				return image.replace("http://IMAGE_HOST_BASE_URL/", AppConfig.imageBaseUrl);
			} else {
				return image;
			}
		}
		return image;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Serializes the persisted fields under the same keys fromJson reads, leaving out defaults,
	 * and then serializes the sub items recursively. Returns null if anything throws.
	 */
	public JSONObject toJson() {
		JSONObject baseObj = null;
		try {
			baseObj = new JSONObject();
			putStringIfChanged(baseObj, "uuid", uuid, "");
			putStringIfChanged(baseObj, "name", name, "");
			putBooleanIfChanged(baseObj, "nameVisibility", nameVisible, false);
			putBooleanIfChanged(baseObj, "visibility", visible, true);
			putBooleanIfChanged(baseObj, "gamePaused", gamePaused, false);
			putBooleanIfChanged(baseObj, "gameRotation", gameRotation, false);
			putIntIfChanged(baseObj, "gameProgress", gameProgress, 0);
			putStringIfChanged(baseObj, "gameCut", gameCut, "");
			putBooleanIfChanged(baseObj, "hidePrice", priceHidden, false);
			putStringIfChanged(baseObj, "thumbnail", thumbnail, "");
			putIntIfChanged(baseObj, "animateThumbnail", animateThumbnail, 0);
			putStringIfChanged(baseObj, "image", image, "");
			putStringIfChanged(baseObj, "assetImage", assetImage, "");
			putStringIfChanged(baseObj, "badge", badge, "");
			putStringIfChanged(baseObj, "recommendedCut", recommendedCut, "");
			putIntIfChanged(baseObj, "price", price, 0);
			putStringIfChanged(baseObj, "callToAction", callToAction, "");
			putBooleanIfChanged(baseObj, "deletable", deletable, DEFAULT_DELETABLE);
			putIntIfChanged(baseObj, "index", index, 0);
			putStringIfChanged(baseObj, "artist", artist, "");
			putStringIfChanged(baseObj, "desc", desc, "");
			putStringIfChanged(baseObj, "keyWords", keyWords, "");
			putLongIfChanged(baseObj, "serverTimestamp", serverTimestamp, 0);
			putStringIfChanged(baseObj, "dataTAG", dataTag, "");
			putBooleanIfChanged(baseObj, "isMystery", mystery, DEFAULT_MYSTERY);
			putBooleanIfChanged(baseObj, "playVideo", playVideo, DEFAULT_PLAY_VIDEO);
			putBooleanIfChanged(baseObj, "limitHistory", limitHistory, DEFAULT_LIMIT_HISTORY);
			putStringIfChanged(baseObj, "dependantUUIDS", dependantUuids, "");
			// subItems is always written, even when empty; a child whose toJson returns null is
			// dropped from the array.
			JSONArray subItemJsonArray = new JSONArray();
			for (int ix = 0; ix < subItems.size(); ix++) {
				JSONObject subJson = subItems.get(ix).toJson();
				if (subJson != null) {
					subItemJsonArray.put(subJson);
				}
			}
			baseObj.put("subItems", subItemJsonArray);
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
			baseObj = null;
		}
		return baseObj;
	}
}
