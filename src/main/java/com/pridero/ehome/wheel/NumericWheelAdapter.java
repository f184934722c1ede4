package com.pridero.ehome.wheel;

/**
 * Items min..max as text, optionally through a String.format pattern such as "%02d".
 */
public class NumericWheelAdapter {
	private final int min;
	private final int max;
	private final String format;
	private final int maxLength;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
		this.maxLength = Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}

	/** maxLength: the widest item in characters, which sizes the wheel. */
	public NumericWheelAdapter(int min, int max, int maxLength) {
		this.min = min;
		this.max = max;
		this.format = null;
		this.maxLength = maxLength;
	}

	public int getItemsCount() {
		return max - min + 1;
	}

	public String getItem(int index) {
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	public int getMaximumLength() {
		return maxLength;
	}
}
