/*
 * Holds a year and a 1-based month, formats the month as a two-digit folder name, and expands a
 * date range into every month it touches. equals and hashCode use year and month, so instances
 * work as map keys.
 */
package com.renvalor.ycrash.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * A calendar month (month 1 to 12), the month folder of the storage layout.
 */
public class YearMonth {

	/**
	 * Protected so YearMonthDay can read them in its equals.
	 */
	protected int year;
	protected int month;

	public YearMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/**
	 * @return the month as its folder name: two digits, e.g. "03".
	 */
	public String getMonthAsString() {
		return month < 10 ? "0" + month : String.valueOf(month);
	}

	public static YearMonth buildYearMonth(Calendar calendar) {
		// Calendar counts months from 0, so January (0) becomes 1 here to match the LocalDateTime
		// path.
		return new YearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
	}

	public static YearMonth buildYearMonth(LocalDateTime dateTime) {
		return new YearMonth(dateTime.getYear(), dateTime.getMonthValue());
	}

	/**
	 * @return every month from the start's to the end's, both included; empty when the end comes
	 *         first.
	 */
	public static List<YearMonth> getYearMonths(Calendar startDate, Calendar endDate) {
		return getYearMonths(buildYearMonth(startDate), buildYearMonth(endDate));
	}

	public static List<YearMonth> getYearMonths(LocalDateTime startDate, LocalDateTime endDate) {
		return getYearMonths(buildYearMonth(startDate), buildYearMonth(endDate));
	}

	private static List<YearMonth> getYearMonths(YearMonth start, YearMonth end) {
		List<YearMonth> yearMonths = new ArrayList<>();
		int year = start.year;
		int month = start.month;
		// Steps month by month until past the end: from 2023-11 to 2024-02 it adds 11 and 12, then
		// rolls to 2024-01 and adds 1 and 2, giving four months.
		while (year < end.year || (year == end.year && month <= end.month)) {
			yearMonths.add(new YearMonth(year, month));
			if (++month > 12) {
				month = 1;
				year++;
			}
		}
		return yearMonths;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof YearMonth)) {
			return Boolean.FALSE;
		}
		YearMonth other = (YearMonth) obj;
		return year == other.year && month == other.month;
	}

	@Override
	public int hashCode() {
		return Objects.hash(year, month);
	}

	@Override
	public String toString() {
		// Gives the form year-month, as in 2024-03.
		return year + "-" + getMonthAsString();
	}
}
