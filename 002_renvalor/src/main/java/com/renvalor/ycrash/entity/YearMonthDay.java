package com.renvalor.ycrash.entity;

/**
 * A calendar day, the day folder of the storage layout.
 */
public class YearMonthDay extends YearMonth {

	private int day;

	public YearMonthDay(int year, int month, int day) {
		super(year, month);
		this.day = day;
	}

	public int getDay() {
		return day;
	}

	/**
	 * @return the day as its folder name: two digits, e.g. "07".
	 */
	public String getDayAsString() {
		return day < 10 ? "0" + day : String.valueOf(day);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof YearMonthDay) || !super.equals(o)) {
			return false;
		}
		return day == ((YearMonthDay) o).day;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + day;
	}
}
