/*
 * Holds an ordered list of ShopItems saved as an encrypted JSON file named after the list, with
 * the list name also passed as the encryption key. The constructor loads the file. Callers then
 * search, add or remove items in memory and call save to write the whole list back. Items are
 * matched by uuid without regard to case, and removals use an Iterator so items can be dropped
 * during the scan.
 */
package puzzle.list;

import android.content.Context;

import app.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleList {
	
	private Context context;
	private ArrayList<ShopItem> puzzles;
	
	private String listName;
	private String filePath;
	
	public PuzzleList(Context context, String listName) {
		this.context = context;
		this.listName = listName;
		this.filePath = Utility.getListDataDirPath(this.context) + "/" + listName + ".data";
		load();
	}
	
	private JSONArray toJsonArray() {
		JSONArray arr = new JSONArray();
		for(int i=0; i < this.puzzles.size(); i++) {
			JSONObject obj = this.puzzles.get(i).toJson();
			if(obj != null) {
				arr.put(obj);
			}
		}
		return arr;
	}
	
	private void load() {
		// A fresh list is created before reading, so puzzles is empty rather than null when the
		// file is missing or unreadable.
		this.puzzles = new ArrayList<ShopItem>();
		try {
			if(Utility.assetOrFileExists(this.context, this.filePath)) {
				String jsonFileData = Utility.readAssetText(this.context, this.filePath);
				if(jsonFileData != null && jsonFileData.length() > 0) {
					String decryptedJsonString = Utility.decryptAes(this.listName, jsonFileData);
					if(decryptedJsonString != null && decryptedJsonString.length() > 0) {
						JSONObject jsonObject = new JSONObject(decryptedJsonString);
						JSONArray jsonArray = jsonObject.getJSONArray("items");
						if(jsonArray != null) {
							for(int i=0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								ShopItem item = ShopItem.fromJson(obj);
								if(item != null) {
									// Items with sub items get their 1-based position at load
									// time. For example, a third loaded item with sub items gets
									// index 3.
									if(item.getSubItemCount() > 0) {
										item.setIndex(this.puzzles.size()+1);
									}
									this.puzzles.add(item);
								}
							}
						}
					}else {
						/* File contains invalid data, delete it */
						Utility.deleteRecursive(this.filePath); 
					}
				}
			}
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	/**
	 * New items go to the front and therefore come first after save and load. Without mustReplace,
	 * an item with the same uuid can appear twice.
	 */
	public void addPuzzle(ShopItem newItem, boolean mustReplace) {

		/* Optionally remove existing items with the same uuid first */
		if(mustReplace) {
			// Removes every item with that uuid, not just the first.
			removeByName(newItem.getUuid(), true); 
		}
		
		this.puzzles.add(0, newItem); // insert at the front
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("items", this.toJsonArray());
		return json;
	}
	
	public ArrayList<ShopItem> getPuzzles() {
		return this.puzzles;
	}
	
	/**
	 * Checks top-level items only. With findAll false, the result holds at most the first match in
	 * list order.
	 */
	public List<ShopItem> findByName(String name, boolean findAll) {
		List<ShopItem> results = new ArrayList<ShopItem>();
		for(int i=0; i < this.puzzles.size(); i++) {
			if(this.puzzles.get(i).getUuid().equalsIgnoreCase(name)) {
				results.add(this.puzzles.get(i));
				if(!findAll) {
					break;
				}
			}
		}
		return results;
	}
	
	/**
	 * Searches one level of sub items only; the top-level items themselves are not compared.
	 */
	public List<ShopItem> findNestedByName(String name, boolean findAll) {
		List<ShopItem> results = new ArrayList<ShopItem>();
		for(ShopItem puzzle : this.puzzles) {
			if(puzzle.getSubItems() != null) {
				for(ShopItem qualifiedSubItem : puzzle.getSubItems()) {
					if(qualifiedSubItem.getUuid().equalsIgnoreCase(name)) {
						results.add(qualifiedSubItem);
						if(!findAll) {
							return results;
						}
					}
				}
			}
		}
		return results;
	}
	
	public void clear() {
		this.puzzles.clear();
	}
	
	/**
	 * An item must match the uuid and gameCut without regard to case, and also match the rotation
	 * flag. With anySibling true every match is removed; with false, only the first.
	 */
	public boolean removeMatching(String uuidHex, String gameCut, boolean isRotation, boolean anySibling) {
		boolean success = false;
		Iterator<ShopItem> itemIterator = this.puzzles.iterator();
		while(itemIterator.hasNext()) {
			ShopItem item = itemIterator.next();
			if(item.getUuid().equalsIgnoreCase(uuidHex) && item.getGameCut().equalsIgnoreCase(gameCut) && item.isGameRotation() == isRotation) {
				itemIterator.remove();
				success = true;
				if(anySibling == false) {
					break;
				}
			}
		}
		return success;
	}

	public boolean removeByName(String name, boolean anySibling) {
		boolean success = false;
		Iterator<ShopItem> itemIterator = this.puzzles.iterator();
		while(itemIterator.hasNext()) {
			ShopItem item = itemIterator.next();
			if(item.getUuid().equalsIgnoreCase(name)) {
				itemIterator.remove();
				success = true;
				if(anySibling == false) {
					break;
				}
			}
		}
		return success;
	}
	
	/**
	 * Writes the whole list over the file. It returns true only if building and writing the JSON
	 * didn't throw.
	 */
	public boolean save() {
		boolean success = false;
		try {
		JSONObject json = toJson();
			if(json != null) {
				String jsonString = json.toString();
				Utility.writeTextFile(this.filePath, Utility.encryptString(this.listName, jsonString));
				success = true;
			}
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		return success;
	}
	
}
