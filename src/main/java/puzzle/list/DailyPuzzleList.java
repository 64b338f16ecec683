/*
 * Keeps a list of dated daily puzzles and chooses which ShopItems to show for a given day. The
 * constructor calls loadEntries, which gets its JSON from loadList. loadList tries, in order, a
 * debug asset on devices Utility flags, then the encrypted data file, then the default asset when
 * the file is missing or invalid; it uses the default asset instead of the file when the asset's
 * version is higher. getDailyPuzzles resolves today's date, picks today's puzzle plus extra,
 * mystery, optional bonus and up to four older puzzles, labels them and caches the result for five
 * minutes. It may then schedule a remote fetch whose results mergeRemote adds and saves; both
 * methods are synchronized on the list.
 */
package puzzle.list;

import android.content.Context;

import app.server.AppConfig;
import app.util.PreferenceStore;
import app.util.Utility;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyPuzzleList {
	
	/**
	 * Path of the encrypted data file holding the stored list, under the list data directory.
	 */
	private String dataPath;
	private String defaultListAsset;
	private String debugListAsset;
	
	/**
	 * Version taken from the loaded list and written back by toJson, so checkForNewerList can
	 * compare it with the default asset's version on the next load.
	 */
	private int version;
	private Context context;
	private ArrayList<DailyPuzzle> entries;
	/**
	 * Earliest and latest entry times in epoch milliseconds, where 0 means no entry has been
	 * loaded. getDailyPuzzles builds a selection only when today falls between them, and
	 * fetchRemoteList does nothing while maxTime is not positive.
	 */
	private long minTime;
	private long maxTime;
	
	/**
	 * Time of the last build, or -1 before the first one. Together with cachedPuzzles it lets
	 * repeat calls within five minutes return the same list.
	 */
	private long lastBuiltAt;
	/**
	 * Result of getDailyPuzzles. The same list object is cleared and refilled on each rebuild, so
	 * a caller holding it sees the new contents.
	 */
	private ArrayList<ShopItem> cachedPuzzles;
	
	/**
	 * Set by checkForNewerList when the default asset is newer than the stored file. loadEntries
	 * then saves, so the data file is replaced by the newer list.
	 */
	private boolean updatePending;
	
	/**
	 * Creates the list and loads the stored daily puzzles
	 */
	public DailyPuzzleList(Context activity, String houseAppKey) {
		this.context = activity;
		this.dataPath = "";
		this.defaultListAsset = "assets/lists/DefaultDailyPuzzleList.json";
		this.debugListAsset = "assets/lists/DebugDailyPuzzleList.json";
		
		this.version = 0;
		this.entries = new ArrayList<DailyPuzzle>();
		this.minTime = 0;
		this.maxTime = 0;
	    
	    this.lastBuiltAt = -1;
	    this.cachedPuzzles = new ArrayList<ShopItem>();
	    
	    this.updatePending = false;
	    
		// dataPath must be set before loadEntries, since loadList reads this file and
		// loadDefaultList and loadDebugList overwrite it.
		this.dataPath = Utility.getListDataDirPath(activity) + "/DailyPuzzleList" + ".data";
		loadEntries();
		
	}
	
	/**
	 * Return an array with the daily puzzle year, month and day
	 * @param timeStamp
	 * @return int[]
	 */
	private int[] toDateParts(long timeStamp) {
		// Stays {0, 0, 0} if the Calendar steps throw, and isValidDate rejects that value.
		int[] d = new int[]{0, 0, 0};
		try {
			
			Calendar cal = new GregorianCalendar();
			cal.setTime(new Date(timeStamp));
			int year  = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January comes back as 0 and becomes 1, matching the
			// monthInt values stored by DailyPuzzle.
			int month = cal.get(Calendar.MONTH) + 1;
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);	
			d[0] = year;
			d[1] = month;
			d[2] = dayOfMonth;
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		return d;
	}
	
	/**
	 * @param todayDateParts
	 * @return The daily puzzle timestamp
	 */
	private long toMillis(int[] todayDateParts) {
		// 0 stands for an invalid date.
		long milliseconds = 0;
		if(isValidDate(todayDateParts)) {
			// Local midnight of the given day, built the same way as DailyPuzzle's constructor so
			// the result compares directly with entry times. The month is turned back to
			// zero-based.
			milliseconds = new GregorianCalendar(todayDateParts[0], (todayDateParts[1] - 1), todayDateParts[2]).getTime().getTime();
		}
		return milliseconds;
	}
	
	/**
	 * Retrieve the daily puzzle list from the remote server
	 */
	private void fetchRemoteList() {
		try {
			
			// With no loaded entries there is no latest date to pass along, so nothing is
			// requested.
			if(this.maxTime <= 0) {
				return;
			}
			
			Utility.logInfo("DailyPuzzleList", "getDailyPuzzleListFromRemote");
			AppConfig.fetchDailyPuzzles(this.maxTime, new AppConfig.PuzzleListCallback() {

				@Override
				public void onSuccess(JSONArray fetchedJsonArray) {
					if(fetchedJsonArray != null) {
						
						try {
							
							// The merge runs on a new thread rather than inside the callback.
							// mergeRemote is synchronized, so it can't interleave with
							// getDailyPuzzles.
							new Thread (
								new Runnable() {
									@Override
									public void run() {
										mergeRemote(fetchedJsonArray);
									}
								}
								
							).start();
							
						}catch(Exception e) {
							Utility.logInfo("DailyPuzzleList", e.getMessage());
						}
					}
				}

				@Override
				public void onError(Exception e) {
					Utility.logDebug("DailyPuzzleList", "getDailyPuzzleListFromRemote onError 1");
				}
			});
			
		} catch (Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	/**
	 * Return a JSON array
	 * @return JSONArray
	 */
	private JSONArray entriesToJsonArray() {
		
		JSONArray arr = new JSONArray();
		for (int i = 0; i < entries.size(); i++){
		    JSONObject obj = entries.get(i).toJson();
		    if(obj != null) {
		    	arr.put(obj);
		    }
		}
		return arr;
		
	}
	
	/**
	 * Returns a daily puzzle list 
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject toJson() throws JSONException {
		// Same shape that loadEntries reads: a version plus a dailyPuzzles array. Entries whose
		// toJson returned null are left out.
		JSONObject json = new JSONObject();
		json.put("version", version);
		json.put("dailyPuzzles", entriesToJsonArray());
		return json;
	}
	
	/*
	 * Returns the JSON object from file
	 */
	private JSONObject readListFile(String filePath, boolean doDecrypt) {
		JSONObject jsonObject = null;
		try {
			
			if(Utility.assetOrFileExists(this.context, filePath)) {
				
				String jsonString = Utility.readAssetText(this.context, filePath);
				if(jsonString != null && jsonString.length() > 0) {
					
					// The data file and the default asset are decrypted with the same key that
					// saveList, loadDefaultList and loadDebugList pass to encryptString. The debug
					// asset is read as plain text.
					if(doDecrypt) {
						jsonString = Utility.decryptAes("b7f667b8-9ed6-11e7-abc4-cec278b6b50a", jsonString);
					}
					
					if(jsonString != null && jsonString.length() > 0) {
						JSONObject tempJsonObject = new JSONObject(jsonString);
						// A list with five or fewer puzzles counts as invalid and yields null,
						// which makes loadList fall back to the default asset. A missing
						// dailyPuzzles key makes getJSONArray throw, and the catch also leaves
						// null.
						if(tempJsonObject.getJSONArray("dailyPuzzles") != null && tempJsonObject.getJSONArray("dailyPuzzles").length() > 5) {
							Utility.logInfo("DailyPuzzleList", "we have a valid list");
							jsonObject = tempJsonObject;
						}else {
							Utility.logError("DailyPuzzleList", "we have an invalid list!!", new Exception("DailyPuzzleList -> getJSONObjectFromFile"));
						}
					}
					
				}
			}
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		return jsonObject;
	}
	
	/**
	 * Returns the daily puzzle list JSON object
	 * @return JSON object
	 */
	private JSONObject loadList() {
		
		// On devices flagged by isKnownBuggyDevice, the debug asset takes precedence over
		// everything else and overwrites the data file. If it can't be read, the normal order
		// follows.
		if(Utility.isKnownBuggyDevice() && Utility.assetOrFileExists(this.context, this.debugListAsset)) {
			
			JSONObject loadedDebugList = loadDebugList();
			if(loadedDebugList != null) {
				return loadedDebugList; 
			}
			
		}
		
		// The stored file is kept unless the default asset carries a higher version, in which case
		// the asset's list is used and updatePending is set.
		JSONObject jsonObjectFromFile = readListFile(this.dataPath, true);
		if(jsonObjectFromFile == null) {
			
			/* Could not find any data file, load the default list */
			return loadDefaultList();
			
		}else {
			
			JSONObject jsonObjectFromAsset = checkForNewerList(jsonObjectFromFile);
			if(jsonObjectFromAsset != null) {
				return jsonObjectFromAsset;
			}
			
		}
		
		return jsonObjectFromFile;
			
	}
	
	/**
	 * Returns today's year, month and day; without a server time, local time is used
	 * while the last known server time is recent enough
	 */
	private int[] resolveDateParts(long todayTimeMillis) {
		int[] todayDateParts = new int[]{0, 0, 0};
		
		// -1 means no server time was given. With no stored server time, local time is used. With
		// one, local time is used only within 10 days (864,000,000 ms) of it; after that {0, 0, 0}
		// comes back, so getDailyPuzzles selects nothing.
		if(todayTimeMillis == -1) {
			
			long lastKnownServerDateTime = PreferenceStore.getInstance(this.context).getLong("lastServerTime", -1);
			
			if(lastKnownServerDateTime == -1) {
				
				todayTimeMillis = (new Date()).getTime();
				
			}else if((new Date()).getTime() - lastKnownServerDateTime < (86400000L * 10)) { // allow to use local time for the next 10 days
				
				todayTimeMillis = (new Date()).getTime();
				
			}else {
				
				return todayDateParts;
			
			}
			
		}else {
			
			// Update last known server date
			PreferenceStore.getInstance(this.context).putString("lastServerTime", ""+(new Date()).getTime());
			
		}
		
		todayDateParts = toDateParts(todayTimeMillis);
		
		return todayDateParts;
			
	}
	
	/**
	 * Check if date is valid
	 * @param date
	 * @return boolean
	 */
	private boolean isValidDate(int[] date) {
		// Accepts years 2018 to 2039, months 1 to 12 and days 1 to 31. It doesn't check the day
		// against the month's length, so {2020, 2, 31} passes and a lenient GregorianCalendar
		// rolls it to 2 March.
		return date != null && date.length == 3 && date[0] > 2017 && date[0] < 2040 && date[1] > 0 && date[1] < 13 && date[2] > 0 && date[2] < 32;
	}
	
	/*
	 * Loads daily puzzle entries from file
	 */
	private void loadEntries() {
		try {
			
			JSONObject jsonObject = loadList();
			if(jsonObject != null) {
				JSONArray jsonArray = null;
				
				this.version = jsonObject.optInt("version", this.version);
				jsonArray = jsonObject.getJSONArray("dailyPuzzles");
				if(jsonArray != null) {
					for(int i=0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						DailyPuzzle puzzle = DailyPuzzle.fromJson(obj);
						if(puzzle != null) {
							// 0 doubles as "unset", so the first valid puzzle sets minTime and
							// maxTime directly. For example, entries for 5 and 2 January 2020 give
							// minTime the 2nd and maxTime the 5th, both at local midnight.
							if(this.minTime == 0) {
								this.minTime = puzzle.getTimeMillis();
							}else {
								this.minTime = Math.min(this.minTime, puzzle.getTimeMillis());
							}
							if(this.maxTime == 0) {
								this.maxTime = puzzle.getTimeMillis();
							}else {
								this.maxTime = Math.max(this.maxTime, puzzle.getTimeMillis());
							}
							this.entries.add(puzzle);
						}
					}
				}
				
				// Only a newer default asset sets updatePending. Saving then writes that list,
				// encrypted, over the data file.
				if(updatePending) {
					saveList();
				}
			}
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
	}
	
	/*
	 * Loads the debug list asset and stores it as the data file
	 * @return JSONObject
	 */
	private JSONObject loadDebugList() {
		try {
			
			JSONObject jsonObject = readListFile(this.debugListAsset, false);
			if(jsonObject != null) {
				// Replaces the data file with the debug list in encrypted form, so the list is
				// stored like a normal data file.
				Utility.deleteRecursive(this.dataPath);
				Utility.writeTextFile(this.dataPath, Utility.encryptString("b7f667b8-9ed6-11e7-abc4-cec278b6b50a", jsonObject.toString()));
			}
			return jsonObject;
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
			return null;
		}
	}
	
	/**
	 * Retrieve default list
	 * @return JSONObject
	 */
	private JSONObject loadDefaultList() {
		try {
			
			// The data file is deleted before the asset is read. If the asset is unreadable, no
			// data file remains and null is returned.
			Utility.deleteRecursive(this.dataPath);
			JSONObject jsonObject = this.readListFile(this.defaultListAsset, true);
			if(jsonObject != null) {
				Utility.writeTextFile(this.dataPath, Utility.encryptString("b7f667b8-9ed6-11e7-abc4-cec278b6b50a", jsonObject.toString()));
			}
			return jsonObject;
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		
		return null;
		
	}
	
	/**
	 * Writes the list encrypted to the data file
	 * @return boolean
	 */
	private boolean saveList() {
		boolean ok = false;
		try {
			
			JSONObject json = toJson();
			if(json != null) {
				String s = json.toString();
				Utility.writeTextFile(this.dataPath, Utility.encryptString("b7f667b8-9ed6-11e7-abc4-cec278b6b50a", s));
				ok = true;
			}
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		return ok;
	}
	
	/**
	 * Retrieve the daily puzzle list from the remote server if current list needs update
	 */
	private void scheduleRemoteUpdate(long todayTimeMillis) {
		try {
			
			if(todayTimeMillis > 0 && isValidDate(toDateParts(todayTimeMillis))) {
				// Fetch when the latest entry is less than 30 days (2,592,000,000 ms) after today.
				// The fetch starts 10 s later on the Timer's thread, which then ends.
				if(this.maxTime - todayTimeMillis < (30L * 86400000L)) {
					// For example, with maxTime 20 days after today, 1,728,000,000 is below
					// 2,592,000,000, so a fetch is scheduled.
					Utility.logInfo("DailyPuzzleList", "Must update daily list via remote!");
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							fetchRemoteList();
							timer.cancel();
						}
					}, 10000);
				}
			}
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
	}
	
	/**
	 * Returns the default list if its version is newer than the stored one
	 * @return JSONObject
	 */
	private JSONObject checkForNewerList(JSONObject jsonObjectFromFile) {
		try {
			// Reset first, so only a higher asset version found in this call sets it.
			this.updatePending = false;
			JSONObject jsonObject = this.readListFile(this.defaultListAsset, true);
			if(jsonObject != null) {
				// getInt throws if either list lacks a version. The catch then returns null, and
				// the stored file is kept.
				int oldVersion = jsonObjectFromFile.getInt("version");
				int newVersion = jsonObject.getInt("version");
				if(newVersion > oldVersion) {
					Utility.logInfo("DailyPuzzleList", "updateCurrentList -> old:"+oldVersion+" new:"+newVersion);
					this.updatePending = true;
					return jsonObject;
				}
			}
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		return null;
	}
	
	/**
	 * Adds the puzzles not yet in the list and saves it; runs on its own thread, so it holds the
	 * list's lock as getDailyPuzzles does
	 * @param puzzleMapJson
	 */
	private synchronized void mergeRemote(JSONArray puzzleMapJson) {
		try {
			if(puzzleMapJson.length() > 0) {
				for(int i=0; i < puzzleMapJson.length(); i++) {
					JSONObject object = puzzleMapJson.getJSONObject(i);
					if(object != null) {
						DailyPuzzle puzzle = DailyPuzzle.fromJson(object);
						// Duplicates are found by DailyPuzzle.equals, which compares only the date
						// in milliseconds. A remote entry for a day already present is therefore
						// dropped, even if its puzzle differs.
						if(puzzle != null && !(this.entries.contains(puzzle))) {
							this.entries.add(puzzle);
							this.minTime = Math.min(this.minTime, puzzle.getTimeMillis());
							this.maxTime = Math.max(this.maxTime, puzzle.getTimeMillis());
						}
					}
				}
				// Saved whenever the fetched array is non-empty, even if no entry was new.
				saveList();
			}
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
	}

	/**
	 * Return list of daily puzzles
	 * @param todayTimeMillis
	 * @return the daily puzzle items
	 */
	public synchronized ArrayList<ShopItem> getDailyPuzzles(long todayTimeMillis) {
		
		try {
			
			// The cache is reused only when it is non-empty, a positive server time was passed and
			// the last build was under five minutes (300,000 ms) ago. A call with -1 always
			// rebuilds.
			if(this.cachedPuzzles.size() > 0 && todayTimeMillis > 0 && this.lastBuiltAt > 0 && (new Date()).getTime() - this.lastBuiltAt < 300000) {
				Utility.logInfo("DailyPuzzleList", "Using cached dailyPuzzles");
				return this.cachedPuzzles;
			}
			
			// Cleared before selection, so the result stays empty when the date is invalid or
			// outside the loaded range.
			this.cachedPuzzles.clear();
			
			int[] dateParts = resolveDateParts(todayTimeMillis);
			if(isValidDate(dateParts)) {
				
				long timeMillis = toMillis(dateParts);
				// Today must lie between the earliest and latest loaded dates; otherwise nothing
				// is selected.
				if(timeMillis >= this.minTime && timeMillis <= this.maxTime) {
					
					DailyPuzzle extraPuz = null;
					DailyPuzzle mysteryPuz = null;
					DailyPuzzle todaysPuzzle = null;
					DailyPuzzle bonusPuz = null;
					ArrayList<DailyPuzzle> olderPuzzles = new ArrayList<DailyPuzzle>();
					ArrayList<DailyPuzzle> candidates = new ArrayList<DailyPuzzle>();
					
					// Sorted in descending order so the first is the newest date
					Collections.sort(this.entries, new Comparator<DailyPuzzle>() {
					    public int compare(DailyPuzzle a,DailyPuzzle b) {
					        long diff = a.getTimeMillis() - b.getTimeMillis();
					        return (diff > 0 ? -1 : (diff == 0 ? 0 : 1));
					    }
					});
					
					// Among entries with today's month and day, the first that also matches the
					// year becomes today's puzzle. Entries for the same day in other years become
					// candidates.
					for(DailyPuzzle puzzle : this.entries) {
						if(puzzle.matchesMonthDay(dateParts)) {
							if(todaysPuzzle == null && puzzle.matchesDate(dateParts)) {
								todaysPuzzle = puzzle;
								continue;
							}
							candidates.add(puzzle);
						}else if(todaysPuzzle != null && olderPuzzles.size() < 4 && puzzle.matchesDate(toDateParts(puzzle.getTimeMillis()))) {
							olderPuzzles.add(puzzle);
						}
					}
					
					// Without an entry for today's exact date, a random entry is used. The same
					// entry may also be drawn again as a candidate below.
					if(todaysPuzzle == null) {
						/* Select one at random! */
						int index = (new SecureRandom()).nextInt(this.entries.size());
						todaysPuzzle = this.entries.get(index);
					}
					
					// Random draws fill up to two candidates and may repeat an entry or today's
					// puzzle. For example, with no same-day entries from other years, both
					// candidates are random.
					while(candidates.size() < 2) {
						/* Include others at random */
						int index = (new SecureRandom()).nextInt(this.entries.size());
						candidates.add(this.entries.get(index));
					}
					
					// Sorted in ascending order so the first is the oldest date
					Collections.sort(candidates, new Comparator<DailyPuzzle>() {
					    public int compare(DailyPuzzle a,DailyPuzzle b) {
					        long diff = a.getTimeMillis() - b.getTimeMillis();
					        return (diff > 0 ? 1 : (diff == 0 ? 0 : -1));
					    }
					});
					
					// With exactly two candidates, they become extra and mystery in oldest-first
					// order. With more, the first three whose puzzle is not
					// isEntitlementNotPlayedSince(30) fill extra, mystery and bonus, in that
					// order.
					if(candidates.size() > 2) {
						/* More candidates than needed: skip the ones older than 30 days */
						
						for(DailyPuzzle candidate : candidates) {
							if(extraPuz != null && mysteryPuz != null && bonusPuz != null) {
								break;
							}
							if(!candidate.getPuzzle().isEntitlementNotPlayedSince(30)) {
								/* Puzzle must be younger than 30 days */
								
								if(extraPuz == null) {
									
									extraPuz = candidate;
									
								}else if(mysteryPuz == null) {
									
									mysteryPuz = candidate;
									
								}else if(bonusPuz == null){
									
									bonusPuz = candidate;
									
								}
							}
						}
						
						// If too few candidates qualified, the slots fall back to the two oldest
						// candidates. Mystery takes candidates.get(1), or get(0) when get(1) has
						// extra's uuid.
						if(extraPuz == null) {
							extraPuz = candidates.get(0);
						}
						if(mysteryPuz == null) {
							mysteryPuz = candidates.get(1);
							if(mysteryPuz != null && extraPuz != null && extraPuz.getPuzzle().getUuid().equalsIgnoreCase(mysteryPuz.getPuzzle().getUuid())) {
								mysteryPuz = candidates.get(0);
							}
						}
						
					}else {
						extraPuz = candidates.get(0);
						mysteryPuz = candidates.get(1);
					}
					
					// If the user has unlocked puzzles or used the app less than 3 times then dont require video watching
					boolean puzzleIsAutoUnlocked = PuzzleListDatabase.isInitialized() && PuzzleListDatabase.getInstance().hasPurchases();
					if(puzzleIsAutoUnlocked == false) {
						// appUsageCounter defaults to 0 when unset, so a fresh install counts as
						// auto unlocked.
						int usageCount = PreferenceStore.getInstance(this.context).getInt("appUsageCounter", 0);
						puzzleIsAutoUnlocked = usageCount < 3;
					}
					
					// Today's and older puzzles get setPlayVideo only when this flag is set.
					// Extra, mystery and bonus get it whenever they are chosen.
					boolean forceVideosOnAllDailyPuzzles = PreferenceStore.getInstance(this.context).getBoolean("forceVideosOnAllDailyPuzzles", false);
					
					if(todaysPuzzle != null) {
						todaysPuzzle.getPuzzle().setBadge("NEW");
						todaysPuzzle.getPuzzle().setDataTag("NEW");
						if(forceVideosOnAllDailyPuzzles) {
							todaysPuzzle.getPuzzle().setPlayVideo(puzzleIsAutoUnlocked == false);
						}
						// Labels are set on the entries' own ShopItem objects, so they carry over
						// between builds. The contains checks skip ShopItems already added, since
						// random draws can repeat one. The order is today, extra, mystery, bonus,
						// then older.
						if(this.cachedPuzzles.contains(todaysPuzzle.getPuzzle()) == false) {
							this.cachedPuzzles.add(todaysPuzzle.getPuzzle());
						}
					}
					
					if(extraPuz != null) {
						extraPuz.getPuzzle().setBadge("extra_badge");
						extraPuz.getPuzzle().setDataTag("EXTRA");
						extraPuz.getPuzzle().setPlayVideo(puzzleIsAutoUnlocked == false);
						extraPuz.getPuzzle().setLimitHistory(true);
						if(this.cachedPuzzles.contains(extraPuz.getPuzzle()) == false) {
							this.cachedPuzzles.add(extraPuz.getPuzzle());
						}
					}
					
					if(mysteryPuz != null) {
						mysteryPuz.getPuzzle().setBadge("mystery_badge");
						mysteryPuz.getPuzzle().setDataTag("MYSTERY");
						mysteryPuz.getPuzzle().setPlayVideo(puzzleIsAutoUnlocked == false);
						mysteryPuz.getPuzzle().setLimitHistory(true);
						mysteryPuz.getPuzzle().setMystery(true);
						if(this.cachedPuzzles.contains(mysteryPuz.getPuzzle()) == false) {
							this.cachedPuzzles.add(mysteryPuz.getPuzzle());
						}
					}
					
					// A bonus needs both extra and mystery, whose uuids it records through
					// setDependantUuids, and the allowDailyBonusPuzzle preference.
					if(bonusPuz != null && extraPuz != null && mysteryPuz != null && PreferenceStore.getInstance(this.context).getBoolean("allowDailyBonusPuzzle", false)) {
						bonusPuz.getPuzzle().setBadge("bonus_badge");
						bonusPuz.getPuzzle().setDataTag("BONUS");
						bonusPuz.getPuzzle().setPlayVideo(puzzleIsAutoUnlocked == false);
						bonusPuz.getPuzzle().setLimitHistory(true);
						bonusPuz.getPuzzle().setDependantUuids(extraPuz.getPuzzle().getUuid(), mysteryPuz.getPuzzle().getUuid());
						if(this.cachedPuzzles.contains(bonusPuz.getPuzzle()) == false) {
							this.cachedPuzzles.add(bonusPuz.getPuzzle());
						}
					}
					
					for(DailyPuzzle olderPuzzle : olderPuzzles) {
						// The badge shows the entry's date in the device locale, for example "05
						// Jan" in English.
						String dateString = (new SimpleDateFormat("dd MMM", Locale.getDefault())).format(olderPuzzle.getTimeMillis());
						olderPuzzle.getPuzzle().setBadge(dateString);
						olderPuzzle.getPuzzle().setDataTag("OLDER");
						if(forceVideosOnAllDailyPuzzles) {
							olderPuzzle.getPuzzle().setPlayVideo(puzzleIsAutoUnlocked == false);
						}
						if(this.cachedPuzzles.contains(olderPuzzle.getPuzzle()) == false) {
							this.cachedPuzzles.add(olderPuzzle.getPuzzle());
						}
					}
				}
			}
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
		}
		
		// Runs after every rebuild, even an empty one, but not when the cached list was returned.
		scheduleRemoteUpdate(todayTimeMillis);
		
		// Stamped even when nothing was selected; an empty cache is still never reused, because of
		// the size check.
		this.lastBuiltAt = (new Date()).getTime();
		
		return this.cachedPuzzles;
	}
	
}
