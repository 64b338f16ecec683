package puzzle.list;

import app.util.Utility;

import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * One dated puzzle entry. Its identity is its date alone, as equals and hashCode show.
 */
public class DailyPuzzle {
	
	private int year;
	private int month;
	private int day;
	private long timeMillis;
	private ShopItem puzzle;
	
	/**
	 * DailyPuzzle constructor
	 * @param year
	 * @param month
	 * @param day
	 * @param puzzle
	 */
	public DailyPuzzle(int year, int month, int day,ShopItem puzzle) {
		
		this.year = year;
		this.month = month;
		this.day = day;
		// Month is 1-based here, while Calendar's is 0-based, so month 3 becomes 2 (March). The
		// result is local midnight in the default time zone, and lenient rollover turns day 31 of
		// a 30-day month into the 1st of the next.
		this.timeMillis = new GregorianCalendar(year, (month - 1), day).getTime().getTime();
		this.puzzle = puzzle;
		
	}
	
	/**
	 * Return a DailyPuzzle object from json 
	 * @param obj
	 * @return DailyPuzzle 
	 */
	public static DailyPuzzle fromJson(JSONObject obj) {
		DailyPuzzle p = null;
		
		if(obj != null) {
			try {
				
				int year = obj.optInt("yearInt", 0);
				int month = obj.optInt("monthInt", 0);
				int day = obj.optInt("dayInt", 0);
				ShopItem puzzle = ShopItem.fromJson(obj.optJSONObject("puzzleItem"));

				// Missing fields default to 0 and fail this range check, which passes years 2016
				// to 2039. Bad input returns null rather than throwing.
				if(puzzle != null && year > 2015 && year < 2040 && month > 0 && month < 13 && day > 0 && day < 32) {
					p = new DailyPuzzle(year, month, day, puzzle);
				}
				
			} catch (Exception e) {
				Utility.getExceptionMessage(e);
			}
		}
		return p;
	}
	
	/**
	 * Returns this daily puzzle as json
	 * @return Json object
	 */
	public JSONObject toJson() {
		JSONObject o = null;
		try {
			
			o = new JSONObject();
			o.put("yearInt", this.year);
			o.put("monthInt", this.month);
			o.put("dayInt", this.day);
			o.put("puzzleItem", this.puzzle.toJson());
			
		}catch(Exception e) {
			Utility.getExceptionMessage(e);
			o = null;
		}
		return o;
	}
	
	/**
	 * Return daily puzzle date in milliseconds
	 * @return long
	 */
	public long getTimeMillis() {
		return this.timeMillis;
	}

	/**
	 * Returns the daily puzzle
	 * @return ShopItem
	 */
	public ShopItem getPuzzle() {
		return puzzle;
	}

	/**
	 * Check if day and month match given date 
	 * @param todayDateParts
	 * @return boolean 
	 */
	public boolean matchesMonthDay(int[] todayDateParts) {
		// The array layout is {year, 1-based month, day}; the year is ignored here.
		return todayDateParts != null && todayDateParts.length == 3 && this.month == todayDateParts[1] && this.day == todayDateParts[2];
	}

	/**
	 * Check if day, month, and year matches given date
	 * @param dateParts
	 * @return boolean 
	 */
	public boolean matchesDate(int[] dateParts) {
		return dateParts != null && dateParts.length == 3 && this.year == dateParts[0] && this.month == dateParts[1] && this.day == dateParts[2];
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		// Two entries for the same date are equal whatever their puzzle, and mergeRemote relies on
		// this to skip dates it already has. hashCode derives from timeMillis only, keeping the
		// two consistent.
		return other instanceof DailyPuzzle && ((DailyPuzzle)other).getTimeMillis() == this.getTimeMillis();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return String.valueOf(this.timeMillis).hashCode();
	}
}
