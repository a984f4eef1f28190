/*
 * Formats a date as local date and time with its zone offset, written Z when the offset is zero.
 */
package com.landavex.foundation.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats dates as ISO 8601. */
public final class Iso8601DateFormat {
	private Iso8601DateFormat() {
	}

	public static String formatDateAndTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date); //$NON-NLS-1$
	}
}
