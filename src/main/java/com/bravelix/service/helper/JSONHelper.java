package com.bravelix.service.helper;

import java.util.Date;

public class JSONHelper {
	public static Date getDate(String date, boolean withLocal) {

		// Accepts either "/Date(millis+offset)/" or "yyyy-MM-ddT..." values

		if (date.equals("")) {
			return null;
		}
		if (date.contains("Date")) {

			Date result = null;

			// Any parse failure returns null, including a missing offset when withLocal is false.
			try {
				String dObStr = date.replace("/Date(", "").replace(")/", "");

				boolean positive = false;

				// For example, "1300000000000+0100" has no "-" after a digit, so it splits on "+":
				// millis 1300000000000, offset "0100". The minus of a date before 1970 stays.
				String str_split[] = dObStr.split("(?<=\\d)-");
				if (str_split.length == 1) {
					str_split = dObStr.split("\\+");
					positive = true;
				}

				result = new Date(Long.parseLong(str_split[0]));
				if (!withLocal) {
					result = new Date(Date.parse(result.toGMTString()
							+ (positive ? "+" : "-") + str_split[1]));
				}

			} catch (Exception e) {
				return null;
			}

			return result;
		} else {

			// The time after "T" is dropped, and bad input here throws uncaught.
			String date_split[] = date.split("T");
			String j_date_split[] = date_split[0].split("-");

			// Date months are zero-based
			Date j_date = new Date(Integer.parseInt(j_date_split[0]) - 1900,
					Integer.parseInt(j_date_split[1]) - 1,
					Integer.parseInt(j_date_split[2]));

			return j_date;
		}
	}
}
